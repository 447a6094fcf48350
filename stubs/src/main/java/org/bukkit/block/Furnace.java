// Stand-in for the Paper server API, not the real one.
package org.bukkit.block;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceInventory;

public interface Furnace extends Container {
    @Override
    FurnaceInventory getInventory();

    @Override
    FurnaceInventory getSnapshotInventory();

    short getBurnTime();

    void setBurnTime(short burnTime);

    short getCookTime();

    void setCookTime(short cookTime);

    int getRecipeUsedCount(NamespacedKey recipe);

    void setRecipeUsedCount(CookingRecipe<?> recipe, int count);
}
