// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.villager.Reputation;
import java.util.UUID;
import org.bukkit.entity.memory.MemoryKey;

public interface Villager extends AbstractVillager {
    Profession getProfession();

    void setProfession(Profession profession);

    /** 1 (novice) to 5 (master). */
    int getVillagerLevel();

    int getVillagerExperience();

    void setVillagerExperience(int experience);

    /** Raises the level by {@code amount}, at most to 5; true when it rose. */
    boolean increaseLevel(int amount);

    <T> T getMemory(MemoryKey<T> key);

    <T> void setMemory(MemoryKey<T> key, T value);

    /** A copy of the gossip about {@code player}; empty when there is none. */
    Reputation getReputation(UUID player);

    void setReputation(UUID player, Reputation reputation);

    enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER,
        LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }
}
