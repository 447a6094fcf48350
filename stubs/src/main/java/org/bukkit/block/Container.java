// Stand-in for the Paper server API, not the real one.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
    /** The placed block's live inventory (this state's own when not placed). */
    @Override
    Inventory getInventory();

    /** This snapshot's inventory, written to the block by update. */
    Inventory getSnapshotInventory();
}
