// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public interface Animals extends Breedable {
    UUID getBreedCause();

    void setBreedCause(UUID cause);

    boolean isLoveMode();

    int getLoveModeTicks();

    void setLoveModeTicks(int ticks);

    boolean isBreedItem(ItemStack stack);

    boolean isBreedItem(Material material);
}
