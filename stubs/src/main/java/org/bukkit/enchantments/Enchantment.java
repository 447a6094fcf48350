// Stand-in for the Paper server API, not the real one.
package org.bukkit.enchantments;

public enum Enchantment {
    SILK_TOUCH, PROTECTION, UNBREAKING, MENDING, SHARPNESS, EFFICIENCY, FORTUNE
}
