// Stand-in for the Paper server API, not the real one.
package org.bukkit.event;

/** Handlers run in declaration order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
