// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();

    void setPickupDelay(int ticks);

    UUID getOwner();

    void setOwner(UUID owner);

    UUID getThrower();

    void setThrower(UUID thrower);
}
