// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory.view.builder;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;

public interface MerchantInventoryViewBuilder<V extends InventoryView> {
    MerchantInventoryViewBuilder<V> merchant(Merchant merchant);

    MerchantInventoryViewBuilder<V> checkReachable(boolean checkReachable);

    V build(HumanEntity player);
}
