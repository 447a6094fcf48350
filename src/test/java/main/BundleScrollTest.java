/*
 * Tests the bundle-scroll feature, which reorders a hotbar bundle's stacks when the client sends
 * bundle-item selections for it. Each case fills bundles with DIRT stacks numbered by amount, so
 * the amounts read back give the order. It then sends selections through
 * host.receiveSelectBundleItem, lets a tick pass and compares lists. A last case checks that the
 * feature's single PacketEvents listener follows the setting and plugin disable.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;

class BundleScrollTest extends Scene {

    /** Puts a bundle of stacks of DIRT x1 .. x`stacks` into the hotbar slot. */
    private static void bundle(StandinPlayer p, int hotbarSlot, int stacks) {
        List<ItemStack> items = new ArrayList<>();
        // Amounts start at 1, so stack i has amount i and contents() reads the order back
        // directly.
        for (int i = 1; i <= stacks; i++) {
            items.add(item(Material.DIRT, i));
        }
        ItemStack bundle = item(Material.BUNDLE, 1);
        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        meta.setItems(items);
        bundle.setItemMeta(meta);
        p.getInventory().setItem(hotbarSlot, bundle);
    }

    /** The amounts of the bundle's stacks, in order. */
    private static List<Integer> contents(StandinPlayer p, int hotbarSlot) {
        return ((BundleMeta) p.getInventory().getItem(hotbarSlot).getItemMeta()).getItems().stream()
                .map(ItemStack::getAmount).toList();
    }

    /** Sends the selections for the hotbar slot (protocol slot 36 + slot), then lets a tick pass. */
    private void select(StandinPlayer p, int hotbarSlot, int... indexes) {
        for (int index : indexes) {
            host.receiveSelectBundleItem(p, 36 + hotbarSlot, index);
        }
        host.tick();
    }

    @Test
    void selectingPastTheLastVisibleItemRotatesByTheWindow() {
        start();
        StandinPlayer p = player();
        bundle(p, 0, 13);
        bundle(p, 4, 13);
        select(p, 0, 7, 0);
        // Selecting 7 then 0 moves the first eight stacks to the end, so 1..13 becomes 9..13
        // followed by 1..8. The bundle in slot 4 is left untouched.
        assertEquals(List.of(9, 10, 11, 12, 13, 1, 2, 3, 4, 5, 6, 7, 8), contents(p, 0));
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), contents(p, 4));
    }

    @Test
    void otherWayCooldownTooFewStacksAndNegativeValues() {
        start("bundle-scroll-cooldown-ticks: 40");
        StandinPlayer p = player();
        bundle(p, 0, 13);
        select(p, 0, 0, 7);
        // The reverse order, 0 then 7, rotates the other way by eight. For 13 stacks that moves
        // the last eight (6..13) to the front.
        assertEquals(List.of(6, 7, 8, 9, 10, 11, 12, 13, 1, 2, 3, 4, 5), contents(p, 0));

        bundle(p, 1, 13);
        select(p, 1, 7, 0, 7);
        // With a 40-tick cooldown the trailing 7 after 7, 0 does not rotate back, so the bundle
        // shows a single rotation.
        assertEquals(List.of(9, 10, 11, 12, 13, 1, 2, 3, 4, 5, 6, 7, 8), contents(p, 1));

        bundle(p, 2, 12);
        select(p, 2, 7, 0);
        // Twelve stacks are too few: 7 then 0 leaves the order as it was.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), contents(p, 2));

        bundle(p, 3, 13);
        select(p, 3, 7);
        host.receiveSelectBundleItem(p, -1, 0);
        select(p, 3, -1, 0);
        // The selection on protocol slot -1 and the index -1 leave the result at one rotation, the
        // same as the 7-then-0 case.
        assertEquals(List.of(9, 10, 11, 12, 13, 1, 2, 3, 4, 5, 6, 7, 8), contents(p, 3));
    }

    @Test
    void listenerFollowsTheSettingAndDisable() {
        start();
        assertEquals(1, PacketEvents.getAPI().getEventManager().getListeners().size());
        host.disable(plugin);
        assertTrue(PacketEvents.getAPI().getEventManager().getListeners().isEmpty());

        start("bundle-scroll: false");
        assertTrue(PacketEvents.getAPI().getEventManager().getListeners().isEmpty());
    }
}
