// Stand-in for the Paper server API, not the real one.
package com.destroystokyo.paper.entity.villager;

public enum ReputationType {
    MAJOR_NEGATIVE, MINOR_NEGATIVE, MINOR_POSITIVE, MAJOR_POSITIVE, TRADING
}
