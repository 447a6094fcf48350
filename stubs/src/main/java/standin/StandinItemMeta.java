// Stand-in for the Paper server API, not the real one.
package standin;

import io.papermc.paper.registry.tag.Tag;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionType;

/**
 * The plain ItemMeta, and (nested) one class per meta kind. Only materials with durability get a
 * Damageable meta, so {@code instanceof Damageable} is true exactly for items that can wear.
 */
public class StandinItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Map<Attribute, List<AttributeModifier>> modifiers = new LinkedHashMap<>();
    private StandinPersistentDataContainer data = new StandinPersistentDataContainer();
    private boolean unbreakable;
    private Tag<DamageType> damageResistant;

    /** A new meta of the kind the material takes, or null for air. */
    public static ItemMeta forType(Material type) {
        if (type.isAir()) return null;
        String name = type.name();
        if (name.endsWith("SHULKER_BOX")) return new BlockStateMetaImpl(type);
        if (name.equals("BUNDLE") || name.endsWith("_BUNDLE")) return new BundleMetaImpl();
        if (name.equals("POTION") || name.equals("SPLASH_POTION") || name.equals("LINGERING_POTION")) {
            return new PotionMetaImpl();
        }
        // Only materials with durability get Damageable here, but in CraftBukkit every item meta
        // implements Damageable, so there instanceof Damageable is true for any item.
        if (type.getMaxDurability() > 0) return new DamageableMeta();
        return new StandinItemMeta();
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        displayName = name;
    }

    @Override
    public List<Component> lore() {
        return lore;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction flag is ignored and any level is stored. Bukkit instead
        // returns false without adding when the flag is false and the level is outside the
        // enchantment's start-to-max range.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    @Override
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        List<AttributeModifier> list = modifiers.get(attribute);
        return list == null ? null : List.copyOf(list);
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        // The modifier is added with no duplicate check, whereas Bukkit throws
        // IllegalArgumentException when that modifier is already applied.
        return modifiers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(modifier);
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        List<AttributeModifier> list = modifiers.get(attribute);
        if (list == null || !list.remove(modifier)) return false;
        if (list.isEmpty()) modifiers.remove(attribute);
        return true;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public Tag<DamageType> getDamageResistantTypes() {
        return damageResistant;
    }

    @Override
    public void setDamageResistantTypes(Tag<DamageType> types) {
        damageResistant = types;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Kind fields never leave a meta uncopied, so the copy shares them; the rest is copied. */
    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.modifiers = new LinkedHashMap<>();
            modifiers.forEach((a, list) -> copy.modifiers.put(a, new ArrayList<>(list)));
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the kind adds to the meta, compared by equals. */
    Object kindState() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && m.getClass() == getClass()
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && modifiers.equals(m.modifiers) && data.equals(m.data)
                && unbreakable == m.unbreakable && Objects.equals(damageResistant, m.damageResistant)
                && Objects.equals(kindState(), m.kindState());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, modifiers, data, unbreakable, kindState());
    }

    static final class DamageableMeta extends StandinItemMeta implements Damageable {
        private int damage;

        @Override
        public int getDamage() {
            return damage;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }

        @Override
        Object kindState() {
            return damage;
        }
    }

    static final class BlockStateMetaImpl extends StandinItemMeta implements BlockStateMeta {
        private final Material type;
        private ShulkerBox state;

        BlockStateMetaImpl(Material type) {
            this.type = type;
        }

        @Override
        public BlockState getBlockState() {
            return copy(state);
        }

        @Override
        public void setBlockState(BlockState state) {
            if (!(state instanceof ShulkerBox box)) throw new IllegalArgumentException("not a shulker box: " + state);
            this.state = copy(box);
        }

        private ShulkerBox copy(ShulkerBox from) {
            ShulkerBox box = new StandinShulkerBox(type);
            if (from != null) box.getInventory().setContents(from.getInventory().getContents());
            return box;
        }

        @Override
        Object kindState() {
            return Arrays.asList(copy(state).getInventory().getContents());
        }
    }

    static final class BundleMetaImpl extends StandinItemMeta implements BundleMeta {
        private List<ItemStack> items = List.of();

        @Override
        public List<ItemStack> getItems() {
            return items.stream().map(ItemStack::clone).toList();
        }

        @Override
        public void setItems(List<ItemStack> items) {
            this.items = items == null ? List.of() : items.stream()
                    .filter(it -> it != null && !it.getType().isAir()).map(ItemStack::clone).toList();
        }

        @Override
        public void addItem(ItemStack item) {
            List<ItemStack> more = new ArrayList<>(items);
            more.add(item);
            setItems(more);
        }

        @Override
        Object kindState() {
            return items;
        }
    }

    static final class PotionMetaImpl extends StandinItemMeta implements PotionMeta {
        private PotionType base;

        @Override
        public PotionType getBasePotionType() {
            return base;
        }

        @Override
        public void setBasePotionType(PotionType type) {
            base = type;
        }

        @Override
        Object kindState() {
            return base;
        }
    }
}
