// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.view.AnvilView;

public class StandinAnvilView extends StandinView implements AnvilView {
    private String renameText;
    private int repairCost;
    private int maximumRepairCost = 40;
    private int repairItemCountCost;

    public StandinAnvilView(AnvilInventory top, Inventory bottom, HumanEntity player) {
        super(top, bottom, player, InventoryType.ANVIL);
    }

    @Override
    public AnvilInventory getTopInventory() {
        return (AnvilInventory) super.getTopInventory();
    }

    @Override
    public String getRenameText() {
        return renameText;
    }

    /** What the player typed into the name field. */
    public void setRenameText(String text) {
        renameText = text;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int cost) {
        repairCost = cost;
    }

    @Override
    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    @Override
    public void setMaximumRepairCost(int cost) {
        maximumRepairCost = cost;
    }

    @Override
    public int getRepairItemCountCost() {
        return repairItemCountCost;
    }

    @Override
    public void setRepairItemCountCost(int count) {
        repairItemCountCost = count;
    }
}
