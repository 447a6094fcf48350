// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private final HumanEntity player;

    public InventoryCloseEvent(HumanEntity player, InventoryView view) {
        super(view);
        this.player = player;
    }

    public HumanEntity getPlayer() {
        return player;
    }
}
