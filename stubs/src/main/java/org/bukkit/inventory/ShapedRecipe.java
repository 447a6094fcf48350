// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * Shape rows use ' ' for an empty cell. Every other character of the shape stays in the choice
 * map, with null until an ingredient is set, as the server's own recipes leave their empty cells.
 */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> choices = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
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

    public ShapedRecipe shape(String... rows) {
        this.rows = rows.clone();
        Map<Character, RecipeChoice> kept = new HashMap<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ') kept.put(c, choices.get(c));
            }
        }
        choices.clear();
        choices.putAll(kept);
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        choices.put(key, choice);
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material material) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(material));
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        return new HashMap<>(choices);
    }
}
