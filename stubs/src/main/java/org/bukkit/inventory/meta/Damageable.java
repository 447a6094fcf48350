// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory.meta;

/** The meta of items whose material has a max durability above 0. */
public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
