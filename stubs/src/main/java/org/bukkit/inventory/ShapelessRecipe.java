// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> choices = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        choices.add(choice);
        return this;
    }

    public ShapelessRecipe addIngredient(Material material) {
        return addIngredient(new RecipeChoice.MaterialChoice(material));
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(choices);
    }
}
