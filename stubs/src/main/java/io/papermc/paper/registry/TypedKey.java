// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.registry;

import org.bukkit.NamespacedKey;

/** The key of an entry of a registry. */
public record TypedKey<T>(RegistryKey<T> registryKey, NamespacedKey key) {
}
