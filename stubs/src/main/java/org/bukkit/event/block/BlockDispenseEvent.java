// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    private final ItemStack item;

    public BlockDispenseEvent(Block block, ItemStack item) {
        super(block);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
