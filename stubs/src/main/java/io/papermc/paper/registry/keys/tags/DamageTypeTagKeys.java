// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.registry.keys.tags;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.tag.TagKey;
import org.bukkit.NamespacedKey;
import org.bukkit.damage.DamageType;

public final class DamageTypeTagKeys {
    public static final TagKey<DamageType> IS_FIRE = new TagKey<>(RegistryKey.DAMAGE_TYPE, NamespacedKey.minecraft("is_fire"));

    private DamageTypeTagKeys() {
    }
}
