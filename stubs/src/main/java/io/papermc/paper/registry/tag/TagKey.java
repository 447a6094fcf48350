// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.RegistryKey;
import org.bukkit.NamespacedKey;

/** The key of a tag (a named set of entries) of a registry. */
public record TagKey<T>(RegistryKey<T> registryKey, NamespacedKey key) {
}
