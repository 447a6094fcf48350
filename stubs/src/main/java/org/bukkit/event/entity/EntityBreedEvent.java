// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** The entity is the newborn child. */
public class EntityBreedEvent extends EntityEvent {
    /**
     * Not cancellable, unlike the real event.
     */
    private final LivingEntity mother;
    private final LivingEntity father;

    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father) {
        super(child);
        this.mother = mother;
        this.father = father;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public LivingEntity getMother() {
        return mother;
    }

    public LivingEntity getFather() {
        return father;
    }
}
