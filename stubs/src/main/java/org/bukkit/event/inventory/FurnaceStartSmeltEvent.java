// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.CookingRecipe;

/**
 * Lacks Bukkit's getSource, the item about to be smelted.
 */
public class FurnaceStartSmeltEvent extends BlockEvent {
    private final CookingRecipe<?> recipe;
    private int totalCookTime;

    public FurnaceStartSmeltEvent(Block furnace, CookingRecipe<?> recipe, int totalCookTime) {
        super(furnace);
        this.recipe = recipe;
        this.totalCookTime = totalCookTime;
    }

    public CookingRecipe<?> getRecipe() {
        return recipe;
    }

    public int getTotalCookTime() {
        return totalCookTime;
    }

    public void setTotalCookTime(int ticks) {
        totalCookTime = ticks;
    }
}
