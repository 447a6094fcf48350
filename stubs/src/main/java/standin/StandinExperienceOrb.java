// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;

public class StandinExperienceOrb extends StandinEntity implements ExperienceOrb {
    private final SpawnReason spawnReason;
    private int experience;
    private int count;

    public StandinExperienceOrb(Location location, int experience, int count, SpawnReason spawnReason) {
        super(EntityType.EXPERIENCE_ORB, location);
        this.experience = experience;
        this.count = count;
        this.spawnReason = spawnReason;
    }

    @Override
    public int getExperience() {
        return experience;
    }

    @Override
    public void setExperience(int experience) {
        this.experience = experience;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public SpawnReason getSpawnReason() {
        return spawnReason;
    }
}
