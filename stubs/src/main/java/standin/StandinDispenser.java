// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Dispenser;

public class StandinDispenser extends StandinContainer implements Dispenser {
    public StandinDispenser() {
        super(Material.DISPENSER);
    }
}
