// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {
    String getName();

    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    /** The open view, or the player's own crafting view when nothing is open. */
    InventoryView getOpenInventory();

    void openInventory(InventoryView view);
}
