// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.EntityEffect;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    /** Fires an EntityDamageEvent and, unless it is cancelled, takes its final damage from health. */
    void damage(double amount, DamageSource source);

    AttributeInstance getAttribute(Attribute attribute);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    /** A copy, so callers may remove effects while iterating it. */
    Collection<PotionEffect> getActivePotionEffects();

    int getNoDamageTicks();

    void setNoDamageTicks(int ticks);

    void setFallDistance(float distance);

    void playEffect(EntityEffect effect);
}
