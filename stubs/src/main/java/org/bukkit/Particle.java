// Stand-in for the Paper server API, not the real one.
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, HEART, SPLASH, TOTEM_OF_UNDYING
}
