// Stand-in for the Paper server API, not the real one.
package org.bukkit.spawner;

import org.bukkit.entity.EntityType;

public interface TrialSpawnerConfiguration {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}
