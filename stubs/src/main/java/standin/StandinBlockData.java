// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.block.data.type.SeaPickle;

/** Plain block data; the nested classes are the kinds. Made by Material.createBlockData. */
public class StandinBlockData implements BlockData {
    private final Material material;

    public StandinBlockData(Material material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public StandinBlockData clone() {
        try {
            return (StandinBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class Age extends StandinBlockData implements Ageable {
        private final int maximumAge;
        private int age;

        public Age(Material material, int maximumAge) {
            super(material);
            this.maximumAge = maximumAge;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            // No range check: an age below zero or above getMaximumAge is kept, unlike Paper,
            // which throws IllegalArgumentException.
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }
    }

    public static final class BambooData extends Age implements Bamboo {
        private Leaves leaves = Leaves.NONE;

        public BambooData(Material material) {
            super(material, 1);
        }

        @Override
        public Leaves getLeaves() {
            return leaves;
        }

        @Override
        public void setLeaves(Leaves leaves) {
            this.leaves = leaves;
        }
    }

    public static final class Halves extends StandinBlockData implements Bisected {
        private Half half = Half.BOTTOM;

        public Halves(Material material) {
            super(material);
        }

        @Override
        public Half getHalf() {
            return half;
        }

        @Override
        public void setHalf(Half half) {
            this.half = half;
        }
    }

    public static final class Facing extends StandinBlockData implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        public Facing(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            // Any face is kept, even one the block cannot face; Paper throws instead.
            this.facing = facing;
        }
    }

    public static final class Level extends StandinBlockData implements Levelled {
        private int level;

        public Level(Material material) {
            super(material);
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            this.level = level;
        }
    }

    public static class Wet extends StandinBlockData implements Waterlogged {
        private boolean waterlogged;

        public Wet(Material material, boolean waterlogged) {
            super(material);
            this.waterlogged = waterlogged;
        }

        @Override
        public boolean isWaterlogged() {
            return waterlogged;
        }

        @Override
        public void setWaterlogged(boolean waterlogged) {
            this.waterlogged = waterlogged;
        }
    }

    /** Starts as one waterlogged pickle, like the game's default. */
    public static final class Pickles extends Wet implements SeaPickle {
        private int pickles = 1;

        public Pickles(Material material) {
            super(material, true);
        }

        @Override
        public int getPickles() {
            return pickles;
        }

        @Override
        public void setPickles(int pickles) {
            this.pickles = pickles;
        }
    }
}
