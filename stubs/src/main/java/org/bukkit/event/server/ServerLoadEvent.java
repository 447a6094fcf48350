// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** The server has finished loading (or reloading). */
public class ServerLoadEvent extends Event {
}
