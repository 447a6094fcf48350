// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold null when empty; setItem stores a copy, getItem returns the stored stack. */
public class StandinInventory implements Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    public StandinInventory(InventoryType type, int size, InventoryHolder holder) {
        this.type = type;
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void setContents(ItemStack[] items) {
        setSlots(0, slots.length, items);
    }

    /** Sets count slots from the first one; items may be shorter (the rest is emptied), not longer. */
    protected void setSlots(int first, int count, ItemStack[] items) {
        if (items.length > count) throw new IllegalArgumentException("more than " + count + " items");
        for (int i = 0; i < count; i++) setItem(first + i, i < items.length ? items[i] : null);
    }

    /** addItem fills slots 0 to this count - 1. */
    protected int addableSlots() {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null entries are skipped in this stub; Paper throws IllegalArgumentException for a
            // null item.
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            int rest = item.getAmount();
            // Only the item's own limit caps a slot here; Paper also caps it by the inventory's
            // maximum stack size.
            int max = item.getMaxStackSize();
            for (int s = 0; s < addableSlots() && rest > 0; s++) {
                ItemStack in = slots[s];
                if (in == null || !in.isSimilar(item) || in.getAmount() >= max) continue;
                int put = Math.min(rest, max - in.getAmount());
                in.setAmount(in.getAmount() + put);
                rest -= put;
            }
            for (int s = 0; s < addableSlots() && rest > 0; s++) {
                if (slots[s] != null) continue;
                slots[s] = item.clone();
                slots[s].setAmount(Math.min(rest, max));
                rest -= slots[s].getAmount();
            }
            if (rest > 0) {
                ItemStack rem = item.clone();
                rem.setAmount(rest);
                left.put(i, rem);
            }
        }
        return left;
    }
}
