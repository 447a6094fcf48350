// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

/** Slots 0-8 hotbar, 9-35 main storage, 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);

    /** Never null: an empty hand gives an AIR stack. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
