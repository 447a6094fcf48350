// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on raw slot {@link #getRawSlot()} of a view; the current item is that slot's item. */
public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        getView().setItem(rawSlot, item);
    }
}
