// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Merchant {
    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);

    MerchantRecipe getRecipe(int i);

    void setRecipe(int i, MerchantRecipe recipe);

    int getRecipeCount();

    boolean isTrading();

    /** The player trading with this merchant now, or null. */
    HumanEntity getTrader();
}
