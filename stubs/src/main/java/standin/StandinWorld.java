// Stand-in for the Paper server API, not the real one.
package standin;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** A world in memory: one live block state per non-air position, and a list of entities. */
public class StandinWorld implements World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, StandinBlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public StandinWorld(String name) {
        this.name = name;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** The live state at a position, null for air. */
    StandinBlockState state(int x, int y, int z) {
        return blocks.get(key(x, y, z));
    }

    void put(int x, int y, int z, StandinBlockState state) {
        if (state.getType().isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), state.at(this, x, y, z));
        }
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getMinHeight() {
        // A fixed value in this stub, while the server gives each world its own minimum height,
        // set by its dimension.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        // A fixed value in this stub, while the server gives each world its own maximum height,
        // set by its dimension.
        return 320;
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        // Always true in this stub, while the server reports whether that chunk is actually
        // loaded.
        return true;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz,
            Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            // Only the entity's location is tested against the box here, while the server counts
            // an entity whose bounding box overlaps the box.
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz && (filter == null || filter.test(entity))) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public Item dropItem(Location location, ItemStack stack) {
        return dropItem(location, stack, null);
    }

    /**
     * Adds a copy of the stack as an item entity and fires ItemSpawnEvent (cancelled: the item goes
     * again) and then EntityAddToWorldEvent.
     */
    @Override
    public Item dropItem(Location location, ItemStack stack, Consumer<? super Item> beforeAdd) {
        StandinItem item = new StandinItem(location.clone(), stack.clone());
        if (beforeAdd != null) {
            beforeAdd.accept(item);
        }
        addEntity(item);
        if (Host.current().fire(new ItemSpawnEvent(item)).isCancelled()) {
            removeEntity(item);
        } else {
            Host.current().fire(new EntityAddToWorldEvent(item, this));
        }
        return item;
    }

    /** The same as dropItem: no random offset. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack stack) {
        return dropItem(location, stack, null);
    }

    /** Spawns experience orbs only (experience 0, count 1, reason CUSTOM), firing no event. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> beforeAdd) {
        if (type != ExperienceOrb.class) {
            throw new UnsupportedOperationException("the stand-in world spawns only experience orbs");
        }
        T entity = type.cast(new StandinExperienceOrb(location.clone(), 0, 1, ExperienceOrb.SpawnReason.CUSTOM));
        if (beforeAdd != null) {
            beforeAdd.accept(entity);
        }
        addEntity(entity);
        return entity;
    }

    /**
     * Does nothing in this stub, while the server sends the particles to the players who can see
     * them.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
    }

    /**
     * Does nothing in this stub, while the server plays the sound to the players within hearing
     * range.
     */
    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    /**
     * A plain tree: a trunk of the type's log, 4 or 5 tall (2x2 for the big types), with leaves
     * around its top. It grows only where the trunk's cells are air, saplings or tree-replaceable.
     */
    @Override
    public boolean generateTree(Location location, Random random, TreeType type) {
        String wood = switch (type) {
            case TREE -> "OAK";
            case REDWOOD, MEGA_REDWOOD, MEGA_PINE -> "SPRUCE";
            case SMALL_JUNGLE, JUNGLE -> "JUNGLE";
            default -> type.name();
        };
        int width = switch (type) {
            case MEGA_REDWOOD, MEGA_PINE, JUNGLE, DARK_OAK, PALE_OAK -> 2;
            default -> 1;
        };
        int height = 4 + random.nextInt(2);
        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < width; dz++) {
                    Material m = getBlockAt(bx + dx, by + dy, bz + dz).getType();
                    if (!m.isAir() && !Tag.SAPLINGS.isTagged(m) && !Tag.REPLACEABLE_BY_TREES.isTagged(m)) {
                        return false;
                    }
                }
            }
        }
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < width; dz++) {
                    getBlockAt(bx + dx, by + dy, bz + dz).setType(Material.valueOf(wood + "_LOG"), false);
                }
            }
        }
        for (int dy = height - 2; dy <= height; dy++) {
            for (int dx = -1; dx <= width; dx++) {
                for (int dz = -1; dz <= width; dz++) {
                    Block b = getBlockAt(bx + dx, by + dy, bz + dz);
                    if (b.getType().isAir()) {
                        b.setType(Material.valueOf(wood + "_LEAVES"), false);
                    }
                }
            }
        }
        return true;
    }
}
