// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;

/** A tameable animal: a wolf, or a cat when made with {@code EntityType.CAT}. */
public class StandinWolf extends StandinAnimal implements Tameable {
    private boolean tamed;
    private AnimalTamer owner;

    public StandinWolf(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public boolean isTamed() {
        return tamed;
    }

    @Override
    public void setTamed(boolean tamed) {
        this.tamed = tamed;
    }

    @Override
    public AnimalTamer getOwner() {
        return owner;
    }

    @Override
    public void setOwner(AnimalTamer owner) {
        // Unlike Bukkit, owner and tamed flag stay independent.
        this.owner = owner;
    }
}
