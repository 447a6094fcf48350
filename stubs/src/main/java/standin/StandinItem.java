// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack. */
public class StandinItem extends StandinEntity implements Item {
    private ItemStack stack;
    private int pickupDelay;
    private UUID owner;
    private UUID thrower;

    public StandinItem(Location location, ItemStack stack) {
        super(EntityType.ITEM, location);
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public int getPickupDelay() {
        return pickupDelay;
    }

    @Override
    public void setPickupDelay(int ticks) {
        // Stored as given; Paper caps the delay at 32767.
        pickupDelay = ticks;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    @Override
    public UUID getThrower() {
        return thrower;
    }

    @Override
    public void setThrower(UUID thrower) {
        this.thrower = thrower;
    }
}
