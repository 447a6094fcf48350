// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

/** Slot 0 smelting, 1 fuel, 2 result. */
public interface FurnaceInventory extends Inventory {
    ItemStack getSmelting();

    void setSmelting(ItemStack item);

    ItemStack getFuel();

    void setFuel(ItemStack item);

    ItemStack getResult();

    void setResult(ItemStack item);
}
