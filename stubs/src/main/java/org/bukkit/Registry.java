// Stand-in for the Paper server API, not the real one.
package org.bukkit;

import io.papermc.paper.registry.tag.Tag;
import io.papermc.paper.registry.tag.TagKey;
import java.util.Locale;

/** Entries by key. SOUND_EVENT finds the Sound constant named after the key and has no tags. */
public interface Registry<T> {
    Registry<Sound> SOUND_EVENT = new Registry<>() {
        @Override
        public Sound get(NamespacedKey key) {
            try {
                // Ignores the key's namespace, unlike Paper's registry.
                return (Sound) Sound.class.getField(key.getKey().toUpperCase(Locale.ROOT).replace('.', '_')).get(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }

        @Override
        public Tag<Sound> getTag(TagKey<Sound> key) {
            return null;
        }
    };

    T get(NamespacedKey key);

    /** The tag's entries, or null when this registry has no such tag. */
    Tag<T> getTag(TagKey<T> key);
}
