// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/** An animal (cow, pig, sheep...): love mode, breed cause and its breed items. */
public class StandinAnimal extends StandinAgeable implements Animals {
    private UUID breedCause;
    private int loveModeTicks;

    public StandinAnimal(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public UUID getBreedCause() {
        return breedCause;
    }

    @Override
    public void setBreedCause(UUID cause) {
        breedCause = cause;
    }

    @Override
    public boolean isLoveMode() {
        return loveModeTicks > 0;
    }

    @Override
    public int getLoveModeTicks() {
        return loveModeTicks;
    }

    @Override
    public void setLoveModeTicks(int ticks) {
        loveModeTicks = ticks;
    }

    @Override
    public boolean isBreedItem(ItemStack stack) {
        return stack != null && isBreedItem(stack.getType());
    }

    @Override
    public boolean isBreedItem(Material material) {
        String items = switch (getType()) {
            case COW, SHEEP -> " WHEAT ";
            case PIG -> " CARROT POTATO BEETROOT ";
            case CHICKEN -> " WHEAT_SEEDS BEETROOT_SEEDS MELON_SEEDS PUMPKIN_SEEDS TORCHFLOWER_SEEDS PITCHER_POD ";
            case WOLF -> " BEEF COOKED_BEEF PORKCHOP COOKED_PORKCHOP CHICKEN COOKED_CHICKEN MUTTON COOKED_MUTTON"
                    + " RABBIT COOKED_RABBIT ROTTEN_FLESH ";
            case CAT -> " COD SALMON ";
            default -> "";
        };
        return material != null && items.contains(" " + material.name() + " ");
    }
}
