// Stand-in for the Paper server API, not the real one.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getMinHeight();

    int getMaxHeight();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    List<Entity> getEntities();

    Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz,
            Predicate<? super Entity> filter);

    Item dropItem(Location location, ItemStack stack);

    Item dropItem(Location location, ItemStack stack, Consumer<? super Item> beforeAdd);

    Item dropItemNaturally(Location location, ItemStack stack);

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> beforeAdd);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);

    boolean generateTree(Location location, Random random, TreeType type);
}
