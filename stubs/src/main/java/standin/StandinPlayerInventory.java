// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots: 0-35 storage (0-8 hotbar), 36-39 armor (boots first), 40 off hand. */
public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    /**
     * Nothing here changes heldSlot, so the main hand is always slot 0. Paper follows the player's
     * selected hotbar slot instead.
     */
    private int heldSlot;

    public StandinPlayerInventory(HumanEntity owner) {
        super(InventoryType.PLAYER, 41, owner);
    }

    @Override
    protected int addableSlots() {
        return 36;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, 36);
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        setSlots(0, 36, items);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        setSlots(36, 4, items);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(40));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
