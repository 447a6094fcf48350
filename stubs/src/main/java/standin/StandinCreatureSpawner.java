// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/** A spawner; its spawned type is null while empty. */
public class StandinCreatureSpawner extends StandinBlockState implements CreatureSpawner {
    private EntityType spawnedType;

    public StandinCreatureSpawner() {
        super(Material.SPAWNER);
    }

    @Override
    void load(StandinBlockState from) {
        super.load(from);
        if (from instanceof StandinCreatureSpawner s) {
            spawnedType = s.spawnedType;
        }
    }

    @Override
    public EntityType getSpawnedType() {
        return spawnedType;
    }

    @Override
    public void setSpawnedType(EntityType type) {
        spawnedType = type;
    }
}
