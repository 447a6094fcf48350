// Stand-in for the Paper server API, not the real one.
package org.bukkit.potion;

public enum PotionEffectType {
    WEAKNESS, REGENERATION, ABSORPTION, FIRE_RESISTANCE
}
