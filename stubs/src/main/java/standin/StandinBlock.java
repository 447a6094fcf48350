// Stand-in for the Paper server API, not the real one.
package standin;

import static org.bukkit.Material.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** A view of one position in a StandinWorld. */
public final class StandinBlock implements Block {
    /** Blocks without collision. */
    private static final Set<Material> PASSABLE = EnumSet.of(AIR, WATER, LAVA, BUBBLE_COLUMN, LIGHT, SEAGRASS,
            TALL_SEAGRASS, KELP, KELP_PLANT, VINE, GLOW_LICHEN, PALE_HANGING_MOSS, SHORT_GRASS, TALL_GRASS, FERN,
            LARGE_FERN, DEAD_BUSH, TORCHFLOWER, PITCHER_PLANT, CAVE_VINES, CAVE_VINES_PLANT, SUGAR_CANE,
            NETHER_WART, WHEAT, CARROTS, POTATOES, BEETROOTS, MELON_STEM, PUMPKIN_STEM, ATTACHED_MELON_STEM,
            ATTACHED_PUMPKIN_STEM, TORCHFLOWER_CROP, PITCHER_CROP, SWEET_BERRY_BUSH, BAMBOO_SAPLING, LEVER,
            END_PORTAL, NETHER_PORTAL);

    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private StandinBlockState live() {
        return world.state(x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        StandinBlockState live = live();
        return live == null ? AIR : live.getType();
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    /** Resets the block data; a tile block set to its own type keeps its contents. */
    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored in this stub; Paper runs physics updates on the neighbouring
        // blocks when it is true.
        StandinBlockState live = live();
        if (live != null && live.getType() == type) {
            live.setType(type);
        } else {
            world.put(x, y, z, StandinBlockState.of(type));
        }
    }

    @Override
    public BlockData getBlockData() {
        StandinBlockState live = live();
        return live == null ? AIR.createBlockData() : live.getBlockData();
    }

    @Override
    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (getType() != data.getMaterial()) {
            setType(data.getMaterial(), applyPhysics);
        }
        StandinBlockState live = live();
        if (live != null) {
            live.setBlockData(data);
        }
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public BlockState getState() {
        StandinBlockState live = live();
        return live == null ? StandinBlockState.of(AIR).at(world, x, y, z) : live.copy();
    }

    /**
     * A ripe crop gives its produce (and seeds), an unripe one its seed item; blocks that are no item
     * (air, water, crop stems...) and BUDDING_AMETHYST, SPAWNER, TRIAL_SPAWNER, BEDROCK give nothing,
     * as do furnaces and dispensers broken without a pickaxe; any other block gives itself.
     */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // Drops come from a fixed table here, with fixed counts where the game rolls random ones;
        // Paper uses the loot tables, so fortune, silk touch and the entity argument have no
        // effect in this stub.
        Material type = getType();
        boolean ripe = getBlockData() instanceof Ageable a && a.getAge() >= a.getMaximumAge();
        List<ItemStack> out = new ArrayList<>();
        switch (type) {
            case WHEAT, BEETROOTS -> {
                if (ripe) {
                    out.add(new ItemStack(type == WHEAT ? WHEAT : BEETROOT));
                }
                out.add(new ItemStack(type == WHEAT ? WHEAT_SEEDS : BEETROOT_SEEDS, ripe ? 2 : 1));
            }
            case CARROTS, POTATOES, NETHER_WART, COCOA -> out.add(new ItemStack(itemOf(type), ripe ? 3 : 1));
            case PITCHER_CROP -> out.add(new ItemStack(ripe ? PITCHER_PLANT : PITCHER_POD));
            case BUDDING_AMETHYST, SPAWNER, TRIAL_SPAWNER, BEDROCK, BARRIER -> { }
            case FURNACE, SMOKER, BLAST_FURNACE, DISPENSER -> {
                if (tool == null || tool.getType().name().endsWith("_PICKAXE")) {
                    out.add(new ItemStack(type));
                }
            }
            default -> {
                if (itemOf(type).isItem()) {
                    out.add(new ItemStack(itemOf(type)));
                }
            }
        }
        return out;
    }

    private static Material itemOf(Material block) {
        return switch (block) {
            case CARROTS -> CARROT;
            case POTATOES -> POTATO;
            case COCOA -> COCOA_BEANS;
            case MELON_STEM, ATTACHED_MELON_STEM -> MELON_SEEDS;
            case PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM -> PUMPKIN_SEEDS;
            case TORCHFLOWER_CROP -> TORCHFLOWER_SEEDS;
            case PITCHER_CROP -> PITCHER_POD;
            case SWEET_BERRY_BUSH -> SWEET_BERRIES;
            case KELP_PLANT -> KELP;
            case BAMBOO_SAPLING -> BAMBOO;
            default -> block;
        };
    }

    @Override
    public boolean isPassable() {
        // Passability here is a fixed material list plus saplings, while Paper checks the block's
        // collision shape, so passable blocks missing from the list, such as flowers or signs,
        // count as solid in this stub.
        Material type = getType();
        return PASSABLE.contains(type) || Tag.SAPLINGS.isTagged(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31) + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
