// Stand-in for the Paper server API, not the real one.
package com.destroystokyo.paper.event.player;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A player clicks recipe {@link #getRecipe()} in the recipe book; make-all is a shift-click. */
public class PlayerRecipeBookClickEvent extends PlayerEvent implements Cancellable {
    private final NamespacedKey recipe;
    private final boolean makeAll;

    public PlayerRecipeBookClickEvent(Player player, NamespacedKey recipe, boolean makeAll) {
        super(player);
        this.recipe = recipe;
        this.makeAll = makeAll;
    }

    public NamespacedKey getRecipe() {
        return recipe;
    }

    public boolean isMakeAll() {
        return makeAll;
    }
}
