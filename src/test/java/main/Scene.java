package main;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.StandinPlayer;
import standin.StandinWorld;

/**
 * A test's server: starts the host, loads GGQOL from the build's classes through its plugin.yml as
 * the server does, and builds scenes in one world.
 */
abstract class Scene {
    /**
     * Each test gets a fresh folder, so a config.yml written by one test is never seen by another.
     */
    @TempDir
    Path dataFolder;

    Host host;
    JavaPlugin plugin;
    StandinWorld world;

    /** Starts the host and enables GGQOL; each setting ("key: value") goes into config.yml first. */
    void start(String... settings) {
        // With no settings, no file is written and GGQOL writes its own defaults on enable.
        if (settings.length > 0) {
            StringBuilder yml = new StringBuilder("settings:\n");
            for (String setting : settings) {
                // Two spaces nest each setting under "settings:".
                yml.append("  ").append(setting).append('\n');
            }
            // The file must exist before the host starts, because the plug-in reads it on enable.
            try {
                Files.writeString(dataFolder.resolve("config.yml"), yml);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        host = Host.start();
        try {
            // Loads GGQOL from the location its compiled classes came from.
            plugin = host.load(Path.of(GGQOL.class.getProtectionDomain().getCodeSource().getLocation().toURI()), dataFolder);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        world = host.createWorld("world");
    }

    @AfterEach
    void stop() {
        // This is null if start failed before loading, or if a test already disabled the plug-in
        // and cleared it. That way it is never disabled twice.
        if (plugin != null) {
            host.disable(plugin);
            plugin = null;
        }
    }

    Block block(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        return block;
    }

    /** Sets the block to the type, then lets the edit change its data (an age, a level...). */
    @SuppressWarnings("unchecked")
    <D extends BlockData> Block block(int x, int y, int z, Material type, java.util.function.Consumer<D> edit) {
        Block block = block(x, y, z, type);
        // The cast is unchecked. If the lambda is typed for other data, the mismatch fails with
        // ClassCastException when the edit runs.
        D data = (D) block.getBlockData();
        edit.accept(data);
        block.setBlockData(data);
        return block;
    }

    StandinPlayer player() {
        // Every call adds a player, standing over the centre of block (0, 63, 0).
        return host.addPlayer("Alex", new Location(world, 0.5, 64, 0.5));
    }

    static ItemStack item(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    /** How many of the type the player holds in the inventory's own slots (not inside containers). */
    static int count(StandinPlayer player, Material type) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == type) {
                total += stack.getAmount();
            }
        }
        return total;
    }
}
