// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int experience);

    /** How many orbs of this value the entity stands for. */
    int getCount();

    void setCount(int count);

    SpawnReason getSpawnReason();

    enum SpawnReason {
        VILLAGER_TRADE, CUSTOM, UNKNOWN
    }
}
