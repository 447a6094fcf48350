// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinFurnaceInventory extends StandinInventory implements FurnaceInventory {
    public StandinFurnaceInventory(InventoryHolder holder) {
        super(InventoryType.FURNACE, 3, holder);
    }

    @Override
    public ItemStack getSmelting() {
        return getItem(0);
    }

    @Override
    public void setSmelting(ItemStack item) {
        setItem(0, item);
    }

    @Override
    public ItemStack getFuel() {
        return getItem(1);
    }

    @Override
    public void setFuel(ItemStack item) {
        setItem(1, item);
    }

    @Override
    public ItemStack getResult() {
        return getItem(2);
    }

    @Override
    public void setResult(ItemStack item) {
        setItem(2, item);
    }
}
