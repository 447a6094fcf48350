// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.EntityType;

public class StandinChicken extends StandinAnimal implements Chicken {
    public StandinChicken(Location location) {
        super(EntityType.CHICKEN, location);
    }
}
