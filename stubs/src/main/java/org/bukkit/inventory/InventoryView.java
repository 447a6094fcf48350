// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Raw slots: the top inventory's slots first, then the bottom (player) inventory's main storage
 * 9-35, then its hotbar 0-8; the player's own view (CRAFTING) also has its armor and off hand.
 */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    int countSlots();

    /** The slot index inside the inventory that holds the raw slot. */
    int convertSlot(int rawSlot);

    /** The inventory holding the raw slot, or null outside the view. */
    Inventory getInventory(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);
}
