// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** CRAFTING: result + 2x2 matrix (5 slots); WORKBENCH: result + 3x3 matrix (10 slots). */
public class StandinCraftingInventory extends StandinInventory implements CraftingInventory {
    public StandinCraftingInventory(InventoryType type, InventoryHolder holder) {
        super(type, type == InventoryType.WORKBENCH ? 10 : 5, holder);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, getSize());
    }

    @Override
    public void setMatrix(ItemStack[] contents) {
        setSlots(1, getSize() - 1, contents);
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack item) {
        setItem(0, item);
    }
}
