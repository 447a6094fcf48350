// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;

public class StandinMerchantInventory extends StandinInventory implements MerchantInventory {
    private final Merchant merchant;
    private int selectedIndex;

    public StandinMerchantInventory(Merchant merchant) {
        super(InventoryType.MERCHANT, 3, merchant instanceof InventoryHolder h ? h : null);
        this.merchant = merchant;
    }

    @Override
    public Merchant getMerchant() {
        return merchant;
    }

    @Override
    public int getSelectedRecipeIndex() {
        return selectedIndex;
    }

    /** The server's part when a player selects a trade; see {@link Host#selectTrade}. */
    public void setSelectedRecipeIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public MerchantRecipe getSelectedRecipe() {
        return selectedIndex >= 0 && selectedIndex < merchant.getRecipeCount() ? merchant.getRecipe(selectedIndex) : null;
    }
}
