// Stand-in for the Paper server API, not the real one.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Iterator;
import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import standin.Host;
import standin.StandinRegionScheduler;

/** Static access to the current {@link Host}. */
public final class Bukkit {
    private static final RegionScheduler REGION_SCHEDULER = new StandinRegionScheduler();

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return Host.current();
    }

    public static RegionScheduler getRegionScheduler() {
        return REGION_SCHEDULER;
    }

    public static World getWorld(UUID id) {
        return Host.current().getWorld(id);
    }

    public static int getCurrentTick() {
        return Host.current().currentTick();
    }

    /** The host has one thread, which owns every region. */
    public static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        // World and chunk arguments are ignored; Folia answers by which region owns the chunk.
        return true;
    }

    public static boolean isOwnedByCurrentRegion(World world, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        return true;
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return true;
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return true;
    }

    public static Iterator<Recipe> recipeIterator() {
        return Host.current().recipeIterator();
    }

    public static Recipe getRecipe(NamespacedKey key) {
        return Host.current().getRecipe(key);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return Host.current().getOfflinePlayer(id);
    }
}
