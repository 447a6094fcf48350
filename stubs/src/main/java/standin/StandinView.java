// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots: top slots, then the bottom inventory's slots 9-35, then its hotbar 0-8. The player's
 * own view (CRAFTING) has 46: result and 2x2 grid 0-4, armor 5-8 (helmet to boots, 39 to 36),
 * main 9-35, hotbar 36-44 and the off hand 45 (40).
 */
public class StandinView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final InventoryType type;

    public StandinView(Inventory top, Inventory bottom, HumanEntity player, InventoryType type) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.type = type;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public int countSlots() {
        return type == InventoryType.CRAFTING ? 46 : top.getSize() + 36;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        if (type == InventoryType.CRAFTING && rawSlot < 9) return 44 - rawSlot;
        if (type == InventoryType.CRAFTING && rawSlot == 45) return 40;
        int i = rawSlot - (type == InventoryType.CRAFTING ? 9 : top.getSize());
        return i < 27 ? i + 9 : i - 27;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        return getInventory(rawSlot).getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        getInventory(rawSlot).setItem(convertSlot(rawSlot), item);
    }
}
