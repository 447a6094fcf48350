/*
 * Tests durability protection and inventory totems on a standin player. Tools, weapons and armor
 * with one use left are kept from breaking: the action is cancelled, and the item-damage event is
 * cancelled or reduced so one point stays. An item-break sound warns the player once per cooldown,
 * while creative players and unbreakable items are ignored. Lethal hits use a totem taken in turn
 * from loose inventory slots, bundles, shulker boxes and the ender chest. This does not happen
 * when the damage is void, the hit is not lethal, or a totem is already held.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.StandinAnimal;
import standin.StandinPlayer;

class GearTest extends Scene {
    private static final DamageSource HIT = DamageSource.builder(DamageType.MOB_ATTACK).build();

    /** An item with the given durability left. */
    private static ItemStack worn(Material type, int left) {
        ItemStack stack = item(type, 1);
        Damageable meta = (Damageable) stack.getItemMeta();
        // Damage counts used points, so durability left is the maximum minus the damage. A diamond
        // pickaxe with 1 left has damage 1560 of 1561.
        meta.setDamage(type.getMaxDurability() - left);
        stack.setItemMeta(meta);
        return stack;
    }

    private static int damage(ItemStack stack) {
        return ((Damageable) stack.getItemMeta()).getDamage();
    }

    private boolean itemDamageCancelled(StandinPlayer p, ItemStack stack, int amount) {
        return host.fire(new PlayerItemDamageEvent(p, stack, amount)).isCancelled();
    }

    private StandinPlayer holding(ItemStack tool) {
        StandinPlayer p = player();
        p.getInventory().setItemInMainHand(tool);
        return p;
    }

    private static ItemStack totem() {
        return item(Material.TOTEM_OF_UNDYING, 1);
    }

    @Test
    void toolOneUseFromBreakingIsNotUsedUp() {
        start();
        StandinPlayer p = holding(worn(Material.DIAMOND_PICKAXE, 1));
        Block stone = block(0, 64, 3, Material.STONE);
        // The break is cancelled and the stone stays; one item-break sound is the warning.
        assertTrue(host.breakBlock(p, stone).isCancelled());
        assertEquals(Material.STONE, stone.getType());
        assertEquals(List.of(Sound.ENTITY_ITEM_BREAK), p.sounds());

        ItemStack tool = p.getInventory().getItemInMainHand();
        assertTrue(itemDamageCancelled(p, tool, 1));
        // The item-damage event is also cancelled, so the damage stays at 1560.
        assertEquals(1560, damage(tool));
    }

    @Test
    void nearBreakToolStopsEveryUseAndWarnsOncePerCooldown() {
        start();
        StandinPlayer p = holding(worn(Material.IRON_SWORD, 1));
        Block stone = block(0, 64, 3, Material.STONE);
        assertTrue(host.fire(new BlockDamageEvent(p, stone)).isCancelled());
        StandinAnimal cow = host.spawn(new StandinAnimal(EntityType.COW, new Location(world, 1, 64, 1)));
        assertTrue(host.fire(new EntityDamageByEntityEvent(p, cow, EntityDamageEvent.DamageCause.ENTITY_ATTACK, HIT, 5)).isCancelled());
        assertTrue(host.fire(new EntityShootBowEvent(p, worn(Material.BOW, 1))).isCancelled());
        // Block damage, a melee hit and a bow shot with a one-use item are all cancelled; a bow
        // with two uses left still fires.
        assertFalse(host.fire(new EntityShootBowEvent(p, worn(Material.BOW, 2))).isCancelled());

        ItemStack axe = worn(Material.IRON_AXE, 3);
        assertTrue(itemDamageCancelled(p, axe, 5));
        // An iron axe (250 durability) with 3 left has damage 247. A hit of 5 is cancelled and the
        // damage becomes 249, leaving exactly one use.
        assertEquals(249, damage(axe));
        ItemStack fresh = worn(Material.IRON_AXE, 3);
        // A hit of 2 would leave one use, so it is allowed.
        assertFalse(itemDamageCancelled(p, fresh, 2));
        // Several stopped uses in a row produced a single sound.
        assertEquals(List.of(Sound.ENTITY_ITEM_BREAK), p.sounds());
    }

    @Test
    void creativeAndUnbreakableItemsAreLeftAlone() {
        start();
        StandinPlayer creative = holding(worn(Material.DIAMOND_PICKAXE, 1));
        creative.setGameMode(GameMode.CREATIVE);
        assertFalse(host.breakBlock(creative, block(0, 64, 3, Material.STONE)).isCancelled());
        assertFalse(itemDamageCancelled(creative, creative.getInventory().getItemInMainHand(), 1));

        ItemStack unbreakable = worn(Material.DIAMOND_PICKAXE, 1);
        var meta = unbreakable.getItemMeta();
        meta.setUnbreakable(true);
        unbreakable.setItemMeta(meta);
        StandinPlayer p = holding(unbreakable);
        assertFalse(host.breakBlock(p, block(0, 64, 4, Material.STONE)).isCancelled());
        assertFalse(itemDamageCancelled(p, unbreakable, 1));
        // Neither case is cancelled, and neither player hears a sound.
        assertTrue(p.sounds().isEmpty() && creative.sounds().isEmpty());
    }

    @Test
    void armorAtOneDurabilityStaysWhileTheHitStillHurts() {
        start();
        StandinPlayer p = player();
        ItemStack chest = worn(Material.DIAMOND_CHESTPLATE, 1);
        p.getInventory().setArmorContents(new ItemStack[] {null, null, chest, null});
        EntityDamageEvent hit = host.fire(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, HIT, 5));
        assertTrue(hit.isCancelled());
        // The hit event is cancelled, but health still falls by 5 to 15 and the chestplate stays
        // in its slot.
        assertEquals(15.0, p.getHealth());
        assertEquals(chest, p.getInventory().getArmorContents()[2]);
        assertEquals(List.of(Sound.ENTITY_ITEM_BREAK), p.sounds());

        ItemStack worn = p.getInventory().getArmorContents()[2];
        assertTrue(itemDamageCancelled(p, worn, 1));
        // Diamond chestplate durability is 528, so damage 527 is the last point, which the
        // cancelled item-damage event keeps.
        assertEquals(527, damage(worn));
    }

    @Test
    void lethalHitUsesATotemFromTheInventory() {
        start();
        StandinPlayer p = player();
        p.getInventory().setItem(20, totem());
        p.damage(30, HIT);
        assertEquals(1.0, p.getHealth());
        assertNull(p.getInventory().getItem(20));
        assertTrue(p.hasPotionEffect(PotionEffectType.REGENERATION) && p.hasPotionEffect(PotionEffectType.ABSORPTION)
                && p.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
        // A 30-point hit ends at 1 health. The totem in slot 20 is removed, the three potion
        // effects are given and 40 no-damage ticks are set.
        assertEquals(40, p.getNoDamageTicks());
    }

    @Test
    void totemsAreTakenLooseThenBundleThenShulkerThenEnderChest() {
        start();
        StandinPlayer p = player();
        ItemStack bundle = item(Material.BUNDLE, 1);
        BundleMeta bm = (BundleMeta) bundle.getItemMeta();
        bm.setItems(List.of(totem()));
        bundle.setItemMeta(bm);
        ItemStack box = item(Material.SHULKER_BOX, 1);
        BlockStateMeta bsm = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) bsm.getBlockState();
        state.getInventory().setItem(4, totem());
        bsm.setBlockState(state);
        box.setItemMeta(bsm);
        p.getInventory().setItem(5, box);
        p.getInventory().setItem(6, bundle);
        p.getInventory().setItem(20, totem());
        // Each place holds one totem, so four lethal hits use them in order: loose slot, bundle,
        // shulker slot 4, ender chest slot 3.
        p.getEnderChest().setItem(3, totem());

        p.damage(30, HIT);
        assertNull(p.getInventory().getItem(20));
        // The first hit took the loose totem and left the bundle as it was.
        assertEquals(List.of(totem()), ((BundleMeta) p.getInventory().getItem(6).getItemMeta()).getItems());
        p.damage(30, HIT);
        assertTrue(((BundleMeta) p.getInventory().getItem(6).getItemMeta()).getItems().isEmpty());
        assertEquals(totem(), shulkerSlot(p.getInventory().getItem(5)));
        p.damage(30, HIT);
        assertNull(shulkerSlot(p.getInventory().getItem(5)));
        assertEquals(totem(), p.getEnderChest().getItem(3));
        p.damage(30, HIT);
        assertNull(p.getEnderChest().getItem(3));
        assertEquals(1.0, p.getHealth());
        p.damage(30, HIT);
        // With every totem used, the fifth hit kills.
        assertEquals(0.0, p.getHealth());
    }

    private static ItemStack shulkerSlot(ItemStack box) {
        return ((ShulkerBox) ((BlockStateMeta) box.getItemMeta()).getBlockState()).getInventory().getItem(4);
    }

    @Test
    void heldTotemVoidAndNonLethalHitsLeaveInventoryTotemsAlone() {
        start();
        StandinPlayer p = player();
        p.getInventory().setItem(20, totem());
        p.damage(5, HIT);
        assertEquals(15.0, p.getHealth());
        DamageSource voidHit = DamageSource.builder(DamageType.OUT_OF_WORLD).build();
        // Neither the 5-point hit nor the void damage event uses the inventory totem, and the void
        // event is not cancelled.
        assertFalse(host.fire(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.VOID, voidHit, 30)).isCancelled());
        assertEquals(totem(), p.getInventory().getItem(20));
        p.getInventory().setItemInOffHand(totem());
        p.damage(30, HIT);
        assertEquals(0.0, p.getHealth());
        // With a totem in the off hand the lethal hit is left alone: health reaches 0 and slot 20
        // keeps its totem.
        assertEquals(totem(), p.getInventory().getItem(20));

        stop();
        // With skipping off, the totem in slot 20 is used while the held one stays.
        start("inventory-totem-skip-if-held: false");
        StandinPlayer q = player();
        q.getInventory().setItem(20, totem());
        q.getInventory().setItemInOffHand(totem());
        q.damage(30, HIT);
        assertEquals(1.0, q.getHealth());
        assertNull(q.getInventory().getItem(20));
        assertEquals(totem(), q.getInventory().getItemInOffHand());
    }
}
