// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** The entity takes damage; there are no armour or effect modifiers, so final damage is the damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private final DamageSource source;
    /**
     * Fixed here; the real event has setDamage.
     */
    private final double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, DamageSource source, double damage) {
        super(entity);
        this.cause = cause;
        this.source = source;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public double getDamage() {
        return damage;
    }

    public double getFinalDamage() {
        return damage;
    }

    public enum DamageCause {
        CUSTOM, ENTITY_ATTACK, FALL, FIRE, FIRE_TICK, LAVA, VOID, KILL
    }
}
