// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.inventory.MerchantRecipe;

/** A villager gains a trade; handlers may replace it. */
public class VillagerAcquireTradeEvent extends EntityEvent {
    /**
     * Not cancellable, unlike the real event.
     */
    private MerchantRecipe recipe;

    public VillagerAcquireTradeEvent(AbstractVillager villager, MerchantRecipe recipe) {
        super(villager);
        this.recipe = recipe;
    }

    @Override
    public AbstractVillager getEntity() {
        return (AbstractVillager) super.getEntity();
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

    public void setRecipe(MerchantRecipe recipe) {
        this.recipe = recipe;
    }
}
