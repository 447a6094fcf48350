// Stand-in for the Paper server API, not the real one.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** An entity of any type: a random id, a position and the fields GGQOL reads and sets. */
public class StandinEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private final Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    private int ticksLived;
    private boolean removed;
    private EntityScheduler scheduler;
    private PersistentDataContainer data;

    /** Not yet in the world: {@code Host.spawn} adds it. */
    public StandinEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public Location getLocation(Location into) {
        // Only world and coordinates are copied; Paper also copies the entity's yaw and pitch into
        // the given location.
        if (into != null) {
            into.setWorld(location.getWorld());
            into.setX(location.getX());
            into.setY(location.getY());
            into.setZ(location.getZ());
        }
        return into;
    }

    @Override
    public boolean isValid() {
        return !removed && getWorld() instanceof StandinWorld w && w.getEntities().contains(this);
    }

    @Override
    public void remove() {
        removed = true;
        if (getWorld() instanceof StandinWorld w) {
            w.removeEntity(this);
        }
    }

    @Override
    public EntityScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new StandinEntityScheduler(this);
        }
        return scheduler;
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    /** Called by the host once a tick for every entity in a world. */
    public void tickLived() {
        ticksLived++;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        if (data == null) {
            data = new StandinPersistentDataContainer();
        }
        return data;
    }
}
