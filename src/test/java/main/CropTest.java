/*
 * Tests auto-plant harvesting. Breaking a ripe crop, or a sugar cane or cactus column at its base,
 * sends the drops into the player's inventory and replants the base a tick later. The seed comes
 * from the drops, the inventory, a carried shulker box or a bundle. Cases build soil and plants
 * with the helpers, break through host.breakBlock, check inventory counts and item entities, then
 * tick to see what was replanted. Other cases cover cane placed into water, a full inventory,
 * creative mode and breaks that replant nothing.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;

class CropTest extends Scene {

    private Block crop(int x, Material type, int age) {
        block(x, 63, 0, Material.FARMLAND);
        // Farmland goes under the crop at y 63, and the age is set on the block data as the crop
        // is placed.
        return block(x, 64, 0, type, (Ageable a) -> a.setAge(age));
    }

    private Block column(int x, Material soil, Material plant, int height) {
        block(x, 63, 0, soil);
        for (int y = 64; y < 64 + height; y++) {
            block(x, y, 0, plant);
        }
        // Returns the lowest plant block, the one the tests break.
        return world.getBlockAt(x, 64, 0);
    }

    private int age(Block b) {
        return ((Ageable) b.getBlockData()).getAge();
    }

    private int dropped(Material type) {
        return world.getEntities().stream().filter(e -> e instanceof Item i && i.getItemStack().getType() == type)
                .mapToInt(e -> ((Item) e).getItemStack().getAmount()).sum();
    }

    private static ItemStack held(StandinPlayer player, Material type) {
        return Arrays.stream(player.getInventory().getContents()).filter(s -> s != null && s.getType() == type)
                .findFirst().orElseThrow();
    }

    private BlockPlaceEvent placeCane(Block at) {
        // The replaced state is captured before the type changes, because BlockPlaceEvent takes
        // the block's former state.
        BlockState replaced = at.getState();
        at.setType(Material.SUGAR_CANE);
        return host.fire(new BlockPlaceEvent(at, replaced));
    }

    @Test
    void ripeWheatIsHarvestedIntoTheInventoryAndReplanted() {
        start();
        Block wheat = crop(0, Material.WHEAT, 7);
        StandinPlayer player = player();
        BlockBreakEvent e = host.breakBlock(player, wheat);
        // Drops are switched off on the event because they go straight into the inventory: one
        // wheat, one seed and no item entities.
        assertFalse(e.isDropItems());
        assertEquals(1, count(player, Material.WHEAT));
        assertEquals(1, count(player, Material.WHEAT_SEEDS));
        assertEquals(0, world.getEntities().stream().filter(en -> en instanceof Item).count());
        // The block stays air until a tick passes, then holds new wheat at age 0.
        assertEquals(Material.AIR, wheat.getType());
        host.tick();
        assertEquals(Material.WHEAT, wheat.getType());
        assertEquals(0, age(wheat));
    }

    @Test
    void caneAndCactusColumnsAreHarvestedAndTheirBasesReplanted() {
        start();
        // Water beside the sand at x 0 lets the cane column stand.
        block(1, 63, 0, Material.WATER);
        Block cane = column(0, Material.SAND, Material.SUGAR_CANE, 3);
        Block cactus = column(5, Material.SAND, Material.CACTUS, 3);
        StandinPlayer player = player();
        // Breaking the cane base is cancelled, yet all three blocks are cleared. Two of the three
        // items from each column reach the inventory.
        assertTrue(host.breakBlock(player, cane).isCancelled());
        host.breakBlock(player, cactus);
        assertEquals(2, count(player, Material.SUGAR_CANE));
        assertEquals(2, count(player, Material.CACTUS));
        for (int x : new int[] {0, 5}) {
            for (int y = 64; y < 67; y++) {
                assertEquals(Material.AIR, world.getBlockAt(x, y, 0).getType());
            }
        }
        host.tick();
        assertEquals(Material.SUGAR_CANE, cane.getType());
        assertEquals(Material.CACTUS, cactus.getType());
        // Only the base is replanted; the block above it stays air.
        assertEquals(Material.AIR, world.getBlockAt(0, 65, 0).getType());
    }

    @Test
    void caneIsRefusedIntoWaterAndAllowedIntoAir() {
        start();
        block(0, 64, 0, Material.WATER);
        // Cane placed into water or a waterlogged slab is cancelled; placed into air or a dry slab
        // it goes through.
        assertTrue(placeCane(world.getBlockAt(0, 64, 0)).isCancelled());
        assertFalse(placeCane(world.getBlockAt(1, 64, 0)).isCancelled());
        block(2, 64, 0, Material.OAK_SLAB, (Waterlogged w) -> w.setWaterlogged(true));
        assertTrue(placeCane(world.getBlockAt(2, 64, 0)).isCancelled());
        block(3, 64, 0, Material.OAK_SLAB);
        assertFalse(placeCane(world.getBlockAt(3, 64, 0)).isCancelled());
    }

    @Test
    void seedComesFromInventoryShulkerOrBundleWhenTheDropsHoldNone() {
        start();
        StandinPlayer player = player();
        Block none = crop(0, Material.PITCHER_CROP, 4);
        BlockBreakEvent vanilla = host.breakBlock(player, none);
        // A pitcher crop drops no pod, so with none carried the break falls back to normal drops
        // and the block is not replanted.
        assertTrue(vanilla.isDropItems());
        assertEquals(1, dropped(Material.PITCHER_PLANT));

        player.getInventory().addItem(item(Material.PITCHER_POD, 1));
        Block fromInventory = crop(1, Material.PITCHER_CROP, 4);
        host.breakBlock(player, fromInventory);
        // The pod in the inventory is used as the seed, and the pitcher plant goes into the
        // inventory.
        assertEquals(0, count(player, Material.PITCHER_POD));
        assertEquals(1, count(player, Material.PITCHER_PLANT));

        ItemStack shulker = item(Material.SHULKER_BOX, 1);
        BlockStateMeta meta = (BlockStateMeta) shulker.getItemMeta();
        ShulkerBox box = (ShulkerBox) meta.getBlockState();
        box.getInventory().addItem(item(Material.PITCHER_POD, 1));
        meta.setBlockState(box);
        shulker.setItemMeta(meta);
        player.getInventory().addItem(shulker);
        Block fromShulker = crop(2, Material.PITCHER_CROP, 4);
        host.breakBlock(player, fromShulker);
        box = (ShulkerBox) ((BlockStateMeta) held(player, Material.SHULKER_BOX).getItemMeta()).getBlockState();
        // The pod came out of the shulker box, and every slot of the box is now empty.
        assertTrue(Arrays.stream(box.getInventory().getContents()).allMatch(s -> s == null || s.getAmount() == 0));

        ItemStack bundle = item(Material.BUNDLE, 1);
        BundleMeta bm = (BundleMeta) bundle.getItemMeta();
        bm.setItems(List.of(item(Material.PITCHER_POD, 3)));
        bundle.setItemMeta(bm);
        player.getInventory().addItem(bundle);
        Block fromBundle = crop(3, Material.PITCHER_CROP, 4);
        host.breakBlock(player, fromBundle);
        // One of the bundle's three pods is used, leaving 2.
        assertEquals(2, ((BundleMeta) held(player, Material.BUNDLE).getItemMeta()).getItems().get(0).getAmount());

        // The three harvests that found a seed gave three plants. After a tick those three blocks
        // are replanted at age 0, while the first stays air.
        assertEquals(3, count(player, Material.PITCHER_PLANT));
        host.tick();
        assertEquals(Material.AIR, none.getType());
        for (Block b : List.of(fromInventory, fromShulker, fromBundle)) {
            assertEquals(Material.PITCHER_CROP, b.getType());
            assertEquals(0, age(b));
        }
    }

    @Test
    void dropsThatDoNotFitAreDroppedAtTheBlock() {
        start();
        StandinPlayer player = player();
        for (int i = 0; i < 36; i++) {
            // 36 full stacks of stone leave no free slot for the drops.
            player.getInventory().addItem(item(Material.STONE, 64));
        }
        Block wheat = crop(3, Material.WHEAT, 7);
        host.breakBlock(player, wheat);
        assertEquals(1, dropped(Material.WHEAT));
        assertEquals(1, dropped(Material.WHEAT_SEEDS));
        // Drops that did not fit lie at the crop's own block, x 3 and y 64, and the crop is still
        // replanted.
        assertTrue(world.getEntities().stream().filter(en -> en instanceof Item)
                .allMatch(en -> en.getLocation().getBlockX() == 3 && en.getLocation().getBlockY() == 64));
        host.tick();
        assertEquals(Material.WHEAT, wheat.getType());
    }

    @Test
    void creativeReplantsOnlyWhenAllowed() {
        start();
        StandinPlayer player = player();
        player.setGameMode(GameMode.CREATIVE);
        Block wheat = crop(0, Material.WHEAT, 7);
        // By default a creative break keeps normal drops and replants nothing, even two ticks
        // later.
        assertTrue(host.breakBlock(player, wheat).isDropItems());
        host.tick(2);
        assertEquals(Material.AIR, wheat.getType());
        stop();

        // A fresh start with the option on harvests into the creative player's inventory and
        // replants.
        start("auto-plant-allow-creative: true");
        player = player();
        player.setGameMode(GameMode.CREATIVE);
        wheat = crop(0, Material.WHEAT, 7);
        host.breakBlock(player, wheat);
        assertEquals(1, count(player, Material.WHEAT));
        host.tick();
        assertEquals(Material.WHEAT, wheat.getType());
    }

    @Test
    void unripeWheatAndSingleCaneAreNotReplanted() {
        start();
        StandinPlayer player = player();
        Block wheat = crop(0, Material.WHEAT, 3);
        BlockBreakEvent e = host.breakBlock(player, wheat);
        // Age 3 of 7 is unripe, so drops stay normal and no seed reaches the inventory.
        assertTrue(e.isDropItems());
        assertEquals(1, dropped(Material.WHEAT_SEEDS));
        assertEquals(0, count(player, Material.WHEAT_SEEDS));

        block(6, 63, 0, Material.WATER);
        Block cane = column(5, Material.SAND, Material.SUGAR_CANE, 1);
        host.breakBlock(player, cane);
        assertEquals(1, count(player, Material.SUGAR_CANE));
        // A single cane block goes to the inventory but is not replanted, even two ticks later.
        assertEquals(Material.AIR, cane.getType());
        host.tick(2);
        assertEquals(Material.AIR, wheat.getType());
        assertEquals(Material.AIR, cane.getType());
    }

    @Test
    void cactusIsReplantedOnlyWithFreeSides() {
        start();
        StandinPlayer player = player();
        Block cactus = column(0, Material.SAND, Material.CACTUS, 2);
        // Stone beside the base blocks one side, so the cactus is not replanted. Both blocks of
        // the column still go to the inventory.
        block(0, 64, 1, Material.STONE);
        host.breakBlock(player, cactus);
        assertEquals(2, count(player, Material.CACTUS));
        host.tick(2);
        assertEquals(Material.AIR, cactus.getType());
    }
}
