/*
 * Tests for bulk villager trading and bulk crafting. A trade runs in bulk when the same trade is
 * selected twice within the double-click window while a full stack of the ingredient sits in the
 * merchant's first slot. A recipe-book make-all click runs in bulk when the grid holds a full
 * stack. Either action then repeats as often as the player's items and the trade's remaining uses
 * allow. Payment is drawn from the grid or slot, the inventory, bundles and shulker boxes, and
 * output goes to the inventory with any excess dropped at the player. The work happens on a later
 * tick, so every test ticks the host before checking.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import standin.StandinCraftingInventory;
import standin.StandinPlayer;
import standin.StandinView;
import standin.StandinVillager;

class BulkTest extends Scene {

    /**
     * Set by trade() or by the test itself; select() and dropped() rely on it.
     */
    private StandinPlayer player;
    private StandinVillager villager;

    /**
     * A villager whose second trade is per wheat -> out emeralds (the first takes paper), open for
     * the player with a full stack in slot 0.
     */
    private MerchantInventory trade(int per, int out, int maxUses, int slot0) {
        player = player();
        villager = host.spawn(new StandinVillager(new Location(world, 2, 64, 0)));
        // The arguments in order are the result, 0 uses so far, maxUses, experience reward on, 2
        // villager experience per trade, price multiplier 0.05, then demand 0, special price 0 and
        // discounts not ignored.
        MerchantRecipe recipe = new MerchantRecipe(item(Material.EMERALD, out), 0, maxUses, true, 2, 0.05F, 0, 0, false);
        recipe.addIngredient(item(Material.WHEAT, per));
        MerchantRecipe first = new MerchantRecipe(item(Material.EMERALD, 1), 0, 16, true, 2, 0.05F, 0, 0, false);
        first.addIngredient(item(Material.PAPER, 24));
        villager.setRecipes(List.of(first, recipe));
        // checkReachable(false) opens the menu without checking the player's distance to the
        // villager.
        player.openInventory(MenuType.MERCHANT.builder().merchant(villager).checkReachable(false).build(player));
        MerchantInventory mi = (MerchantInventory) player.getOpenInventory().getTopInventory();
        mi.setItem(0, item(Material.WHEAT, slot0));
        // The output slot is filled as if the trade were already prepared.
        mi.setItem(2, item(Material.EMERALD, out));
        return mi;
    }

    private void select() {
        // Index 1 is the wheat trade; two calls in a row form the double click.
        host.selectTrade(player, 1);
    }

    private int dropped(Material type) {
        int n = 0;
        for (Entity e : world.getEntities()) {
            if (e instanceof Item i && i.getItemStack().getType() == type) {
                // Every dropped stack of the type must lie within 2 blocks of the player; the
                // amounts of all such stacks are summed.
                assertTrue(i.getLocation().distanceSquared(player.getLocation()) < 4);
                n += i.getItemStack().getAmount();
            }
        }
        return n;
    }

    /**
     * Builds a shulker box item whose stored inventory holds the given stack.
     */
    private static ItemStack shulker(ItemStack content) {
        ItemStack box = item(Material.SHULKER_BOX, 1);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        state.getInventory().addItem(content);
        meta.setBlockState(state);
        box.setItemMeta(meta);
        return box;
    }

    /**
     * Sums one material over all slots of the box's stored inventory, skipping empty slots.
     */
    private static int inShulker(ItemStack box, Material type) {
        int n = 0;
        for (ItemStack s : ((ShulkerBox) ((BlockStateMeta) box.getItemMeta()).getBlockState()).getInventory().getContents()) {
            if (s != null && s.getType() == type) n += s.getAmount();
        }
        return n;
    }

    @Test
    void doubleClickedTradeWithFullStackTradesAllItCanPay() {
        start();
        MerchantInventory mi = trade(20, 1, 16, 64);
        select();
        select();
        host.tick();
        // 64 wheat at 20 per trade pays for 3 trades, which leaves 4 wheat, gives 3 emeralds and
        // records 3 uses.
        assertEquals(3, count(player, Material.EMERALD));
        assertEquals(4, mi.getItem(0).getAmount());
        assertEquals(3, villager.getRecipe(1).getUses());
    }

    @Test
    void tradePaidFromInventoryAndShulkerRaisesVillagerXpAndLevel() {
        start();
        MerchantInventory mi = trade(20, 1, 16, 64);
        // The wheat totals 192: 64 in slot 0, 64 here and 64 in the box. At 20 per trade that pays
        // for 9 trades using 180, and the 12 left may sit anywhere, so the assertions below add up
        // every place.
        player.getInventory().setItem(0, item(Material.WHEAT, 64));
        player.getInventory().setItem(1, shulker(item(Material.WHEAT, 64)));
        InventoryView before = player.getOpenInventory();
        select();
        select();
        host.tick(2);

        int left = inShulker(player.getInventory().getItem(1), Material.WHEAT);
        assertTrue(left <= 12);
        ItemStack slot0 = mi.getItem(0);
        assertEquals(12, left + count(player, Material.WHEAT) + (slot0 == null ? 0 : slot0.getAmount()));
        // 9 trades give 9 emeralds and 9 uses. At 2 villager experience each, the villager reaches
        // 18 experience and level 2.
        assertEquals(9, count(player, Material.EMERALD));
        assertEquals(9, villager.getRecipe(1).getUses());
        assertEquals(18, villager.getVillagerExperience());
        assertEquals(2, villager.getVillagerLevel());
        ExperienceOrb orb = (ExperienceOrb) world.getEntities().stream().filter(e -> e instanceof ExperienceOrb).findFirst().orElseThrow();
        // A single orb carries the player experience for all 9 trades, 27 to 54 in total, which is
        // 3 to 6 per trade.
        assertTrue(orb.getCount() >= 27 && orb.getCount() <= 54);
        InventoryView after = player.getOpenInventory();
        // The trading window is reopened as a new view on the same villager.
        assertNotSame(before, after);
        assertSame(villager, ((MerchantInventory) after.getTopInventory()).getMerchant());
    }

    @Test
    void outputOverOneStackIsDroppedAtThePlayer() {
        start();
        // One wheat buys 6 emeralds, but only 12 uses exist. The 12 trades make 72 emeralds: one
        // stack of 64 goes into the inventory and 8 drop.
        trade(1, 6, 12, 64);
        select();
        select();
        host.tick();
        assertEquals(64, count(player, Material.EMERALD));
        assertEquals(8, dropped(Material.EMERALD));
        assertEquals(12, villager.getRecipe(1).getUses());
    }

    @Test
    void slowClicksClosedWindowOrNoFullStackTradeNothing() throws InterruptedException {
        // The double-click window is set to one tick.
        start("villagers-bulk-trading-double-click-ticks: 1");
        MerchantInventory mi = trade(20, 1, 16, 64);
        select();
        // Closing the window between the two selections breaks the double click.
        host.fire(new InventoryCloseEvent(player, player.getOpenInventory()));
        select();
        host.tick();
        assertEquals(0, villager.getRecipe(1).getUses());

        host.fire(new InventoryCloseEvent(player, player.getOpenInventory()));
        select();
        // 80 ms is longer than one 50 ms tick, so the second selection comes too late.
        Thread.sleep(80);
        select();
        host.tick();
        assertEquals(0, villager.getRecipe(1).getUses());

        // 63 is one short of a full stack, so even a quick double click is ignored and the slot
        // keeps all 63.
        mi.setItem(0, item(Material.WHEAT, 63));
        select();
        select();
        host.tick();
        assertEquals(0, villager.getRecipe(1).getUses());
        assertEquals(0, count(player, Material.EMERALD));
        assertEquals(63, mi.getItem(0).getAmount());
    }

    private PlayerRecipeBookClickEvent makeAll(String key) {
        // The true argument marks the click as make-all.
        return host.fire(new PlayerRecipeBookClickEvent(player, NamespacedKey.minecraft(key), true));
    }

    @Test
    void makeAllWithFullStackInGridCraftsAllItCanPay() {
        start();
        player = player();
        host.addRecipe(new ShapedRecipe(NamespacedKey.minecraft("oak_slab"), item(Material.OAK_SLAB, 6))
                .shape("###").setIngredient('#', Material.OAK_PLANKS));
        StandinCraftingInventory table = new StandinCraftingInventory(InventoryType.WORKBENCH, player);
        player.openInventory(new StandinView(table, player.getInventory(), player, InventoryType.WORKBENCH));
        // Three full stacks in the grid plus 30 in the inventory make 222 planks. At 3 per craft
        // that is 74 crafts of 6, or 444 slabs, using every plank and emptying the grid.
        table.setMatrix(new ItemStack[] {item(Material.OAK_PLANKS, 64), item(Material.OAK_PLANKS, 64), item(Material.OAK_PLANKS, 64)});
        player.getInventory().setItem(5, item(Material.OAK_PLANKS, 30));
        assertTrue(makeAll("oak_slab").isCancelled());
        host.tick();
        assertEquals(444, count(player, Material.OAK_SLAB));
        assertEquals(0, count(player, Material.OAK_PLANKS));
        assertTrue(java.util.Arrays.stream(table.getMatrix()).allMatch(s -> s == null));
    }

    @Test
    void makeAllCraftsAServerShapedRecipeWhoseEmptyCellHasNoIngredient() {
        start();
        player = player();
        // The server's own recipes letter every cell and leave the empty middle without a choice.
        ShapedRecipe chest = new ShapedRecipe(NamespacedKey.minecraft("chest"), item(Material.CHEST, 1))
                .shape("abc", "def", "ghi");
        // The middle cell e gets no ingredient, as the comment above describes.
        for (char c : "abcdfghi".toCharArray()) chest.setIngredient(c, Material.OAK_PLANKS);
        host.addRecipe(chest);
        StandinCraftingInventory table = new StandinCraftingInventory(InventoryType.WORKBENCH, player);
        player.openInventory(new StandinView(table, player.getInventory(), player, InventoryType.WORKBENCH));
        ItemStack[] grid = new ItemStack[9];
        // The corner holds 64 and seven other cells hold 8 each, 120 planks in all; at 8 per chest
        // that makes 15 chests. Only the corner is a full stack.
        for (int i = 0; i < 9; i++) grid[i] = i == 4 ? null : item(Material.OAK_PLANKS, i == 0 ? 64 : 8);
        table.setMatrix(grid);
        assertTrue(makeAll("chest").isCancelled());
        host.tick();
        assertEquals(15, count(player, Material.CHEST));
    }

    @Test
    void craftPaidFromGridInventoryBundleAndShulkerDropsOverflowAndHandsBackRemainders() {
        start();
        player = player();
        host.addRecipe(new ShapelessRecipe(NamespacedKey.minecraft("sugar_from_honey_bottle"), item(Material.SUGAR, 3))
                .addIngredient(Material.HONEY_BOTTLE));
        // With no window opened, the player's own crafting grid is the top inventory.
        CraftingInventory grid = (CraftingInventory) player.getOpenInventory().getTopInventory();
        grid.setMatrix(new ItemStack[] {item(Material.HONEY_BOTTLE, 16)});
        ItemStack bundle = item(Material.BUNDLE, 1);
        BundleMeta bm = (BundleMeta) bundle.getItemMeta();
        bm.setItems(List.of(item(Material.HONEY_BOTTLE, 8)));
        bundle.setItemMeta(bm);
        player.getInventory().setItem(0, item(Material.HONEY_BOTTLE, 16));
        player.getInventory().setItem(1, bundle);
        player.getInventory().setItem(2, shulker(item(Material.HONEY_BOTTLE, 8)));
        // Slots 3 to 35 are filled with stone, leaving little room for the output.
        for (int i = 3; i < 36; i++) player.getInventory().setItem(i, item(Material.STONE, 64));
        assertTrue(makeAll("sugar_from_honey_bottle").isCancelled());
        host.tick();

        // The bottles total 48: 16 in the grid, 16 in the inventory, 8 in the bundle and 8 in the
        // box. That makes 48 crafts of 3 sugar, 144 in all. 64 fit in the inventory, the other 80
        // drop, and 48 empty glass bottles drop as remainders.
        assertEquals(0, count(player, Material.HONEY_BOTTLE));
        assertTrue(((BundleMeta) player.getInventory().getItem(1).getItemMeta()).getItems().isEmpty());
        assertEquals(0, inShulker(player.getInventory().getItem(2), Material.HONEY_BOTTLE));
        assertNull(grid.getMatrix()[0]);
        assertEquals(64, count(player, Material.SUGAR));
        assertEquals(80, dropped(Material.SUGAR));
        assertEquals(48, dropped(Material.GLASS_BOTTLE));
    }

    @Test
    void noFullStackInGridIsLeftToVanilla() {
        start();
        player = player();
        host.addRecipe(new ShapelessRecipe(NamespacedKey.minecraft("sugar_from_honey_bottle"), item(Material.SUGAR, 3))
                .addIngredient(Material.HONEY_BOTTLE));
        CraftingInventory grid = (CraftingInventory) player.getOpenInventory().getTopInventory();
        grid.setMatrix(new ItemStack[] {item(Material.HONEY_BOTTLE, 15)});
        player.getInventory().setItem(0, item(Material.HONEY_BOTTLE, 16));
        // 15 is short of a full stack, so the click is not cancelled, and after two ticks the
        // grid, inventory and sugar are all unchanged.
        assertFalse(makeAll("sugar_from_honey_bottle").isCancelled());
        host.tick(2);
        assertEquals(15, grid.getMatrix()[0].getAmount());
        assertEquals(16, count(player, Material.HONEY_BOTTLE));
        assertEquals(0, count(player, Material.SUGAR));
    }
}
