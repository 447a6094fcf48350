// Stand-in for the Paper server API, not the real one.
package org.bukkit.block;

public interface ShulkerBox extends Container {
}
