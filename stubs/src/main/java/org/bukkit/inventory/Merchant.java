// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.List;

public interface Merchant {

    void setRecipes(List<MerchantRecipe> recipes);

    MerchantRecipe getRecipe(int i);

    void setRecipe(int i, MerchantRecipe recipe);

    int getRecipeCount();
}
