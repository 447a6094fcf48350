/*
 * Tests the instant cooking features against furnace, blast furnace, smoker, brewing stand and
 * campfire events fired through the host. Furnace cases register recipes and fire ServerLoadEvent
 * so the plugin reads them. They then build a furnace block with input and fuel, fire the burn or
 * start-smelt event, and check result, input and fuel after a tick. With default settings each
 * item costs twice its recipe cook time in burn ticks, as the numbers below show. A fuel-cost
 * multiplier of 1.0 doubles the output from the same fuel.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;
import org.junit.jupiter.api.Test;

class CookingTest extends Scene {
    /**
     * Key of the furnace iron recipe, also read back through getRecipeUsedCount and getRecipe.
     */
    private static final NamespacedKey IRON = NamespacedKey.minecraft("iron_ingot");

    private void ironRecipe() {
        host.addRecipe(new FurnaceRecipe(IRON, item(Material.IRON_INGOT, 1),
                new RecipeChoice.MaterialChoice(Material.RAW_IRON), 0.7f, 200));
    }

    private Block furnace(int x, Material type, ItemStack input, ItemStack fuel) {
        Block block = block(x, 64, 0, type);
        Furnace state = (Furnace) block.getState();
        state.getSnapshotInventory().setSmelting(input);
        state.getSnapshotInventory().setFuel(fuel);
        // Snapshot changes reach the block only on update; force is true and physics is off.
        state.update(true, false);
        return block;
    }

    private static Furnace state(Block block) {
        return (Furnace) block.getState();
    }

    private static int amount(ItemStack stack, Material type) {
        // A null slot or one holding another material counts as 0, so assertions can compare empty
        // slots by number.
        return stack == null || stack.getType() != type ? 0 : stack.getAmount();
    }

    /** Fires the burn of the furnace's fuel as the server does, then a tick. */
    private FurnaceBurnEvent burn(Block block, int burnTime) {
        // The fuel passed is the furnace's current fuel stack, read before the handler changes
        // anything.
        FurnaceBurnEvent event = host.fire(new FurnaceBurnEvent(block, state(block).getInventory().getFuel(), burnTime));
        host.tick();
        return event;
    }

    private void assertIron(Block block, int ingots, int rawLeft) {
        FurnaceInventory inv = state(block).getInventory();
        assertEquals(ingots, amount(inv.getResult(), Material.IRON_INGOT));
        assertEquals(rawLeft, amount(inv.getSmelting(), Material.RAW_IRON));
    }

    @Test
    void furnaceCooksWhatTheFuelPaysFor() {
        start();
        ironRecipe();
        host.fire(new ServerLoadEvent());
        Block block = furnace(0, Material.FURNACE, item(Material.RAW_IRON, 8), item(Material.COAL, 1));
        // The burn is cancelled and 4 items cook from 1600 ticks, which is 400 ticks per item,
        // twice the recipe's 200. The single coal is used up and the recipe use count records the
        // 4.
        assertTrue(burn(block, 1600).isCancelled());
        assertIron(block, 4, 4);
        assertNull(state(block).getInventory().getFuel());
        assertEquals(4, state(block).getRecipeUsedCount(IRON));
    }

    @Test
    void startSmeltCooksFromBurnTimeLeft() {
        start();
        BlastingRecipe recipe = new BlastingRecipe(NamespacedKey.minecraft("iron_blasting"), item(Material.IRON_INGOT, 1),
                new RecipeChoice.MaterialChoice(Material.RAW_IRON), 0.7f, 100);
        host.addRecipe(recipe);
        host.fire(new ServerLoadEvent());
        Block block = furnace(0, Material.BLAST_FURNACE, item(Material.RAW_IRON, 8), null);
        Furnace burning = state(block);
        burning.setBurnTime((short) 800);
        burning.update(true, false);

        FurnaceStartSmeltEvent event = host.fire(new FurnaceStartSmeltEvent(block, recipe, 100));
        host.tick();
        // The event's cook time stays 100. The 800 burn ticks left pay for 4 items at 200 each and
        // are used up, with no fuel in the slot.
        assertEquals(100, event.getTotalCookTime());
        assertIron(block, 4, 4);
        assertEquals(0, state(block).getBurnTime());
    }

    @Test
    void fuelLearnedInABlastFurnaceKeepsItsValueInAFurnace() {
        start();
        ironRecipe();
        BlastingRecipe blasting = new BlastingRecipe(NamespacedKey.minecraft("iron_blasting"), item(Material.IRON_INGOT, 1),
                new RecipeChoice.MaterialChoice(Material.RAW_IRON), 0.7f, 100);
        host.addRecipe(blasting);
        host.fire(new ServerLoadEvent());
        // A blast furnace burns a fuel for half its furnace time.
        Block blast = furnace(0, Material.BLAST_FURNACE, item(Material.RAW_IRON, 8), item(Material.COAL, 1));
        burn(blast, 800);
        assertIron(blast, 4, 4);

        // This furnace gets only a start-smelt event and no burn event, yet it cooks 4 at 400
        // each. Coal therefore counts 1600 here: the blast furnace's 800 was taken as half a
        // furnace value.
        Block block = furnace(1, Material.FURNACE, item(Material.RAW_IRON, 8), item(Material.COAL, 1));
        host.fire(new FurnaceStartSmeltEvent(block, (FurnaceRecipe) host.getRecipe(IRON), 200));
        host.tick();
        assertIron(block, 4, 4);
    }

    @Test
    void brewingStandAndCampfireAreInstant() {
        start();
        assertEquals(1, host.fire(new BrewingStartEvent(block(0, 64, 0, Material.BREWING_STAND), 400)).getBrewingTime());
        assertEquals(1, host.fire(new CampfireStartEvent(block(1, 64, 0, Material.CAMPFIRE), 600)).getTotalCookTime());
    }

    @Test
    void featuresSetFalseLeaveTheirEventsAsTheyCame() {
        start("instant-furnace: false", "instant-brewing-stand: false", "instant-campfire: false");
        ironRecipe();
        host.fire(new ServerLoadEvent());
        Block block = furnace(0, Material.FURNACE, item(Material.RAW_IRON, 8), item(Material.COAL, 1));
        // With instant-furnace off, the burn event stays uncancelled and nothing is cooked. The
        // brewing and campfire times keep their 400 and 600.
        assertFalse(burn(block, 1600).isCancelled());
        assertIron(block, 0, 8);
        assertEquals(400, host.fire(new BrewingStartEvent(block(1, 64, 0, Material.BREWING_STAND), 400)).getBrewingTime());
        assertEquals(600, host.fire(new CampfireStartEvent(block(2, 64, 0, Material.CAMPFIRE), 600)).getTotalCookTime());
    }

    @Test
    void fuelCostMultiplierOfOneCooksMoreFromTheSameFuel() {
        start("fuel-cost-multiplier: 1.0");
        ironRecipe();
        host.fire(new ServerLoadEvent());
        Block block = furnace(0, Material.FURNACE, item(Material.RAW_IRON, 8), item(Material.COAL, 1));
        burn(block, 1600);
        // At multiplier 1.0 each item costs its plain 200 ticks, so 1600 ticks cook all 8.
        assertIron(block, 8, 0);
        assertNull(state(block).getInventory().getFuel());
    }

    @Test
    void lavaLeavesABucketAndTooWeakFuelCooksNothing() {
        start();
        ironRecipe();
        host.fire(new ServerLoadEvent());
        Block lava = furnace(0, Material.FURNACE, item(Material.RAW_IRON, 8), item(Material.LAVA_BUCKET, 1));
        burn(lava, 20000);
        assertIron(lava, 8, 0);
        assertEquals(Material.BUCKET, state(lava).getInventory().getFuel().getType());
        // The lava bucket pays for all 8 items at 400 each and leaves an empty bucket as fuel. The
        // 20000 - 3200 = 16800 ticks left stay as burn time.
        assertEquals(20000 - 8 * 400, state(lava).getBurnTime());

        Block stick = furnace(1, Material.FURNACE, item(Material.RAW_IRON, 8), item(Material.STICK, 1));
        burn(stick, 100);
        assertIron(stick, 0, 8);
        // A stick's 100 ticks cannot pay for one 400-tick item, so nothing cooks and the stick is
        // not taken.
        assertEquals(1, amount(state(stick).getInventory().getFuel(), Material.STICK));
    }

    @Test
    void smokerUsesOnlySmokingRecipes() {
        start();
        ironRecipe();
        host.addRecipe(new SmokingRecipe(NamespacedKey.minecraft("beef_smoking"), item(Material.COOKED_BEEF, 1),
                new RecipeChoice.ExactChoice(item(Material.BEEF, 1)), 0.35f, 100));
        host.fire(new ServerLoadEvent());
        Block iron = furnace(0, Material.SMOKER, item(Material.RAW_IRON, 8), item(Material.COAL, 1));
        burn(iron, 1600);
        // The smoker ignores the furnace iron recipe, so the raw iron stays.
        assertIron(iron, 0, 8);

        Block beef = furnace(1, Material.SMOKER, item(Material.BEEF, 8), item(Material.COAL, 1));
        burn(beef, 1600);
        // Beef's smoking recipe takes 100 ticks, so 1600 ticks pay for all 8 at 200 each and empty
        // the input slot.
        assertEquals(8, amount(state(beef).getInventory().getResult(), Material.COOKED_BEEF));
        assertNull(state(beef).getInventory().getSmelting());
    }

    @Test
    void recipeAddedAfterEnableIsFoundAfterResourcesReload() {
        start();
        Block block = furnace(0, Material.FURNACE, item(Material.RAW_IRON, 8), item(Material.COAL, 1));
        // This recipe is added after start with no ServerLoadEvent, so the first burn does not see
        // it and cooks nothing.
        ironRecipe();
        burn(block, 1600);
        assertIron(block, 0, 8);

        // Once resources reload the recipe is picked up, and the second coal burn cooks 4.
        host.fire(new ServerResourcesReloadedEvent());
        burn(block, 1600);
        assertIron(block, 4, 4);
    }
}
