// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.registry;

import org.bukkit.NamespacedKey;
import org.bukkit.damage.DamageType;

/** Names one of the server's registries. */
public final class RegistryKey<T> {
    public static final RegistryKey<DamageType> DAMAGE_TYPE = new RegistryKey<>();

    private RegistryKey() {
    }

    /** The key of an entry of this registry. */
    public TypedKey<T> typedKey(NamespacedKey key) {
        return new TypedKey<>(this, key);
    }
}
