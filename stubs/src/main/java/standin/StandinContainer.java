// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A container block state (chest, barrel and the kinds below) with its own snapshot inventory. */
public class StandinContainer extends StandinBlockState implements Container {
    private final Inventory inventory;

    public StandinContainer(Material type) {
        super(type);
        inventory = switch (type) {
            case FURNACE, SMOKER, BLAST_FURNACE -> new StandinFurnaceInventory(this);
            case DISPENSER -> new StandinInventory(InventoryType.DISPENSER, 9, this);
            case BARREL -> new StandinInventory(InventoryType.BARREL, 27, this);
            case CHEST, TRAPPED_CHEST -> new StandinInventory(InventoryType.CHEST, 27, this);
            default -> new StandinInventory(InventoryType.SHULKER_BOX, 27, this);
        };
    }

    @Override
    void load(StandinBlockState from) {
        super.load(from);
        if (from instanceof StandinContainer c) {
            ItemStack[] source = c.inventory.getContents();
            ItemStack[] items = new ItemStack[inventory.getSize()];
            for (int i = 0; i < Math.min(items.length, source.length); i++) {
                items[i] = source[i] == null ? null : source[i].clone();
            }
            inventory.setContents(items);
        }
    }

    @Override
    public Inventory getInventory() {
        StandinBlockState live = world == null ? null : world.state(x, y, z);
        return live instanceof StandinContainer c && c.getClass() == getClass() ? c.inventory : inventory;
    }

    @Override
    public Inventory getSnapshotInventory() {
        return inventory;
    }
}
