// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public SpawnReason getSpawnReason() {
        return reason;
    }

    /**
     * Only two constants here; Bukkit's SpawnReason defines many more.
     */
    public enum SpawnReason {
        NATURAL, EGG
    }
}
