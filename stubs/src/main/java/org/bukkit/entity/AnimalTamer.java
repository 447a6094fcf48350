// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    UUID getUniqueId();
}
