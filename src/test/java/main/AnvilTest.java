/*
 * Tests for anvil handling: lifting the repair-cost cap, showing a cost line in the result's lore
 * that is removed on take, and combining an elytra with a netherite chestplate into a fire-proof
 * armored elytra. anvil() builds a view with two inputs and a repair cost. prepare() fires
 * PrepareAnvilEvent with a vanilla result and returns whatever result the listeners left. Clicks
 * on slot 2 simulate taking that result. The cost line is tied to a byte flag under the
 * anvil_cost_lore key in the item's persistent data, which marked() reads.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.StandinAnvilInventory;
import standin.StandinAnvilView;
import standin.StandinItem;
import standin.StandinPlayer;

class AnvilTest extends Scene {

    /**
     * Each call makes a new player to own the view. Slots 0 and 1 are the inputs; slot 2 stays
     * empty until a test puts a result there.
     */
    private StandinAnvilView anvil(ItemStack first, ItemStack second, int cost) {
        StandinPlayer p = player();
        StandinAnvilInventory top = new StandinAnvilInventory();
        top.setItem(0, first);
        top.setItem(1, second);
        StandinAnvilView view = new StandinAnvilView(top, p.getInventory(), p);
        view.setRepairCost(cost);
        return view;
    }

    /**
     * Returns the result after all listeners ran, so a listener may replace, change or clear the
     * vanilla result passed in.
     */
    private ItemStack prepare(StandinAnvilView view, ItemStack vanilla) {
        return host.fire(new PrepareAnvilEvent(view, vanilla)).getResult();
    }

    /**
     * Turns the lore into plain strings, and reads missing lore as an empty list so assertions can
     * compare lists directly.
     */
    private static List<String> lore(ItemStack stack) {
        List<Component> lore = stack.getItemMeta().lore();
        return lore == null ? List.of() : lore.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    private static ItemStack withLore(ItemStack stack, String... lines) {
        ItemMeta meta = stack.getItemMeta();
        meta.lore(java.util.Arrays.stream(lines).map(Component::text).toList());
        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack enchanted(Material type, Map<Enchantment, Integer> enchants) {
        ItemStack stack = item(type, 1);
        ItemMeta meta = stack.getItemMeta();
        enchants.forEach((e, l) -> meta.addEnchant(e, l, true));
        stack.setItemMeta(meta);
        return stack;
    }

    private static double sum(ItemStack stack, Attribute attribute) {
        return stack.getItemMeta().getAttributeModifiers(attribute).stream().mapToDouble(AttributeModifier::getAmount).sum();
    }

    private StandinItem dropped(ItemStack stack) {
        return host.spawn(new StandinItem(new Location(world, 0, 64, 0), stack));
    }

    private static DamageSource source(DamageType type) {
        return DamageSource.builder(type).build();
    }

    /**
     * The cost line is recognised by this persistent-data flag rather than by its text, as the
     * second test shows with a look-alike line.
     */
    private boolean marked(ItemStack stack) {
        return stack.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(plugin, "anvil_cost_lore"), PersistentDataType.BYTE);
    }

    @Test
    void anvilLiftsTheCapAndShowsACostLineRemovedOnTake() {
        start();
        StandinAnvilView view = anvil(item(Material.DIAMOND_SWORD, 1), item(Material.DIAMOND_SWORD, 1), 45);
        ItemStack result = prepare(view, withLore(item(Material.DIAMOND_SWORD, 1), "Sharp"));
        // A cost of 45 is above the vanilla cap of 40. The cap is raised to Integer.MAX_VALUE, and
        // the cost line is appended after the existing lore line.
        assertEquals(Integer.MAX_VALUE, view.getMaximumRepairCost());
        assertEquals(List.of("Sharp", "Cost: 45 levels"), lore(result));
        assertTrue(marked(result));

        view.getTopInventory().setItem(2, result);
        // Clicking the result slot removes both the cost line and the flag.
        host.fire(new InventoryClickEvent(view, 2));
        ItemStack taken = view.getTopInventory().getItem(2);
        assertEquals(List.of("Sharp"), lore(taken));
        assertFalse(marked(taken));
    }

    @Test
    void costLineIsReplacedOnlyOnMarkedResultsAndNeverForEmptyOnes() {
        start();
        StandinAnvilView view = anvil(item(Material.DIAMOND_SWORD, 1), item(Material.DIAMOND_SWORD, 1), 5);
        ItemStack first = prepare(view, item(Material.DIAMOND_SWORD, 1));
        view.setRepairCost(7);
        // Preparing again from a marked result with cost 7 replaces the old line instead of adding
        // a second one.
        assertEquals(List.of("Cost: 7 levels"), lore(prepare(view, first)));
        // An empty result stays empty; no item is created just to carry the line.
        assertNull(prepare(view, null));
        view.setRepairCost(0);
        // A cost of 0 adds no line.
        assertEquals(List.of(), lore(prepare(view, item(Material.DIAMOND_SWORD, 1))));

        view.getTopInventory().setItem(2, withLore(item(Material.DIAMOND_SWORD, 1), "Cost: 3 levels"));
        host.fire(new InventoryClickEvent(view, 2));
        // This item has the same text but no flag, so taking it keeps the line.
        assertEquals(List.of("Cost: 3 levels"), lore(view.getTopInventory().getItem(2)));
        view.getTopInventory().setItem(0, first);
        host.fire(new InventoryClickEvent(view, 0));
        // A marked item clicked in input slot 0 keeps its line; only slot 2 strips it.
        assertEquals(List.of("Cost: 5 levels"), lore(view.getTopInventory().getItem(0)));
    }

    @ParameterizedTest
    @CsvSource({"0, 2147483647", "25, 40", "100, 100"})
    void maxRepairCostSetting(String setting, int expected) {
        // A setting of 0 removes the cap, 25 comes out as 40, and 100 is used as given.
        start("anvil-max-repair-cost: " + setting);
        StandinAnvilView view = anvil(item(Material.DIAMOND_SWORD, 1), item(Material.DIAMOND_SWORD, 1), 5);
        prepare(view, item(Material.DIAMOND_SWORD, 1));
        assertEquals(expected, view.getMaximumRepairCost());
    }

    @Test
    void elytraAndNetheriteChestplateGiveAnArmoredElytraThatDoesNotBurn() {
        start();
        StandinAnvilView view = anvil(item(Material.ELYTRA, 1), item(Material.NETHERITE_CHESTPLATE, 1), 0);
        // Vanilla offers no result for this pair, so the listener builds one from scratch.
        ItemStack result = prepare(view, null);
        assertEquals(Material.ELYTRA, result.getType());
        // The values 8, 3 and 0.1 are a netherite chestplate's armor, toughness and knockback
        // resistance, carried onto the elytra as attribute modifiers.
        assertEquals(8.0, sum(result, Attribute.ARMOR));
        assertEquals(3.0, sum(result, Attribute.ARMOR_TOUGHNESS));
        assertEquals(0.1, sum(result, Attribute.KNOCKBACK_RESISTANCE), 1e-9);
        // The listener sets a cost of 39 levels, just under the vanilla cap of 40, and uses up one
        // item from the second slot.
        assertEquals(39, view.getRepairCost());
        assertEquals(1, view.getRepairItemCountCost());
        assertEquals(List.of("Cost: 39 levels"), lore(result));
        // Non-null damage-resistant types mark the item as resisting some damage. The dropped-item
        // checks below show which kinds.
        assertNotNull(result.getItemMeta().getDamageResistantTypes());

        StandinItem item = dropped(result);
        // Fire ticks are set beforehand so the test can see that the lava handler also puts the
        // item out.
        item.setFireTicks(100);
        assertTrue(host.fire(new EntityDamageEvent(item, EntityDamageEvent.DamageCause.LAVA, source(DamageType.LAVA), 4)).isCancelled());
        assertEquals(0, item.getFireTicks());
        assertTrue(host.fire(new EntityCombustEvent(item)).isCancelled());
        // Only fire damage is blocked; void damage still goes through.
        assertFalse(host.fire(new EntityDamageEvent(item, EntityDamageEvent.DamageCause.CUSTOM, source(DamageType.OUT_OF_WORLD), 4)).isCancelled());
    }

    @Test
    void armoredElytraMergesEnchantsAndNameWhileOtherInputsStayVanilla() {
        start();
        ItemStack elytra = enchanted(Material.ELYTRA, Map.of(Enchantment.UNBREAKING, 2, Enchantment.PROTECTION, 4, Enchantment.MENDING, 1));
        ItemStack chest = enchanted(Material.NETHERITE_CHESTPLATE, Map.of(Enchantment.UNBREAKING, 3, Enchantment.PROTECTION, 3));
        // The chestplate goes first and the elytra second, showing that input order does not
        // matter.
        StandinAnvilView view = anvil(chest, elytra, 0);
        view.setRenameText("  Wings ");
        ItemStack result = prepare(view, null);
        // Each enchantment keeps the higher level of the two inputs: Unbreaking 2 and 3 give 3,
        // Protection 4 and 3 give 4, and Mending, present only on the elytra, stays at 1.
        assertEquals(Map.of(Enchantment.UNBREAKING, 3, Enchantment.MENDING, 1, Enchantment.PROTECTION, 4), result.getEnchantments());
        // The rename text is trimmed of its surrounding spaces.
        assertEquals("Wings", PlainTextComponentSerializer.plainText().serialize(result.getItemMeta().displayName()));

        StandinItem plain = dropped(item(Material.ELYTRA, 1));
        // A plain elytra without the flag takes fire damage and combusts as normal.
        assertFalse(host.fire(new EntityDamageEvent(plain, EntityDamageEvent.DamageCause.FIRE, source(DamageType.IN_FIRE), 4)).isCancelled());
        assertFalse(host.fire(new EntityCombustEvent(plain)).isCancelled());

        StandinAnvilView diamond = anvil(item(Material.ELYTRA, 1), item(Material.DIAMOND_CHESTPLATE, 1), 3);
        // A diamond chestplate is not accepted. The vanilla elytra passes through with no armor
        // modifiers and no fire resistance, yet still gets the usual cost line.
        ItemStack vanilla = prepare(diamond, item(Material.ELYTRA, 1));
        assertNull(vanilla.getItemMeta().getAttributeModifiers(Attribute.ARMOR));
        assertNull(vanilla.getItemMeta().getDamageResistantTypes());
        assertEquals(3, diamond.getRepairCost());
        assertEquals(List.of("Cost: 3 levels"), lore(vanilla));
    }
}
