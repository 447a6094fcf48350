// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;

public class StandinAnvilInventory extends StandinInventory implements AnvilInventory {
    public StandinAnvilInventory() {
        super(InventoryType.ANVIL, 3, null);
    }
}
