/*
 * Drives the plug-in's placing and water features through fired events and ticks, then checks
 * blocks and inventories. It covers sea pickles added to a clicked pickle block from the hand,
 * bundles and shulker boxes, mud spreading from a water bottle used on dirt, concrete powder items
 * hardening in water, and farmland kept from fading near water. Each test calls Scene.start first
 * and builds blocks in the one world. It then fires the event the server would fire, plays
 * vanilla's own result by hand when the event is left uncancelled, and advances the host with tick
 * so scheduled work runs.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;
import standin.StandinPlayer;

class PlacingTest extends Scene {

    /** Right-clicks the block with the main hand, then plays vanilla's part when nothing cancelled. */
    private void click(StandinPlayer p, Block clicked, Material vanillaResult) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        // The returned event carries the cancelled flag that decides whether vanilla's part is
        // played at all.
        PlayerInteractEvent e = host.fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, clicked,
                BlockFace.UP, EquipmentSlot.HAND));
        // A null vanillaResult means vanilla changes nothing, as when a bottle is used on a block
        // that is already mud.
        if (!e.isCancelled() && vanillaResult != null) {
            clicked.setType(vanillaResult);
            // Only a placed sea pickle takes one item from the hand; for mud the water bottle
            // stays in the hand untouched.
            if (vanillaResult == Material.SEA_PICKLE) {
                hand.setAmount(hand.getAmount() - 1);
                // A stack that reaches zero is replaced by null so the slot reads as empty;
                // holding 1 pickle, the amount goes to 0 and the hand is cleared.
                p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
            }
        }
    }

    private int pickles(Block b) {
        // Throws ClassCastException if the block is not a sea pickle, so it is only read after
        // vanilla's part has set that type.
        return ((SeaPickle) b.getBlockData()).getPickles();
    }

    private StandinPlayer holding(ItemStack hand) {
        StandinPlayer p = player();
        p.getInventory().setItemInMainHand(hand);
        return p;
    }

    /**
     * Contents fill the box's slots in order, so the first stack lands in slot 0 and the second in
     * slot 1, which shulkerSlot reads back.
     */
    private static ItemStack shulker(ItemStack... contents) {
        ItemStack box = item(Material.SHULKER_BOX, 1);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().setContents(contents);
        // The edited state goes back into the meta and the meta back into the item, so the item
        // itself carries the contents.
        meta.setBlockState(state);
        box.setItemMeta(meta);
        return box;
    }

    private static ItemStack bundle(ItemStack... contents) {
        ItemStack bundle = item(Material.BUNDLE, 1);
        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        meta.setItems(List.of(contents));
        bundle.setItemMeta(meta);
        return bundle;
    }

    private static ItemStack shulkerSlot(ItemStack box, int slot) {
        return ((ShulkerBox) ((BlockStateMeta) box.getItemMeta()).getBlockState()).getInventory().getItem(slot);
    }

    @Test
    void seaPicklesFillTheBlockFromHand() {
        start();
        block(0, 63, 0, Material.SAND);
        Block water = block(0, 64, 0, Material.WATER);
        StandinPlayer p = holding(item(Material.SEA_PICKLE, 5));
        // Vanilla's part places 1 pickle and takes 1 from the hand (5 to 4); within 3 ticks the
        // block is expected at 4 pickles, so 3 more come from the hand, leaving 1.
        click(p, water, Material.SEA_PICKLE);
        host.tick(3);
        assertEquals(4, pickles(water));
        assertEquals(1, count(p, Material.SEA_PICKLE));
    }

    @Test
    void onePickleInAllIsLeftToVanilla() {
        start();
        Block water = block(0, 64, 0, Material.WATER);
        StandinPlayer p = holding(item(Material.SEA_PICKLE, 1));
        // With a single pickle vanilla's part empties the hand, and the block is expected to stay
        // at 1 even after 5 ticks.
        click(p, water, Material.SEA_PICKLE);
        host.tick(5);
        assertEquals(1, pickles(water));
    }

    @Test
    void picklesPaidFromBundleAndShulkerAndSurplusRefunded() {
        start();
        Block water = block(0, 64, 0, Material.WATER);
        StandinPlayer p = holding(item(Material.SEA_PICKLE, 1));
        ItemStack bag = bundle(item(Material.SEA_PICKLE, 2));
        ItemStack box = shulker(item(Material.SEA_PICKLE, 5));
        p.getInventory().setItem(1, bag);
        p.getInventory().setItem(2, box);
        // 8 pickles in all: vanilla takes the hand's 1, and the 3 more needed for 4 are expected
        // to be the bundle's 2 plus 1 from the shulker's 5, leaving 4 in its slot 0.
        click(p, water, Material.SEA_PICKLE);
        host.tick(3);
        assertEquals(4, pickles(water));
        assertTrue(((BundleMeta) p.getInventory().getItem(1).getItemMeta()).getItems().isEmpty());
        assertEquals(4, shulkerSlot(p.getInventory().getItem(2), 0).getAmount());

        Block other = block(5, 64, 0, Material.WATER);
        p.getInventory().setItemInMainHand(item(Material.SEA_PICKLE, 4));
        click(p, other, Material.SEA_PICKLE);
        host.tick(2);
        // count sees only the inventory's own slots, so the 3 left in hand after vanilla's part
        // are expected gone from them within 2 ticks.
        assertEquals(0, count(p, Material.SEA_PICKLE));
        SeaPickle grown = (SeaPickle) other.getBlockData();
        // The block is cut to 2 pickles between ticks; the test then expects it back at 4 with 1
        // pickle returned to the player's own slots, the surplus refund in the test name.
        grown.setPickles(2);
        other.setBlockData(grown);
        host.tick(2);
        assertEquals(4, pickles(other));
        assertEquals(1, count(p, Material.SEA_PICKLE));
    }

    private StandinPlayer bottle() {
        ItemStack potion = item(Material.POTION, 1);
        // A water bottle is a potion item whose base potion type is WATER.
        PotionMeta meta = (PotionMeta) potion.getItemMeta();
        meta.setBasePotionType(PotionType.WATER);
        potion.setItemMeta(meta);
        return holding(potion);
    }

    @Test
    void waterBottleOnDirtSpreadsMudStepByStep() {
        // Each setting is written under settings: in config.yml before enabling; here 2 blocks per
        // step and one step per tick.
        start("mud-spread-blocks-per-step: 2", "mud-spread-step-interval-ticks: 1");
        for (int x = -3; x <= 3; x++) {
            block(x, 63, 0, Material.DIRT);
        }
        // Vanilla's part turns the clicked dirt into mud, and the spread starts from there along
        // the dirt row.
        click(bottle(), world.getBlockAt(0, 63, 0), Material.MUD);
        host.tick(2);
        assertEquals(Material.MUD, world.getBlockAt(1, 63, 0).getType());
        // After 2 ticks x 1 is mud but x 2 is still dirt, so the spread advances in steps rather
        // than all at once.
        assertEquals(Material.DIRT, world.getBlockAt(2, 63, 0).getType());
        host.tick(40);
        for (int x = -3; x <= 3; x++) {
            assertEquals(Material.MUD, world.getBlockAt(x, 63, 0).getType());
        }
    }

    @Test
    void mudSpreadStopsAtRangeOtherBlocksAndNonDirt() {
        start("mud-spread-range: 2");
        for (int x = -4; x <= 4; x++) {
            block(x, 63, 0, Material.DIRT);
        }
        // Stone at x -1 breaks the row on the west side, so x -2 stays dirt even though it is
        // within range.
        block(-1, 63, 0, Material.STONE);
        click(bottle(), world.getBlockAt(0, 63, 0), Material.MUD);
        host.tick(40);
        assertEquals(Material.MUD, world.getBlockAt(2, 63, 0).getType());
        // x 2 sits at the range limit of 2 and turns to mud; x 3 is one beyond and stays dirt.
        assertEquals(Material.DIRT, world.getBlockAt(3, 63, 0).getType());
        assertEquals(Material.STONE, world.getBlockAt(-1, 63, 0).getType());
        assertEquals(Material.DIRT, world.getBlockAt(-2, 63, 0).getType());

        block(0, 63, 10, Material.MUD);
        block(1, 63, 10, Material.DIRT);
        // The clicked block is already mud, so vanilla does nothing; the neighbour is expected to
        // stay dirt, meaning no spread starts from mud.
        click(bottle(), world.getBlockAt(0, 63, 10), null);
        host.tick(40);
        assertEquals(Material.DIRT, world.getBlockAt(1, 63, 10).getType());
    }

    private Item drop(int x, ItemStack stack) {
        // Spawns the item at the centre of column x, just above y 64, inside the block at y 64
        // where the tests put water.
        return world.dropItem(new Location(world, x + 0.5, 64.1, 0.5), stack);
    }

    @Test
    void concretePowderHardensInWaterSource() {
        start();
        block(0, 64, 0, Material.WATER);
        Item item = drop(0, item(Material.WHITE_CONCRETE_POWDER, 5));
        host.tick(2);
        // The whole stack changes type and keeps its amount of 5.
        assertEquals(Material.WHITE_CONCRETE, item.getItemStack().getType());
        assertEquals(5, item.getItemStack().getAmount());
    }

    @Test
    void concretePowderInsideShulkerAndBundleHardens() {
        start();
        block(0, 64, 0, Material.WATER);
        // Water one block below x 1, under where the bundle is dropped; its powder is still
        // expected to harden.
        block(1, 63, 0, Material.WATER);
        // Slot 0 holds 3 red powder and slot 1 a bundle with lime powder, so hardening has to
        // reach a bundle nested in a box.
        Item box = drop(0, shulker(item(Material.RED_CONCRETE_POWDER, 3), bundle(item(Material.LIME_CONCRETE_POWDER, 1))));
        Item bag = drop(1, bundle(item(Material.BLUE_CONCRETE_POWDER, 2)));
        host.tick(2);
        ItemStack boxStack = box.getItemStack();
        assertEquals(Material.RED_CONCRETE, shulkerSlot(boxStack, 0).getType());
        assertEquals(3, shulkerSlot(boxStack, 0).getAmount());
        ItemStack inner = ((BundleMeta) shulkerSlot(boxStack, 1).getItemMeta()).getItems().get(0);
        assertEquals(Material.LIME_CONCRETE, inner.getType());
        ItemStack fromBag = ((BundleMeta) bag.getItemStack().getItemMeta()).getItems().get(0);
        assertEquals(Material.BLUE_CONCRETE, fromBag.getType());
    }

    @Test
    void flowingWaterAndExpiredPollLeavePowder() {
        start();
        // Level 3 makes this flowing water rather than a source, and powder dropped in it is
        // expected to stay powder.
        block(0, 64, 0, Material.WATER, (Levelled l) -> l.setLevel(3));
        Item flowing = drop(0, item(Material.WHITE_CONCRETE_POWDER, 1));
        Item late = drop(5, item(Material.WHITE_CONCRETE_POWDER, 1));
        host.tick(64);
        // Water reaches x 5 only after 64 ticks; the item there is expected to stay powder, so
        // checks on a dropped item do not go on that long.
        block(5, 64, 0, Material.WATER);
        host.tick(6);
        assertEquals(Material.WHITE_CONCRETE_POWDER, flowing.getItemStack().getType());
        assertEquals(Material.WHITE_CONCRETE_POWDER, late.getItemStack().getType());
    }

    private BlockFadeEvent fade(Block farmland) {
        // The new state is a snapshot of the farmland changed to DIRT; the block itself stays
        // farmland.
        BlockState dirt = farmland.getState();
        dirt.setType(Material.DIRT);
        return host.fire(new BlockFadeEvent(farmland, dirt));
    }

    @Test
    void farmlandNearWaterDoesNotFadeAndFarFromWaterDoes() {
        start();
        Block kept = block(0, 63, 0, Material.FARMLAND);
        // Water 3 blocks along x and 1 along z from the farmland; the fade is expected to be
        // cancelled.
        block(3, 63, 1, Material.WATER);
        assertTrue(fade(kept).isCancelled());

        Block dry = block(20, 63, 0, Material.FARMLAND);
        // The only water near this farmland is 5 blocks away along x, and the fade is expected to
        // go ahead.
        block(25, 63, 0, Material.WATER);
        assertFalse(fade(dry).isCancelled());
    }
}
