// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Furnace;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceInventory;

/** Furnace, smoker and blast furnace states. */
public class StandinFurnace extends StandinContainer implements Furnace {
    private short burnTime;
    private short cookTime;
    private Map<NamespacedKey, Integer> recipesUsed = new HashMap<>();

    public StandinFurnace(Material type) {
        super(type);
    }

    @Override
    void load(StandinBlockState from) {
        super.load(from);
        if (from instanceof StandinFurnace f) {
            burnTime = f.burnTime;
            cookTime = f.cookTime;
            recipesUsed = new HashMap<>(f.recipesUsed);
        }
    }

    @Override
    public FurnaceInventory getInventory() {
        return (FurnaceInventory) super.getInventory();
    }

    @Override
    public FurnaceInventory getSnapshotInventory() {
        return (FurnaceInventory) super.getSnapshotInventory();
    }

    @Override
    public short getBurnTime() {
        return burnTime;
    }

    @Override
    public void setBurnTime(short burnTime) {
        this.burnTime = burnTime;
    }

    @Override
    public short getCookTime() {
        return cookTime;
    }

    @Override
    public void setCookTime(short cookTime) {
        this.cookTime = cookTime;
    }

    @Override
    public int getRecipeUsedCount(NamespacedKey recipe) {
        return recipesUsed.getOrDefault(recipe, 0);
    }

    @Override
    public void setRecipeUsedCount(CookingRecipe<?> recipe, int count) {
        recipesUsed.put(recipe.getKey(), count);
    }
}
