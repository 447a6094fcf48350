// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;

/**
 * An ageable mob: a negative age is a baby. Also holds what its Breedable subclasses expose:
 * it can breed when its age is 0.
 */
public class StandinAgeable extends StandinLivingEntity implements Ageable {
    private int age;
    private boolean ageLock;

    public StandinAgeable(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean isAdult() {
        return age >= 0;
    }

    @Override
    public void setAdult() {
        if (age < 0) {
            age = 0;
        }
    }

    @Override
    public void setBaby() {
        if (age >= 0) {
            age = -24000;
        }
    }

    @Override
    public boolean getAgeLock() {
        return ageLock;
    }

    @Override
    public void setAgeLock(boolean lock) {
        ageLock = lock;
    }

    public boolean canBreed() {
        return age == 0;
    }

    /** True makes the age 0 (a baby grows up); false puts an adult on its 6000-tick cooldown. */
    public void setBreed(boolean breed) {
        if (breed) {
            age = 0;
        } else if (age >= 0) {
            age = 6000;
        }
    }
}
