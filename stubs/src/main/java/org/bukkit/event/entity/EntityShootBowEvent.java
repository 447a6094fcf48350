// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's, carries no projectile, force or consumable item.
 */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private final ItemStack bow;

    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow) {
        super(shooter);
        this.bow = bow;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public ItemStack getBow() {
        return bow;
    }
}
