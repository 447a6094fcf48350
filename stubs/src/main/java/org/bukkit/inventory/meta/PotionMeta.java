// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    /** Null until a base type is set. */
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);
}
