/*
 * Tests two features: gathering piston-broken plant drops and silk-touch gifts. Drops from plant
 * columns broken by pistons are gathered into one stack at the column's base. Silk-touch breaks
 * give the player blocks that normally drop nothing, containers with their contents, and spawners
 * with spawn eggs. Piston cases fire extend or retract events at a column's base, then play the
 * server's part with pop(), which clears each block and drops its item. Silk-touch cases break
 * blocks with an enchanted tool and check the inventory a couple of ticks later, and a nested
 * listener acts as another plugin that removes drops or cancels the break.
 */
package main;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Furnace;
import org.bukkit.block.TrialSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;

class PistonSilkTouchTest extends Scene {

    private List<Block> column(Material type, int height) {
        // Sand at y 63 is the base soil, and the returned list runs from the lowest block up.
        block(0, 63, 0, SAND);
        List<Block> out = new ArrayList<>();
        for (int y = 64; y < 64 + height; y++) {
            out.add(block(0, y, 0, type));
        }
        return out;
    }

    /** A piston at x -2 pushes a stone east into the column's lowest block. */
    private void push() {
        // The moved stone starts at x -1 and is pushed into x 0, the column's lowest block.
        host.fire(new BlockPistonExtendEvent(world.getBlockAt(-2, 64, 0), List.of(block(-1, 64, 0, STONE)), BlockFace.EAST));
    }

    /** The server's part: the block goes and drops its item where it stood. */
    private void pop(Block b, Material drop) {
        b.setType(AIR);
        // Each popped item carries a 10-tick pickup delay, which the gathered stack is checked to
        // keep.
        world.dropItem(b.getLocation(), item(drop, 1), i -> i.setPickupDelay(10));
    }

    private List<Item> items() {
        return world.getEntities().stream().filter(e -> e instanceof Item).map(e -> (Item) e).toList();
    }

    private StandinPlayer silkPlayer(Material tool) {
        ItemStack stack = item(tool, 1);
        ItemMeta meta = stack.getItemMeta();
        // Silk touch at level 1, added with the level restriction ignored.
        meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
        stack.setItemMeta(meta);
        StandinPlayer p = player();
        p.getInventory().setItemInMainHand(stack);
        return p;
    }

    @Test
    void pistonBrokenCaneColumnDropsOneStackAtItsBase() {
        start();
        List<Block> cane = column(SUGAR_CANE, 3);
        push();
        cane.forEach(b -> pop(b, SUGAR_CANE));
        List<Item> items = items();
        // Three separate drops end as one item of amount 3 at the base, y 64.2, still with the
        // 10-tick delay.
        assertEquals(1, items.size());
        assertEquals(3, items.get(0).getItemStack().getAmount());
        assertEquals(64.2, items.get(0).getLocation().getY(), 1e-9);
        assertEquals(10, items.get(0).getPickupDelay());
    }

    @Test
    void retractedBambooPartColumnFlushesAfterItsWindow() {
        start();
        List<Block> bamboo = column(BAMBOO, 2);
        // A sticky piston at z 1 facing east pulls a slime block and the stone stuck to it one block
        // west, as the server passes it: the stone moves into the column's base.
        host.fire(new BlockPistonRetractEvent(world.getBlockAt(-1, 64, 1),
                List.of(block(1, 64, 1, SLIME_BLOCK), block(1, 64, 0, STONE)), BlockFace.WEST));
        pop(bamboo.get(1), BAMBOO);
        // The top bamboo's drop does not appear at once; after 10 ticks a single bamboo item lies
        // at the base.
        assertTrue(items().isEmpty());
        host.tick(10);
        List<Item> items = items();
        assertEquals(1, items.size());
        assertEquals(BAMBOO, items.get(0).getItemStack().getType());
        assertEquals(64.2, items.get(0).getLocation().getY(), 1e-9);
    }

    @Test
    void playerBreakingAPinnedCaneGetsNormalDrops() {
        // auto-plant is off, so the break gives normal drops instead of harvesting into the
        // inventory.
        start("auto-plant: false");
        List<Block> cane = column(SUGAR_CANE, 3);
        push();
        host.breakBlock(player(), cane.get(1));
        List<Item> items = items();
        assertEquals(1, items.size());
        // After a push, a player breaking the middle cane gets one item at y 65, its own block,
        // not gathered at the base.
        assertEquals(65, items.get(0).getLocation().getBlockY());
    }

    @Test
    void silkTouchKeepsABlockThatDropsNothing() {
        start();
        StandinPlayer p = silkPlayer(DIAMOND_PICKAXE);
        BlockBreakEvent e = host.breakBlock(p, block(2, 64, 0, BUDDING_AMETHYST));
        host.tick(2);
        assertEquals(1, count(p, BUDDING_AMETHYST));
        assertFalse(e.isDropItems());
        // Budding amethyst reaches the inventory after two ticks, with drops and experience turned
        // off on the event.
        assertEquals(0, e.getExpToDrop());
    }

    @Test
    void silkTouchKeepsAContainerWithItsContents() {
        start();
        StandinPlayer p = silkPlayer(DIAMOND_SHOVEL);
        Block b = block(2, 64, 0, FURNACE);
        Furnace furnace = (Furnace) b.getState();
        furnace.getInventory().setSmelting(item(RAW_IRON, 4));
        furnace.getInventory().setFuel(item(COAL, 2));
        host.breakBlock(p, b);
        host.tick(2);
        assertEquals(1, count(p, FURNACE));
        assertEquals(4, count(p, RAW_IRON));
        // The counts show the furnace arrives together with its 4 raw iron and 2 coal.
        assertEquals(2, count(p, COAL));
    }

    static final class OtherPlugin implements Listener {
        boolean noDrops;
        boolean cancel;

        @EventHandler(priority = EventPriority.LOW)
        public void early(BlockBreakEvent e) {
            // At LOW it sets drops on every break, off only while noDrops is true.
            e.setDropItems(!noDrops);
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void late(BlockBreakEvent e) {
            // MONITOR runs last, so the break's final cancelled state is set after other handlers
            // have seen the event.
            e.setCancelled(cancel);
        }
    }

    @Test
    void blacklistedCreativeAndStoppedBreaksGiveNothing() {
        start();
        OtherPlugin other = new OtherPlugin();
        host.registerEvents(other, plugin);
        StandinPlayer p = silkPlayer(DIAMOND_PICKAXE);
        // Bedrock gives nothing, even with silk touch.
        host.breakBlock(p, block(2, 64, 0, BEDROCK));
        p.setGameMode(GameMode.CREATIVE);
        host.breakBlock(p, block(3, 64, 0, BUDDING_AMETHYST));
        p.setGameMode(GameMode.SURVIVAL);
        other.noDrops = true;
        host.breakBlock(p, block(4, 64, 0, BUDDING_AMETHYST));
        other.noDrops = false;
        other.cancel = true;
        Block kept = block(5, 64, 0, BUDDING_AMETHYST);
        host.breakBlock(p, kept);
        host.tick(3);
        assertEquals(0, count(p, BEDROCK));
        assertEquals(0, count(p, BUDDING_AMETHYST));
        // None of the four breaks gave an item, and the break cancelled at MONITOR leaves its
        // block in place.
        assertEquals(BUDDING_AMETHYST, kept.getType());
    }

    @Test
    void silkTouchSpawnerGivesItsMobsEgg() {
        start();
        StandinPlayer p = silkPlayer(DIAMOND_PICKAXE);
        Block b = block(2, 64, 0, SPAWNER);
        CreatureSpawner spawner = (CreatureSpawner) b.getState();
        spawner.setSpawnedType(EntityType.ZOMBIE);
        spawner.update(true, false);
        host.breakBlock(p, b);
        host.tick(2);
        assertEquals(1, count(p, SPAWNER));
        // A zombie spawner gives the spawner and one zombie egg.
        assertEquals(1, count(p, ZOMBIE_SPAWN_EGG));
    }

    @Test
    void emptySpawnerGivesOnlyItselfAndEggAmountIsHonoured() {
        start("silk-touch-spawner-egg-amount: 3");
        StandinPlayer p = silkPlayer(DIAMOND_PICKAXE);
        host.breakBlock(p, block(2, 64, 0, SPAWNER));
        Block b = block(3, 64, 0, TRIAL_SPAWNER);
        TrialSpawner trial = (TrialSpawner) b.getState();
        trial.setOminous(true);
        trial.getNormalConfiguration().setSpawnedType(EntityType.ZOMBIE);
        trial.getOminousConfiguration().setSpawnedType(EntityType.SKELETON);
        trial.update(true, false);
        host.breakBlock(p, b);
        host.tick(2);
        assertEquals(1, count(p, SPAWNER));
        assertEquals(1, count(p, TRIAL_SPAWNER));
        assertEquals(0, count(p, ZOMBIE_SPAWN_EGG));
        // The empty spawner gives only itself. The ominous trial spawner gives itself and 3 eggs
        // of its ominous configuration's skeleton, and none of the normal zombie.
        assertEquals(3, count(p, SKELETON_SPAWN_EGG));
    }
}
