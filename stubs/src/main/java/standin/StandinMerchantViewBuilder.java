// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.view.builder.MerchantInventoryViewBuilder;

/** Builds a MERCHANT view: a new StandinMerchantInventory over the player's inventory. */
public class StandinMerchantViewBuilder implements MerchantInventoryViewBuilder<InventoryView> {
    private Merchant merchant;

    @Override
    public MerchantInventoryViewBuilder<InventoryView> merchant(Merchant merchant) {
        this.merchant = merchant;
        return this;
    }

    /** The stand-in has no reach check, so this changes nothing. */
    @Override
    public MerchantInventoryViewBuilder<InventoryView> checkReachable(boolean checkReachable) {
        return this;
    }

    @Override
    public InventoryView build(HumanEntity player) {
        return new StandinView(new StandinMerchantInventory(merchant), player.getInventory(), player, InventoryType.MERCHANT);
    }
}
