// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.registry;

import io.papermc.paper.registry.keys.tags.DamageTypeTagKeys;
import io.papermc.paper.registry.tag.Tag;
import io.papermc.paper.registry.tag.TagKey;
import java.util.EnumSet;
import java.util.stream.Collectors;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.damage.DamageType;

/** The server's data-driven registries; the stand-in holds only damage types and their fire tag. */
public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private static final Tag<DamageType> IS_FIRE = new Tag<>(DamageTypeTagKeys.IS_FIRE,
            EnumSet.of(DamageType.IN_FIRE, DamageType.ON_FIRE, DamageType.LAVA, DamageType.HOT_FLOOR,
                    DamageType.CAMPFIRE, DamageType.FIREBALL, DamageType.UNATTRIBUTED_FIREBALL).stream()
                    .map(t -> RegistryKey.DAMAGE_TYPE.typedKey(t.getKey()))
                    .collect(Collectors.toUnmodifiableSet()));

    private static final Registry<DamageType> DAMAGE_TYPES = new Registry<>() {
        @Override
        public DamageType get(NamespacedKey key) {
            for (DamageType type : DamageType.values()) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public Tag<DamageType> getTag(TagKey<DamageType> key) {
            // Unknown tags give null in this stub; Paper's getTag throws instead.
            return IS_FIRE.tagKey().equals(key) ? IS_FIRE : null;
        }
    };

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        // Only the damage-type registry exists here; Paper returns a registry for every registry
        // key.
        if (key != RegistryKey.DAMAGE_TYPE) {
            throw new IllegalArgumentException("The stand-in holds no such registry");
        }
        return (Registry<T>) DAMAGE_TYPES;
    }
}
