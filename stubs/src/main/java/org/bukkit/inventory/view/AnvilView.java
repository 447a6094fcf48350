// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    @Override
    AnvilInventory getTopInventory();

    String getRenameText();

    int getRepairCost();

    void setRepairCost(int cost);

    int getMaximumRepairCost();

    void setMaximumRepairCost(int cost);

    int getRepairItemCountCost();

    void setRepairItemCountCost(int count);
}
