// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston (the event's block) moves {@link #getBlocks()} in {@link #getDirection()}. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private final BlockFace direction;

    protected BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = List.copyOf(blocks);
        this.direction = direction;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public BlockFace getDirection() {
        return direction;
    }
}
