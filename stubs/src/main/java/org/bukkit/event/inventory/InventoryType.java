// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, DISPENSER, DROPPER, FURNACE, WORKBENCH, CRAFTING, BREWING, PLAYER, MERCHANT, ENDER_CHEST,
    ANVIL, HOPPER, SHULKER_BOX, BARREL, BLAST_FURNACE, SMOKER, CRAFTER
}
