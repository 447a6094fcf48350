// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.event.server;

import org.bukkit.event.Event;

/** Data packs, and so recipes, were reloaded. */
public class ServerResourcesReloadedEvent extends Event {
}
