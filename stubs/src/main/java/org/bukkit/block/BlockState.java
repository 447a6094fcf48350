// Stand-in for the Paper server API, not the real one.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    /** Writes this snapshot to its block; without force only while the block still has this type. */
    boolean update(boolean force, boolean applyPhysics);

    BlockState copy();
}
