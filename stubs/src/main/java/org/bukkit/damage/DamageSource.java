// Stand-in for the Paper server API, not the real one.
package org.bukkit.damage;

public interface DamageSource {
    DamageType getDamageType();

    static Builder builder(DamageType type) {
        return () -> () -> type;
    }

    interface Builder {
        DamageSource build();
    }
}
