// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

public interface Chicken extends Animals {
}
