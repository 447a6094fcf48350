// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;

/** A player selects trade {@link #getIndex()} in a merchant view. */
public class TradeSelectEvent extends InventoryEvent implements Cancellable {
    private final HumanEntity whoClicked;
    private final int index;

    public TradeSelectEvent(HumanEntity whoClicked, InventoryView view, int index) {
        super(view);
        this.whoClicked = whoClicked;
        this.index = index;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    @Override
    public MerchantInventory getInventory() {
        return (MerchantInventory) super.getInventory();
    }

    public Merchant getMerchant() {
        return getInventory().getMerchant();
    }

    public int getIndex() {
        return index;
    }
}
