// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/** A furnace-like block starts burning {@link #getFuel()} for {@link #getBurnTime()} ticks. */
public class FurnaceBurnEvent extends BlockEvent implements Cancellable {
    private final ItemStack fuel;
    /**
     * Fixed here; the real event has setBurnTime.
     */
    private final int burnTime;

    public FurnaceBurnEvent(Block furnace, ItemStack fuel, int burnTime) {
        super(furnace);
        this.fuel = fuel;
        this.burnTime = burnTime;
    }

    public ItemStack getFuel() {
        return fuel;
    }

    public int getBurnTime() {
        return burnTime;
    }
}
