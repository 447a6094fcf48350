// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

public enum EntityType {
    CAT, CHICKEN, COW, EXPERIENCE_ORB, ITEM, PIG, PLAYER, SHEEP, SKELETON, SPIDER, VILLAGER, WOLF,
    ZOMBIE, ZOMBIE_VILLAGER
}
