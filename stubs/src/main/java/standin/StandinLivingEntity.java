// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: health 20 of a max-health attribute of 20, potion effects, damage. */
public class StandinLivingEntity extends StandinEntity implements LivingEntity {
    private final AttributeInstance maxHealth = new StandinAttributeInstance(Attribute.MAX_HEALTH, 20);
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private double health = 20;
    private int noDamageTicks;
    private float fallDistance;

    public StandinLivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // There is no range check, and a health of 0 kills nothing. Bukkit throws
        // IllegalArgumentException for health below 0 or above max health.
        this.health = health;
    }

    @Override
    public void damage(double amount, DamageSource source) {
        EntityDamageEvent event = Host.current().fire(
                new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, source, amount));
        if (!event.isCancelled()) {
            health = Math.max(0, health - event.getFinalDamage());
        }
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health exists here. Any other attribute gives null, even one the real entity
        // type has.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public int getNoDamageTicks() {
        return noDamageTicks;
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public void playEffect(EntityEffect effect) {
    }
}
