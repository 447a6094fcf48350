// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/** Slots hold null when empty; setters store copies, getters return the stored stacks. */
public interface Inventory {
    int getSize();

    InventoryType getType();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    /** Tops up similar stacks, then fills empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
