// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.TypedKey;
import java.util.Set;

/** A named set of registry entries. */
public record Tag<T>(TagKey<T> tagKey, Set<TypedKey<T>> values) {
    public boolean contains(TypedKey<T> key) {
        return values.contains(key);
    }
}
