// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;

/** The entity turns into {@link #getTransformedEntities()}. */
public class EntityTransformEvent extends EntityEvent {
    /**
     * Not cancellable, unlike the real event.
     */
    private final List<Entity> transformed;
    private final TransformReason reason;

    public EntityTransformEvent(Entity original, List<Entity> transformed, TransformReason reason) {
        super(original);
        this.transformed = List.copyOf(transformed);
        this.reason = reason;
    }

    public List<Entity> getTransformedEntities() {
        return transformed;
    }

    public TransformReason getTransformReason() {
        return reason;
    }

    public enum TransformReason {
        CURED, INFECTION
    }
}
