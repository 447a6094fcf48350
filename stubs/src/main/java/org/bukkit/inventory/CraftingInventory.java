// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

/** Slot 0 result, then the matrix (4 slots for CRAFTING, 9 for WORKBENCH). */
public interface CraftingInventory extends Inventory {
    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] contents);

    ItemStack getResult();

    void setResult(ItemStack item);
}
