// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A block was placed; {@link #getBlockReplacedState()} is what stood there before. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedState;

    public BlockPlaceEvent(Block placed, BlockState replacedState) {
        super(placed);
        this.replacedState = replacedState;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public BlockState getBlockReplacedState() {
        return replacedState;
    }
}
