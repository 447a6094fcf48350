// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import java.nio.ByteBuffer;

/** Reads a SELECT_BUNDLE_ITEM body: the bundle's slot id, then the selected item index (two ints). */
public final class WrapperPlayClientSelectBundleItem {
    private final int slotId;
    private final int selectedItemIndex;

    public WrapperPlayClientSelectBundleItem(PacketReceiveEvent event) {
        ByteBuffer body = event.getByteBuf();
        // Reads fixed four-byte ints here; the real packet carries VarInts.
        slotId = body.getInt();
        selectedItemIndex = body.getInt();
    }

    public int getSlotId() {
        return slotId;
    }

    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }
}
