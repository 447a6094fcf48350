// Stand-in for the Paper server API, not the real one.
package org.bukkit;

import java.util.EnumSet;
import java.util.function.Predicate;

/** Material tags as name rules and small lists. */
public interface Tag<T extends Keyed> {
    Tag<Material> SAPLINGS = of(m -> m.name().endsWith("_SAPLING") && m != Material.BAMBOO_SAPLING);
    Tag<Material> LEAVES = of(m -> m.name().endsWith("_LEAVES"));
    /**
     * Only names ending in _LOG count here, while Paper's logs tag also holds wood blocks and
     * nether stems.
     */
    Tag<Material> LOGS = of(m -> m.name().endsWith("_LOG"));
    Tag<Material> REPLACEABLE_BY_TREES = of(m -> LEAVES.isTagged(m) || EnumSet.of(Material.SHORT_GRASS,
            Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN, Material.DEAD_BUSH, Material.VINE,
            Material.GLOW_LICHEN, Material.WATER, Material.SEAGRASS, Material.TALL_SEAGRASS,
            Material.PITCHER_PLANT).contains(m));
    Tag<Material> SHULKER_BOXES = of(m -> m.name().endsWith("SHULKER_BOX"));
    Tag<Material> ITEMS_SHULKER_BOXES = SHULKER_BOXES;

    boolean isTagged(T item);

    private static Tag<Material> of(Predicate<Material> rule) {
        return item -> item != null && rule.test(item);
    }
}
