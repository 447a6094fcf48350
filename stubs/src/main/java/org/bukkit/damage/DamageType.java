// Stand-in for the Paper server API, not the real one.
package org.bukkit.damage;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum DamageType implements Keyed {
    GENERIC, PLAYER_ATTACK, MOB_ATTACK, FALL, OUT_OF_WORLD,
    IN_FIRE, ON_FIRE, LAVA, HOT_FLOOR, CAMPFIRE, FIREBALL, UNATTRIBUTED_FIREBALL;

    /** minecraft:&lt;lower-case name&gt;, e.g. minecraft:in_fire. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
