// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.List;

/** Hands each received packet to the registered listeners in registration order. */
public final class EventManager {
    private final List<PacketListenerAbstract> listeners = new ArrayList<>();

    public void registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    /** The registered listeners, for the server to check. */
    public List<PacketListenerAbstract> getListeners() {
        return List.copyOf(listeners);
    }

    public void callEvent(PacketReceiveEvent event) {
        // Listeners run in registration order; real PacketEvents orders them by listener priority.
        for (PacketListenerAbstract listener : List.copyOf(listeners)) {
            listener.onPacketReceive(event);
        }
    }
}
