// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

/** Slots 0 and 1 inputs, 2 result. */
public interface MerchantInventory extends Inventory {
    Merchant getMerchant();

    int getSelectedRecipeIndex();

    /** The merchant's recipe at the selected index, or null. */
    MerchantRecipe getSelectedRecipe();
}
