// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Material;
import org.bukkit.block.TrialSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.spawner.TrialSpawnerConfiguration;

/** A trial spawner with a normal and an ominous configuration. */
public class StandinTrialSpawner extends StandinBlockState implements TrialSpawner {
    private final Configuration normal = new Configuration();
    private final Configuration ominous = new Configuration();
    private boolean isOminous;

    public StandinTrialSpawner() {
        super(Material.TRIAL_SPAWNER);
    }

    @Override
    void load(StandinBlockState from) {
        super.load(from);
        if (from instanceof StandinTrialSpawner t) {
            isOminous = t.isOminous;
            normal.spawnedType = t.normal.spawnedType;
            ominous.spawnedType = t.ominous.spawnedType;
        }
    }

    @Override
    public boolean isOminous() {
        return isOminous;
    }

    @Override
    public void setOminous(boolean ominous) {
        isOminous = ominous;
    }

    @Override
    public TrialSpawnerConfiguration getNormalConfiguration() {
        return normal;
    }

    @Override
    public TrialSpawnerConfiguration getOminousConfiguration() {
        return ominous;
    }

    private static final class Configuration implements TrialSpawnerConfiguration {
        private EntityType spawnedType;

        @Override
        public EntityType getSpawnedType() {
            return spawnedType;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            spawnedType = type;
        }
    }
}
