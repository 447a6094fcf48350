// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandinItemMeta;

/**
 * Type, amount and an ItemMeta whose kind follows the type (none for air). getItemMeta returns a
 * copy and setItemMeta stores a copy.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = StandinItemMeta.forType(type);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        // Only the type's limit; the real ItemStack returns a max stack size set in the meta
        // first.
        return type.getMaxStackSize();
    }

    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    /**
     * Stores a copy; null resets the meta. False (nothing stored) for air or a meta of another
     * kind than this type's.
     */
    public boolean setItemMeta(ItemMeta meta) {
        ItemMeta fresh = StandinItemMeta.forType(type);
        if (fresh == null || meta != null && meta.getClass() != fresh.getClass()) return false;
        this.meta = meta == null ? fresh : meta.clone();
        return true;
    }

    /** A copy with another type, keeping amount and, when the meta kind stays, the meta. */
    public ItemStack withType(Material type) {
        ItemStack out = new ItemStack(type, amount);
        out.setItemMeta(meta);
        return out;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return getEnchantments().getOrDefault(enchantment, 0);
    }

    /** Same type and equal meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = getItemMeta();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }
}
