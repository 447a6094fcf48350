// Stand-in for the Paper server API, not the real one.
package org.bukkit;

/** The sounds GGQOL names, each with its registry key. */
public enum Sound implements Keyed {
    BLOCK_SAND_PLACE("block.sand.place"),
    ENTITY_GENERIC_EAT("entity.generic.eat"),
    ENTITY_ITEM_BREAK("entity.item.break"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ITEM_BONE_MEAL_USE("item.bone_meal.use"),
    ITEM_TOTEM_USE("item.totem.use");

    private final String key;

    Sound(String key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(key);
    }
}
