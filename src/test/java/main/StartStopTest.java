/*
 * Checks the plug-in across enable, disable and world unload. Enabling writes a default config.yml
 * and logs a line ending in "enabled", an edited config is kept and can switch replanting off, and
 * disabling or unloading stops pending replant and mud-spread tasks. Fully grown wheat on farmland
 * is the probe: breaking it is expected to leave wheat again a tick later only while replanting
 * runs.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;

class StartStopTest extends Scene {

    private Block ripeWheat() {
        block(0, 63, 0, Material.FARMLAND);
        return block(0, 64, 0, Material.WHEAT, (Ageable a) -> a.setAge(7));
    }

    @Test
    void enableWritesConfigRegistersHandlersAndLogs() throws Exception {
        List<String> lines = new ArrayList<>();
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("GGQOL");
        // The handler is added before start so the enable message is caught, and removed in
        // finally so it does not outlive the test.
        logger.addHandler(capture);
        try {
            start();
        } finally {
            logger.removeHandler(capture);
        }
        // No settings were given, so the file holds the plug-in's defaults, expected to include
        // auto-plant: true.
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("auto-plant: true"));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("enabled")), lines.toString());

        Block wheat = ripeWheat();
        host.breakBlock(player(), wheat);
        host.tick();
        assertEquals(Material.WHEAT, wheat.getType());
    }

    @Test
    void editedConfigIsKeptAndFalseTurnsTheJobOff() throws Exception {
        start("auto-plant: false");
        // The written settings survive enabling unchanged rather than being replaced by defaults.
        assertEquals("settings:\n  auto-plant: false\n", Files.readString(dataFolder.resolve("config.yml")));

        Block wheat = ripeWheat();
        StandinPlayer player = player();
        host.breakBlock(player, wheat);
        host.tick(2);
        assertEquals(Material.AIR, wheat.getType());
        assertEquals(0, count(player, Material.WHEAT));
    }

    @Test
    void disableAndWorldUnloadCancelReplantAndMudTasks() {
        start("mud-spread-blocks-per-step: 2", "mud-spread-step-interval-ticks: 1");
        StandinPlayer player = player();
        ItemStack bottle = item(Material.POTION, 1);
        PotionMeta meta = (PotionMeta) bottle.getItemMeta();
        meta.setBasePotionType(PotionType.WATER);
        bottle.setItemMeta(meta);
        player.getInventory().setItemInMainHand(bottle);
        for (int x = 2; x <= 5; x++) {
            block(x, 63, 0, Material.DIRT);
        }
        Block dirt = world.getBlockAt(2, 63, 0);
        // Fires the bottle use, then plays vanilla's part by turning the clicked dirt into mud.
        host.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, bottle, dirt, BlockFace.UP, EquipmentSlot.HAND));
        dirt.setType(Material.MUD);
        host.tick(2);
        // After 2 ticks x 3 is mud while x 4 and 5 still wait on pending spread steps.
        assertEquals(Material.MUD, world.getBlockAt(3, 63, 0).getType());
        Block wheat = ripeWheat();
        host.breakBlock(player, wheat);
        // GGQOL's own cancelling, before the host drops the plug-in's tasks.
        plugin.onDisable();
        // Calling onDisable directly shows the plug-in cancels its own tasks, leaving none pending
        // for it.
        assertEquals(0, host.scheduler().pending(plugin));
        // Cleared so Scene.stop does not disable the plug-in a second time.
        plugin = null;
        host.tick(40);
        assertEquals(Material.AIR, wheat.getType());
        // Neither the replant nor the rest of the spread runs after disable.
        assertEquals(Material.DIRT, world.getBlockAt(4, 63, 0).getType());

        start();
        wheat = ripeWheat();
        host.breakBlock(player(), wheat);
        // The unload comes before the tick, so the replant queued by the break never happens.
        host.fire(new WorldUnloadEvent(world));
        host.tick(2);
        assertEquals(Material.AIR, wheat.getType());
    }
}
