// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;

public interface RecipeChoice {
    boolean test(ItemStack item);

    /** Matches any stack whose type is one of the choices. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            // Accepts an empty list, unlike the real MaterialChoice, which throws.
            this.choices = List.of(choices);
        }

        public List<Material> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }
    }

    /** Matches any stack similar to one of the choices (amount ignored). */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) {
            this.choices = Arrays.stream(choices).map(ItemStack::clone).toList();
        }

        public List<ItemStack> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack item) {
            return choices.stream().anyMatch(c -> c.isSimilar(item));
        }
    }
}
