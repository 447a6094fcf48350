// Stand-in for the Paper server API, not the real one.
package org.bukkit.event;

/** Base of every event the host fires. */
public abstract class Event {
}
