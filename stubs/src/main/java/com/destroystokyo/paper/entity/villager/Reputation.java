// Stand-in for the Paper server API, not the real one.
package com.destroystokyo.paper.entity.villager;

import java.util.EnumMap;
import java.util.Map;

/** A villager's gossip about one player: a value per type, 0 when unset. */
public final class Reputation {
    private final Map<ReputationType, Integer> values = new EnumMap<>(ReputationType.class);

    public int getReputation(ReputationType type) {
        return values.getOrDefault(type, 0);
    }

    public void setReputation(ReputationType type, int value) {
        values.put(type, value);
    }
}
