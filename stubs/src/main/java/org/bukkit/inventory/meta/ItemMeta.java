// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory.meta;

import io.papermc.paper.registry.tag.Tag;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    Component displayName();

    void displayName(Component name);

    /** Null when the item has no lore. */
    List<Component> lore();

    /** Null or an empty list removes the lore. */
    void lore(List<? extends Component> lore);

    /** A copy of the enchantments and their levels. */
    Map<Enchantment, Integer> getEnchants();

    /** Stores the level (no level or applicability checks); true when it changed the meta. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    boolean removeEnchant(Enchantment enchantment);

    /** An unmodifiable copy, or null when the attribute has no modifiers. */
    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    /** The damage types the item (dropped) is immune to, or null. */
    Tag<DamageType> getDamageResistantTypes();

    void setDamageResistantTypes(Tag<DamageType> types);

    ItemMeta clone();
}
