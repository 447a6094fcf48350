// Stand-in for the Paper server API, not the real one.
package org.bukkit.block;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    /** A copy: changes show on the block only through setBlockData. */
    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    Block getRelative(int dx, int dy, int dz);

    /** A snapshot; BlockState.update writes it back. */
    BlockState getState();

    Collection<ItemStack> getDrops(ItemStack tool, Entity entity);

    boolean isPassable();
}
