/*
 * Tests for bone-meal handling: instant full growth from players and dispensers, height caps on
 * sugar cane, cactus and bamboo, and growth of stems and saplings. A player use is simulated by
 * firing a right-click on the top face of a block with the main-hand stack. A dispenser use is
 * simulated by firing BlockDispenseEvent at a dispenser facing the target. The event's cancelled
 * flag shows whether the listener took over. The cost is read back from the player's count or from
 * the dispenser's slot 0.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;

class BonemealTest extends Scene {

    /**
     * Set by holdBoneMeal(), which must run before use().
     */
    private StandinPlayer player;

    private PlayerInteractEvent use(Block clicked) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        return host.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand, clicked, BlockFace.UP,
                EquipmentSlot.HAND));
    }

    private void holdBoneMeal(int n) {
        player = player();
        player.getInventory().setItemInMainHand(item(Material.BONE_MEAL, n));
    }

    /**
     * Farmland goes underneath so the wheat has valid soil; age 7 is fully grown.
     */
    private Block wheat(int x, int age) {
        block(x, 63, 0, Material.FARMLAND);
        return block(x, 64, 0, Material.WHEAT, (Ageable a) -> a.setAge(age));
    }

    private static int age(Block b) {
        return ((Ageable) b.getBlockData()).getAge();
    }

    /**
     * Placed at z 1 facing north, so it points at the block with the same x at z 0, where the
     * tests put the crop. update(true, false) writes the snapshot inventory into the world without
     * a physics update.
     */
    private Block dispenser(int x, int boneMeal) {
        Block d = block(x, 64, 1, Material.DISPENSER, (Directional f) -> f.setFacing(BlockFace.NORTH));
        Dispenser state = (Dispenser) d.getState();
        state.getSnapshotInventory().setItem(0, item(Material.BONE_MEAL, boneMeal));
        state.update(true, false);
        return d;
    }

    /**
     * Reads the live block state and treats an empty slot as zero.
     */
    private static int boneMealIn(Block dispenser) {
        ItemStack st = ((Dispenser) dispenser.getState()).getInventory().getItem(0);
        return st == null ? 0 : st.getAmount();
    }

    /**
     * Counts dropped item entities, not their amounts.
     */
    private long droppedBoneMeal() {
        return world.getEntities().stream().filter(e -> e instanceof Item i
                && i.getItemStack().getType() == Material.BONE_MEAL).count();
    }

    @Test
    void playerBoneMealGrowsWheatToTheEnd() {
        start();
        holdBoneMeal(5);
        Block wheat = wheat(0, 2);
        // One bone meal takes the wheat from age 2 straight to 7 and is charged, leaving 4 of 5.
        assertTrue(use(wheat).isCancelled());
        assertEquals(7, age(wheat));
        assertEquals(4, count(player, Material.BONE_MEAL));
    }

    @Test
    void creativeTakesNoneRipeCropAndCaveVinesAreLeftAlone() {
        start();
        holdBoneMeal(4);
        Block wheat = wheat(0, 7);
        // Creative mode is set before the next use, so the second crop grows from 0 to 7 with no
        // bone meal charged.
        player.setGameMode(GameMode.CREATIVE);
        Block other = wheat(2, 0);
        use(other);
        assertEquals(7, age(other));
        assertEquals(4, count(player, Material.BONE_MEAL));
        player.setGameMode(GameMode.SURVIVAL);
        // Ripe wheat is passed to vanilla uncancelled, and nothing is charged.
        assertFalse(use(wheat).isCancelled());
        assertEquals(4, count(player, Material.BONE_MEAL));
        Block vines = block(4, 64, 0, Material.CAVE_VINES, (Ageable a) -> a.setAge(3));
        // Cave vines are passed through untouched even though they carry an age.
        assertFalse(use(vines).isCancelled());
        assertEquals(3, age(vines));
        assertEquals(4, count(player, Material.BONE_MEAL));
    }

    @Test
    void dispenserBoneMealGrowsWheatNextTick() {
        start();
        Block wheat = wheat(0, 0);
        Block d = dispenser(0, 3);
        BlockDispenseEvent e = host.fire(new BlockDispenseEvent(d, item(Material.BONE_MEAL, 1)));
        // The dispense is cancelled at once but the growth waits for the next tick. Slot 0 then
        // drops from 3 to 2 and nothing is ejected.
        assertTrue(e.isCancelled());
        assertEquals(0, age(wheat));
        host.tick();
        assertEquals(7, age(wheat));
        assertEquals(2, boneMealIn(d));
        assertEquals(0, droppedBoneMeal());
    }

    @Test
    void dispenserFacingGrownCropDropsItsBoneMealAndAirIsLeftToVanilla() {
        start();
        wheat(0, 7);
        Block d = dispenser(0, 3);
        // Against ripe wheat, one bone meal still leaves the dispenser but ends up as a dropped
        // item rather than being used.
        host.fire(new BlockDispenseEvent(d, item(Material.BONE_MEAL, 1)));
        host.tick();
        assertEquals(2, boneMealIn(d));
        assertEquals(1, droppedBoneMeal());

        Block empty = dispenser(4, 3);
        // With air in front, the event is not cancelled and the dispenser keeps all 3.
        assertFalse(host.fire(new BlockDispenseEvent(empty, item(Material.BONE_MEAL, 1))).isCancelled());
        host.tick();
        assertEquals(3, boneMealIn(empty));
        assertEquals(1, droppedBoneMeal());

        block(8, 64, 0, Material.GRASS_BLOCK);
        Block grass = dispenser(8, 3);
        // Grass is not handled either, so the drop count stays at the 1 from the first dispenser.
        assertFalse(host.fire(new BlockDispenseEvent(grass, item(Material.BONE_MEAL, 1))).isCancelled());
        host.tick();
        assertEquals(3, boneMealIn(grass));
        assertEquals(1, droppedBoneMeal());
    }

    @Test
    void columnsGrowToTheirCaps() {
        // The caps come from the setting lines: sugar cane 4, cactus 3 and bamboo 5 blocks tall.
        start("bonemeal-sugar-cane-cap: 4", "bonemeal-cactus-cap: 3", "bonemeal-bamboo-cap: 5");
        holdBoneMeal(10);
        block(0, 63, 0, Material.SAND);
        // With sand underneath, one use grows the cane from 1 block to 4, filling y 64 to 67 and
        // leaving y 68 as air.
        use(block(0, 64, 0, Material.SUGAR_CANE));
        for (int y = 64; y < 68; y++) {
            assertEquals(Material.SUGAR_CANE, world.getBlockAt(0, y, 0).getType());
        }
        assertEquals(Material.AIR, world.getBlockAt(0, 68, 0).getType());

        block(3, 63, 0, Material.SAND);
        block(3, 64, 0, Material.CACTUS);
        // Clicking the top of a 2-high cactus adds one block, reaching the cap of 3.
        use(block(3, 65, 0, Material.CACTUS));
        assertEquals(Material.CACTUS, world.getBlockAt(3, 66, 0).getType());
        assertEquals(Material.AIR, world.getBlockAt(3, 67, 0).getType());

        block(6, 63, 0, Material.DIRT);
        // The sapling becomes a 5-high bamboo column from y 64 to 68, with large leaves on top and
        // small leaves just below.
        use(block(6, 64, 0, Material.BAMBOO_SAPLING));
        for (int y = 64; y < 69; y++) {
            assertEquals(Material.BAMBOO, world.getBlockAt(6, y, 0).getType());
        }
        assertEquals(Material.AIR, world.getBlockAt(6, 69, 0).getType());
        assertEquals(Bamboo.Leaves.LARGE, ((Bamboo) world.getBlockAt(6, 68, 0).getBlockData()).getLeaves());
        assertEquals(Bamboo.Leaves.SMALL, ((Bamboo) world.getBlockAt(6, 67, 0).getBlockData()).getLeaves());
        // The three uses cost three of the ten bone meal.
        assertEquals(7, count(player, Material.BONE_MEAL));

        // Clicking a column already at its cap is passed through and costs nothing.
        assertFalse(use(world.getBlockAt(0, 65, 0)).isCancelled());
        assertEquals(7, count(player, Material.BONE_MEAL));
    }

    @Test
    void stemGrowsItsFruitAndSaplingBecomesATree() {
        start();
        holdBoneMeal(5);
        block(0, 63, 0, Material.FARMLAND);
        // Dirt to the north gives the stem a place for its fruit.
        block(0, 63, -1, Material.DIRT);
        Block stem = block(0, 64, 0, Material.MELON_STEM);
        use(stem);
        // The melon appears on that dirt, and the stem becomes an attached stem facing it.
        assertEquals(Material.MELON, world.getBlockAt(0, 64, -1).getType());
        assertEquals(Material.ATTACHED_MELON_STEM, stem.getType());
        assertEquals(BlockFace.NORTH, ((Directional) stem.getBlockData()).getFacing());

        block(5, 63, 5, Material.GRASS_BLOCK);
        Block sapling = block(5, 64, 5, Material.OAK_SAPLING);
        // The sapling grows into an oak at once, with a log in its place and at y 67, and leaves
        // beside it.
        assertTrue(use(sapling).isCancelled());
        assertEquals(Material.OAK_LOG, sapling.getType());
        assertEquals(Material.OAK_LOG, world.getBlockAt(5, 67, 5).getType());
        assertEquals(Material.OAK_LEAVES, world.getBlockAt(4, 67, 5).getType());
        // One bone meal each for the stem and the sapling, so 5 goes down to 3.
        assertEquals(3, count(player, Material.BONE_MEAL));
    }
}
