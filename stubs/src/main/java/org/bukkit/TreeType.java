// Stand-in for the Paper server API, not the real one.
package org.bukkit;

public enum TreeType {
    TREE, REDWOOD, BIRCH, SMALL_JUNGLE, JUNGLE, ACACIA, DARK_OAK, CHERRY, PALE_OAK, MEGA_REDWOOD, MEGA_PINE
}
