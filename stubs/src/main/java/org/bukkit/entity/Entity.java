// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    /** A copy of the position. */
    Location getLocation();

    /** Copies the position into {@code into} and returns it. */
    Location getLocation(Location into);

    /** True while the entity is in its world and not removed. */
    boolean isValid();

    void remove();

    EntityScheduler getScheduler();

    void setVelocity(Vector velocity);

    int getFireTicks();

    void setFireTicks(int ticks);

    int getTicksLived();
}
