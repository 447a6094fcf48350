// Stand-in for the Paper server API, not the real one.
package org.bukkit;

import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
}
