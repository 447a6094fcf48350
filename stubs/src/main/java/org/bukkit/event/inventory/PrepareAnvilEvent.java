// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/** An anvil computes its result; handlers may replace it. */
public class PrepareAnvilEvent extends Event {
    private final AnvilView view;
    private ItemStack result;

    public PrepareAnvilEvent(AnvilView view, ItemStack result) {
        this.view = view;
        this.result = result;
    }

    public AnvilView getView() {
        return view;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
