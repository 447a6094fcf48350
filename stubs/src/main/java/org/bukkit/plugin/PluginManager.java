// Stand-in for the Paper server API, not the real one.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);
}
