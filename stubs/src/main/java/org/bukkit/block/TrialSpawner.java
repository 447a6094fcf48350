// Stand-in for the Paper server API, not the real one.
package org.bukkit.block;

import org.bukkit.spawner.TrialSpawnerConfiguration;

public interface TrialSpawner extends BlockState {
    boolean isOminous();

    void setOminous(boolean ominous);

    TrialSpawnerConfiguration getNormalConfiguration();

    TrialSpawnerConfiguration getOminousConfiguration();
}
