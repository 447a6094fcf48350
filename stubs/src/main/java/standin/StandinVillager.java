// Stand-in for the Paper server API, not the real one.
package standin;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.inventory.MerchantRecipe;

/** A villager: trades, profession, level 1-5, experience, brain memories and gossip. */
public class StandinVillager extends StandinAgeable implements Villager {
    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private final Map<MemoryKey<?>, Object> memories = new HashMap<>();
    private final Map<UUID, Reputation> reputations = new HashMap<>();
    private Profession profession = Profession.NONE;
    private int level = 1;
    private int experience;

    public StandinVillager(Location location) {
        super(EntityType.VILLAGER, location);
    }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes.clear();
        this.recipes.addAll(recipes);
    }

    @Override
    public int getRecipeCount() {
        return recipes.size();
    }

    @Override
    public MerchantRecipe getRecipe(int index) {
        return recipes.get(index);
    }

    @Override
    public void setRecipe(int index, MerchantRecipe recipe) {
        recipes.set(index, recipe);
    }

    @Override
    public Profession getProfession() {
        return profession;
    }

    @Override
    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    @Override
    public int getVillagerLevel() {
        return level;
    }

    @Override
    public int getVillagerExperience() {
        return experience;
    }

    @Override
    public void setVillagerExperience(int experience) {
        // There is no check for negative experience, which Paper rejects.
        this.experience = experience;
    }

    @Override
    public boolean increaseLevel(int amount) {
        int old = level;
        // Negative amounts count as 0, the level stops at 5 and no new trades are added; for
        // example, level 4 plus 3 gives 5 and true. Paper throws IllegalArgumentException for a
        // non-positive amount or a result above 5.
        level = Math.min(5, level + Math.max(0, amount));
        return level > old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getMemory(MemoryKey<T> key) {
        return (T) memories.get(key);
    }

    @Override
    public <T> void setMemory(MemoryKey<T> key, T value) {
        memories.put(key, value);
    }

    @Override
    public Reputation getReputation(UUID player) {
        return copy(reputations.get(player));
    }

    @Override
    public void setReputation(UUID player, Reputation reputation) {
        reputations.put(player, copy(reputation));
    }

    private static Reputation copy(Reputation from) {
        Reputation to = new Reputation();
        if (from != null) {
            for (ReputationType type : ReputationType.values()) {
                to.setReputation(type, from.getReputation(type));
            }
        }
        return to;
    }
}
