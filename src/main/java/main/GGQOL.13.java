package main;
import com.google.common.collect.Multimap;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.keys.tags.DamageTypeTagKeys;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Paper plugin listener that adds armored elytra (elytra merged with a netherite chestplate on an
 * anvil) and stops tools and armor from breaking in survival and adventure modes. Handlers run at
 * HIGHEST and skip events that are already cancelled.
 */
public class GGQOL extends JavaPlugin implements Listener {
    /**
     * Read by the four near-break handlers and by the tool branch of onPreventItemBreaking; when
     * false, those paths do nothing.
     */
    private boolean preventToolBreak;
    private boolean preventArmorBreak;

    /**
     * Written on the result in buildArmoredElytraResult. isArmoredElytra checks armoredElytraKey
     * instead, so the two keys must not be confused.
     */
    private NamespacedKey armoredElytraTagKey;

    /**
     * Fixed modifier keys let removeAttrModByKey drop the plugin's own bonus before re-adding it,
     * so repeated anvil use does not stack armor.
     */
    private NamespacedKey armoredElytraArmorModKey;
    private NamespacedKey armoredElytraToughModKey;
    private NamespacedKey armoredElytraKbModKey;

    /**
     * Marker that isArmoredElytra tests; fire protection and the damage handlers depend on it.
     */
    private NamespacedKey armoredElytraKey;

    /**
     * Compares every trade field, including uses, demand and special price, so two offers that
     * differ only in stock count as different. Any runtime failure while reading an offer counts
     * as "not the same".
     */
    private static boolean isSameMerchantOffer(MerchantRecipe left, MerchantRecipe right) {
        if (left == right) return true;
        if (left == null || right == null) return false;

        try {
            return left.getResult().equals(right.getResult())
                    && left.getIngredients().equals(right.getIngredients())
                    && left.getUses() == right.getUses()
                    && left.getMaxUses() == right.getMaxUses()
                    && left.hasExperienceReward() == right.hasExperienceReward()
                    && left.getVillagerExperience() == right.getVillagerExperience()
                    && Float.compare(left.getPriceMultiplier(), right.getPriceMultiplier()) == 0
                    && left.getDemand() == right.getDemand()
                    && left.getSpecialPrice() == right.getSpecialPrice()
                    && left.shouldIgnoreDiscounts() == right.shouldIgnoreDiscounts();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Copies the current field values into a new recipe so later changes to the live offer do not
     * affect the copy. Ingredients are set separately because the constructor does not take them.
     */
    private static MerchantRecipe snapshotMerchantRecipe(MerchantRecipe recipe) {
        if (recipe == null) throw new IllegalArgumentException("recipe");

        MerchantRecipe snapshot = new MerchantRecipe(recipe.getResult(), recipe.getUses(), recipe.getMaxUses(),
                recipe.hasExperienceReward(), recipe.getVillagerExperience(), recipe.getPriceMultiplier(),
                recipe.getDemand(), recipe.getSpecialPrice(), recipe.shouldIgnoreDiscounts());
        snapshot.setIngredients(recipe.getIngredients());
        return snapshot;
    }

    /**
     * Returns null instead of throwing, so callers treat an unreadable slot the same as an empty
     * one.
     */
    private ItemStack safeGet(MerchantInventory mi, int slot) {
        try {
            return mi.getItem(slot);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Splits totalAmount into stacks no larger than the item's max stack size. For example, 130 of
     * a 64-stack item drops 64, 64 and 2. Nothing is dropped for a missing world or location, an
     * empty prototype, or a total of zero or less.
     */
    private void dropItemStackedAt(World w, Location loc, ItemStack proto, int totalAmount) {
        if (w == null || loc == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;

        ItemStack one = proto.clone();
        // The prototype's own amount is ignored; only totalAmount decides the count.
        one.setAmount(1);
        int max = one.getMaxStackSize();

        int remaining = totalAmount;
        while (remaining > 0) {
            int take = Math.min(max, remaining);
            ItemStack st = one.clone();
            st.setAmount(take);

            try {
                // If the natural drop fails, the item is placed with zero velocity. If that also
                // fails, both errors are logged together and the loop moves on to the next stack.
                w.dropItemNaturally(loc, st);
            } catch (RuntimeException firstFailure) {
                try {
                    Item dropped = w.dropItem(loc, st);
                    dropped.setVelocity(new Vector(0, 0, 0));
                } catch (RuntimeException secondFailure) {
                    firstFailure.addSuppressed(secondFailure);
                    getLogger().log(Level.WARNING, "Could not drop a stacked item result.", firstFailure);
                }
            }

            remaining -= take;
        }
    }

    /**
     * Sets the anvil output only when one slot holds an elytra and the other a netherite
     * chestplate, in either order. Any other input leaves the vanilla result unchanged.
     */
    private void trySetArmoredElytraAnvilResult(PrepareAnvilEvent e, AnvilView view) {
        if (e == null || view == null) return;

        AnvilInventory top;
        try {
            top = view.getTopInventory();
        } catch (RuntimeException ex) {
            return;
        }
        if (top == null) return;

        ItemStack firstInput = null;
        ItemStack secondInput = null;

        // Each slot is read on its own, so a failure on one slot leaves it null and the method
        // returns early.
        try { firstInput = top.getItem(0); } catch (RuntimeException ignored) {}
        try { secondInput = top.getItem(1); } catch (RuntimeException ignored) {}

        if (isEmpty(firstInput) || isEmpty(secondInput)) return;

        ItemStack elytra;
        ItemStack chest;

        if (firstInput.getType() == Material.ELYTRA && secondInput.getType() == Material.NETHERITE_CHESTPLATE) {
            elytra = firstInput;
            chest = secondInput;
        } else if (secondInput.getType() == Material.ELYTRA && firstInput.getType() == Material.NETHERITE_CHESTPLATE) {
            elytra = secondInput;
            chest = firstInput;
        } else {
            return;
        }

        String rename = null;
        try { rename = view.getRenameText(); } catch (RuntimeException ignored) {}

        ItemStack result = buildArmoredElytraResult(elytra, chest, rename);
        if (isEmpty(result)) return;

        // Also sets armoredElytraKey and fire resistance; without this the result would not be
        // treated as an armored elytra.
        markArmoredElytra(result);

        e.setResult(result);

        // A cost of 39 levels with one item consumed from the second slot.
        try { view.setRepairCost(39); } catch (RuntimeException ignored) {}
        try { view.setRepairItemCountCost(1); } catch (RuntimeException ignored) {}
    }

    /**
     * Starts from a single copy of the elytra. Enchantments are merged, and where both items have
     * the same enchantment the higher level wins; for example, Unbreaking II on the elytra plus
     * Unbreaking III on the chest gives III. The chestplate's total ADD_NUMBER armor, toughness
     * and knockback values are added for the chest slot. Returns null for wrong or empty inputs.
     */
    private ItemStack buildArmoredElytraResult(ItemStack elytraIn, ItemStack chestIn, String renameText) {
        if (isEmpty(elytraIn) || isEmpty(chestIn)) return null;
        if (elytraIn.getType() != Material.ELYTRA) return null;
        if (chestIn.getType() != Material.NETHERITE_CHESTPLATE) return null;

        ItemStack out = elytraIn.clone();
        out.setAmount(1);

        ItemMeta meta = out.getItemMeta();
        // Without meta no enchantments or attributes can be written, so the bare copy is returned.
        if (meta == null) return out;

        Map<Enchantment, Integer> merged = new HashMap<>();

        try {
            Map<Enchantment, Integer> e1 = elytraIn.getEnchantments();
            if (e1 != null) {
                for (Map.Entry<Enchantment, Integer> ent : e1.entrySet()) {
                    Enchantment ench = ent.getKey();
                    int lvl = ent.getValue() == null ? 0 : ent.getValue();
                    if (ench == null || lvl <= 0) continue;
                    merged.put(ench, lvl);
                }
            }
        } catch (RuntimeException ignored) {}

        try {
            Map<Enchantment, Integer> e2 = chestIn.getEnchantments();
            if (e2 != null) {
                for (Map.Entry<Enchantment, Integer> ent : e2.entrySet()) {
                    Enchantment ench = ent.getKey();
                    int lvl = ent.getValue() == null ? 0 : ent.getValue();
                    if (ench == null || lvl <= 0) continue;

                    Integer cur = merged.get(ench);
                    if (cur == null) merged.put(ench, lvl);
                    else if (lvl > cur) merged.put(ench, lvl);
                }
            }
        } catch (RuntimeException ignored) {}

        // Existing enchantments are cleared first so the merged map is the only source; a copy of
        // the key set is iterated because the meta is modified during the loop.
        try {
            Map<Enchantment, Integer> existing = meta.getEnchants();
            if (existing != null && !existing.isEmpty()) {
                List<Enchantment> toRemove = new ArrayList<>(existing.keySet());
                for (Enchantment ench : toRemove) {
                    if (ench == null) continue;
                    meta.removeEnchant(ench);
                }
            }
        } catch (RuntimeException ignored) {}

        for (Map.Entry<Enchantment, Integer> ent : merged.entrySet()) {
            Enchantment ench = ent.getKey();
            Integer lvl = ent.getValue();
            if (ench == null || lvl == null || lvl <= 0) continue;
            // The unsafe flag allows levels above the vanilla cap or enchantments that do not
            // normally apply to elytra.
            try { meta.addEnchant(ench, lvl, true); } catch (RuntimeException ignored) {}
        }

        double armor = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR);
        double tough = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR_TOUGHNESS);
        double kb = sumNetheriteChestplateAddNumber(chestIn, Attribute.KNOCKBACK_RESISTANCE);

        // Removes any earlier bonus carried over on an elytra that was already armored, so the
        // bonus is replaced rather than doubled.
        removeAttrModByKey(meta, Attribute.ARMOR, armoredElytraArmorModKey);
        removeAttrModByKey(meta, Attribute.ARMOR_TOUGHNESS, armoredElytraToughModKey);
        removeAttrModByKey(meta, Attribute.KNOCKBACK_RESISTANCE, armoredElytraKbModKey);

        try {
            // A total of zero adds no modifier, so no empty entry appears in the tooltip.
            if (armor != 0.0) {
                meta.addAttributeModifier(Attribute.ARMOR,
                        new AttributeModifier(armoredElytraArmorModKey, armor, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST));
            }
            if (tough != 0.0) {
                meta.addAttributeModifier(Attribute.ARMOR_TOUGHNESS,
                        new AttributeModifier(armoredElytraToughModKey, tough, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST));
            }
            if (kb != 0.0) {
                meta.addAttributeModifier(Attribute.KNOCKBACK_RESISTANCE,
                        new AttributeModifier(armoredElytraKbModKey, kb, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST));
            }
        } catch (RuntimeException ignored) {}

        try { meta.getPersistentDataContainer().set(armoredElytraTagKey, PersistentDataType.BYTE, (byte) 1); } catch (RuntimeException ignored) {}

        // Blank or whitespace-only rename text keeps the elytra's existing name.
        if (renameText != null) {
            String r = renameText.trim();
            if (!r.isEmpty()) {
                try { meta.displayName(Component.text(r)); } catch (RuntimeException ignored) {}
            }
        }

        out.setItemMeta(meta);
        return out;
    }

    /**
     * Adds up ADD_NUMBER modifiers for attr from the material's default chest modifiers and from
     * the item's own meta. Modifiers with no slot group, or with the CHEST group, are counted;
     * other operations and slots are skipped. Returns 0 for a non-netherite chestplate.
     */
    private double sumNetheriteChestplateAddNumber(ItemStack chest, Attribute attr) {
        if (isEmpty(chest) || attr == null) return 0.0;
        if (chest.getType() != Material.NETHERITE_CHESTPLATE) return 0.0;

        double total = 0.0;

        try {
            Multimap<Attribute, AttributeModifier> defs = chest.getType().getDefaultAttributeModifiers(EquipmentSlot.CHEST);
            if (defs != null) {
                Collection<AttributeModifier> mods = defs.get(attr);
                if (mods != null) {
                    for (AttributeModifier m : mods) {
                        if (m == null) continue;
                        if (m.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;

                        EquipmentSlotGroup g = null;
                        try { g = m.getSlotGroup(); } catch (RuntimeException ignored) {}
                        if (g != null && g != EquipmentSlotGroup.CHEST) continue;

                        total += m.getAmount();
                    }
                }
            }
        } catch (RuntimeException ignored) {}

        try {
            ItemMeta meta = chest.getItemMeta();
            if (meta != null) {
                Collection<AttributeModifier> mods = meta.getAttributeModifiers(attr);
                if (mods != null) {
                    for (AttributeModifier m : mods) {
                        if (m == null) continue;
                        if (m.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;

                        EquipmentSlotGroup g = null;
                        try { g = m.getSlotGroup(); } catch (RuntimeException ignored) {}
                        if (g != null && g != EquipmentSlotGroup.CHEST) continue;

                        total += m.getAmount();
                    }
                }
            }
        } catch (RuntimeException ignored) {}

        return total;
    }

    /**
     * Removes only modifiers whose key equals the given key, leaving other modifiers on the same
     * attribute alone. A copy of the collection is iterated because removal changes the meta.
     */
    private void removeAttrModByKey(ItemMeta meta, Attribute attr, NamespacedKey key) {
        if (meta == null || attr == null || key == null) return;

        Collection<AttributeModifier> mods;
        try {
            mods = meta.getAttributeModifiers(attr);
        } catch (RuntimeException ignored) {
            return;
        }
        if (mods == null || mods.isEmpty()) return;

        for (AttributeModifier m : new ArrayList<>(mods)) {
            if (m == null) continue;

            NamespacedKey mk = null;
            try { mk = m.getKey(); } catch (RuntimeException ignored) {}

            if (!key.equals(mk)) continue;

            try { meta.removeAttributeModifier(attr, m); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Adds the marker and makes the item resist every damage type in the fire tag. Does nothing to
     * non-elytra items.
     */
    private void markArmoredElytra(ItemStack stack) {
        if (isEmpty(stack)) return;
        if (stack.getType() != Material.ELYTRA) return;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;

        try {
            meta.getPersistentDataContainer().set(armoredElytraKey, PersistentDataType.BYTE, (byte) 1);
        } catch (RuntimeException nope) {}

        try {
            Registry<DamageType> damageTypes = RegistryAccess.registryAccess().getRegistry(RegistryKey.DAMAGE_TYPE);
            io.papermc.paper.registry.tag.Tag<DamageType> fireTypes = damageTypes.getTag(DamageTypeTagKeys.IS_FIRE);
            // If the fire tag cannot be found, fire resistance is skipped but the marker stays.
            if (fireTypes != null) meta.setDamageResistantTypes(fireTypes);
        } catch (RuntimeException nope) {}

        stack.setItemMeta(meta);
    }

    private boolean isArmoredElytra(ItemStack stack) {
        if (isEmpty(stack)) return false;
        if (stack.getType() != Material.ELYTRA) return false;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;

        try {
            return meta.getPersistentDataContainer().has(armoredElytraKey, PersistentDataType.BYTE);
        } catch (RuntimeException nope) {
            return false;
        }
    }

    /**
     * Covers dropped item entities only. Fire-tagged damage is cancelled and any burning is put
     * out; other damage types, such as the void, still apply.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmoredElytraItemDamage(EntityDamageEvent e) {
        if (e == null) return;

        if (e.getEntity() instanceof Item itemEnt) {
            ItemStack st = itemEnt.getItemStack();
            if (!isArmoredElytra(st)) return;

            DamageType damageType = e.getDamageSource().getDamageType();
            Registry<DamageType> damageTypes = RegistryAccess.registryAccess().getRegistry(RegistryKey.DAMAGE_TYPE);
            io.papermc.paper.registry.tag.Tag<DamageType> fireTypes = damageTypes.getTag(DamageTypeTagKeys.IS_FIRE);

            if (fireTypes != null && fireTypes.contains(RegistryKey.DAMAGE_TYPE.typedKey(damageType.getKey()))) {
                e.setCancelled(true);
                try { itemEnt.setFireTicks(0); } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Stops a dropped armored elytra from catching fire at all.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmoredElytraCombust(EntityCombustEvent e) {
        if (e == null) return;

        if (e.getEntity() instanceof Item itemEnt) {
            ItemStack st = itemEnt.getItemStack();
            if (!isArmoredElytra(st)) return;

            e.setCancelled(true);
            try { itemEnt.setFireTicks(0); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * The argument 1 is passed to isProtectedToolNearBreaking as the near-break threshold.
     * Cancelling here stops mining from even starting with the tool.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakBlockDamage(BlockDamageEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        Player p = e.getPlayer();
        if (p == null) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isProtectedToolNearBreaking(tool, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakBlockBreak(BlockBreakEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        Player p = e.getPlayer();
        if (p == null) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isProtectedToolNearBreaking(tool, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Only the main-hand item is checked; off-hand use is not.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakAttack(EntityDamageByEntityEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        if (!(e.getDamager() instanceof Player p)) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isProtectedToolNearBreaking(tool, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * The checked item is the bow from the event, which may be in the off hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakShoot(EntityShootBowEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        if (!(e.getEntity() instanceof Player p)) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack bow = e.getBow();
        if (isProtectedToolNearBreaking(bow, 1)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Cancels durability loss that would bring damage to max or beyond, and leaves the item at max
     * - 1, one use from breaking. For example, with max 250, current damage 249 and incoming 1,
     * the item stays at 249. Unbreakable items and items without durability are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventItemBreaking(PlayerItemDamageEvent e) {
        if (e == null) return;

        Player p = e.getPlayer();
        if (p == null) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack it = e.getItem();
        if (isEmpty(it)) return;

        ItemMeta meta = it.getItemMeta();
        if (!(meta instanceof Damageable dmg)) return;

        boolean unbreakable;
        try { unbreakable = meta.isUnbreakable(); } catch (RuntimeException ignored) { unbreakable = false; }
        if (unbreakable) return;

        int max;
        try { max = it.getType().getMaxDurability(); } catch (RuntimeException ignored) { return; }
        if (max <= 0) return;

        int cur;
        try { cur = dmg.getDamage(); } catch (RuntimeException ignored) { return; }

        int incoming = e.getDamage();
        // Negative incoming damage is treated as zero so it cannot pull the total below the
        // current damage.
        if (incoming < 0) incoming = 0;

        int after = cur + incoming;
        if (after < max) return;

        Material m = it.getType();
        boolean armor = isArmorMaterial(m);

        // Armor follows preventArmorBreak and everything else follows preventToolBreak. A plain
        // elytra is left to break unless isArmorMaterial counts it as armor.
        if (armor) {
            if (!preventArmorBreak) return;
        } else {
            if (!preventToolBreak) return;
            if (m == Material.ELYTRA) return;
        }

        e.setCancelled(true);

        // Clamped to zero for a max durability of 1, so the damage value is never negative.
        int targetDamage = Math.max(0, max - 1);
        setItemDamageSafe(it, targetDamage);

        playRepairWarn(p);
    }
}
