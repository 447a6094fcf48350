// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    /** An unmodifiable list of copies of the contents. */
    List<ItemStack> getItems();

    /** Stores copies of the stacks; null clears the bundle. */
    void setItems(List<ItemStack> items);

    void addItem(ItemStack item);
}
