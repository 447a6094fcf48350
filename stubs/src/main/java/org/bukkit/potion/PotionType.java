// Stand-in for the Paper server API, not the real one.
package org.bukkit.potion;

public enum PotionType {
    WATER, AWKWARD
}
