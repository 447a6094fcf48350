// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/**
 * A block's state: its type and data, plus what a tile kind adds. The world holds one live state per
 * non-air block; Block.getState hands out copies (snapshots) that update writes back.
 */
public class StandinBlockState implements BlockState {
    StandinWorld world;
    int x;
    int y;
    int z;
    private Material type;
    private BlockData data;

    public StandinBlockState(Material type) {
        setType(type);
    }

    /** A new state of the kind that fits the type. */
    public static StandinBlockState of(Material type) {
        return switch (type) {
            case FURNACE, SMOKER, BLAST_FURNACE -> new StandinFurnace(type);
            case DISPENSER -> new StandinDispenser();
            case CHEST, TRAPPED_CHEST, BARREL -> new StandinContainer(type);
            case SPAWNER -> new StandinCreatureSpawner();
            case TRIAL_SPAWNER -> new StandinTrialSpawner();
            default -> Tag.SHULKER_BOXES.isTagged(type) ? new StandinShulkerBox(type) : new StandinBlockState(type);
        };
    }

    StandinBlockState at(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** Takes over what another state holds; kinds add their own fields. */
    void load(StandinBlockState from) {
        type = from.type;
        data = from.data.clone();
    }

    @Override
    public StandinBlockState copy() {
        StandinBlockState copy = of(type).at(world, x, y, z);
        copy.load(this);
        return copy;
    }

    @Override
    public Block getBlock() {
        return world == null ? null : world.getBlockAt(x, y, z);
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public void setType(Material type) {
        this.type = type;
        this.data = type.createBlockData();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        this.type = data.getMaterial();
        this.data = data.clone();
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        // applyPhysics is ignored; Paper updates neighbours when it is true.
        if (world == null) {
            return false;
        }
        StandinBlockState live = world.state(x, y, z);
        Material current = live == null ? Material.AIR : live.type;
        if (current != type && !force) {
            return false;
        }
        if (live != null && current == type) {
            live.load(this);
        } else {
            world.put(x, y, z, copy());
        }
        return true;
    }
}
