// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** An item of the player's is about to lose {@link #getDamage()} durability. */
public class PlayerItemDamageEvent extends PlayerEvent implements Cancellable {
    private final ItemStack item;
    /**
     * Fixed; the real event has setDamage.
     */
    private final int damage;

    public PlayerItemDamageEvent(Player player, ItemStack item, int damage) {
        super(player);
        this.item = item;
        this.damage = damage;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getDamage() {
        return damage;
    }
}
