// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

public enum EquipmentSlotGroup {
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR, BODY
}
