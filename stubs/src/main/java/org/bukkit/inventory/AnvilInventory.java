// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

/** Slots 0 and 1 inputs, 2 result. */
public interface AnvilInventory extends Inventory {
}
