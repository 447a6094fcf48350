// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private int maxUses;
    private boolean experienceReward;
    private int villagerExperience;
    /**
     * Final here with no setter; Bukkit's MerchantRecipe has setPriceMultiplier.
     */
    private final float priceMultiplier;
    private int demand;
    private int specialPrice;
    /**
     * Final here; Paper's MerchantRecipe also has setIgnoreDiscounts.
     */
    private final boolean ignoreDiscounts;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this(result, 0, maxUses, false, 0, 0.0F, 0, 0, false);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
                          float priceMultiplier, int demand, int specialPrice, boolean ignoreDiscounts) {
        this.result = result.clone();
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
        this.demand = demand;
        this.specialPrice = specialPrice;
        this.ignoreDiscounts = ignoreDiscounts;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    /** A copy: changing it does not change the recipe. */
    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack it : ingredients) copy.add(it.clone());
        return copy;
    }

    public void setIngredients(List<ItemStack> ingredients) {
        this.ingredients.clear();
        for (ItemStack it : ingredients) addIngredient(it);
    }

    /**
     * No limit here; Bukkit's addIngredient throws once two ingredients are already held.
     */
    public void addIngredient(ItemStack item) {
        ingredients.add(item.clone());
    }

    /**
     * The first ingredient with its amount raised by demand (base * demand * price multiplier,
     * rounded down, never below 0) and changed by the special price unless discounts are ignored,
     * kept within 1 and the max stack size. Null without ingredients.
     */
    public ItemStack getAdjustedIngredient1() {
        if (ingredients.isEmpty()) return null;
        ItemStack first = ingredients.get(0).clone();
        int base = first.getAmount();
        int amount = base + Math.max(0, (int) Math.floor(base * demand * priceMultiplier))
                + (ignoreDiscounts ? 0 : specialPrice);
        first.setAmount(Math.max(1, Math.min(amount, first.getMaxStackSize())));
        return first;
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void setMaxUses(int maxUses) {
        this.maxUses = maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public void setExperienceReward(boolean experienceReward) {
        this.experienceReward = experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public void setVillagerExperience(int villagerExperience) {
        this.villagerExperience = villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getDemand() {
        return demand;
    }

    public void setDemand(int demand) {
        this.demand = demand;
    }

    public int getSpecialPrice() {
        return specialPrice;
    }

    public void setSpecialPrice(int specialPrice) {
        this.specialPrice = specialPrice;
    }

    public boolean shouldIgnoreDiscounts() {
        return ignoreDiscounts;
    }
}
