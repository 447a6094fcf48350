// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** The meta of shulker box items; the state is a ShulkerBox holding the box's contents. */
public interface BlockStateMeta extends ItemMeta {
    /** A copy of the stored state (an empty box when none was stored). */
    BlockState getBlockState();

    /** Stores a copy of the state, which must be a ShulkerBox. */
    void setBlockState(BlockState state);
}
