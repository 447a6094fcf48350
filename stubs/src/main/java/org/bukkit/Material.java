// Stand-in for the Paper server API, not the real one.
package org.bukkit;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import standin.StandinBlockData;

/** The materials GGQOL names and the tests use; facts come from the tables and name rules below. */
public enum Material implements Keyed {
    AIR, STONE, DIRT, COARSE_DIRT, ROOTED_DIRT, PODZOL, MYCELIUM, MOSS_BLOCK, GRASS_BLOCK, MUD, FARMLAND,
    SAND, RED_SAND, SOUL_SAND, BEDROCK, BUDDING_AMETHYST, BARRIER, LIGHT, WATER, LAVA, BUBBLE_COLUMN,
    END_PORTAL, END_PORTAL_FRAME, NETHER_PORTAL,
    // plants and crops
    WHEAT, WHEAT_SEEDS, CARROTS, CARROT, POTATOES, POTATO, BEETROOTS, BEETROOT, BEETROOT_SEEDS, NETHER_WART,
    SUGAR_CANE, CACTUS, CACTUS_FLOWER, BAMBOO, BAMBOO_SAPLING, MELON, MELON_SLICE, MELON_SEEDS, MELON_STEM,
    ATTACHED_MELON_STEM, PUMPKIN, PUMPKIN_SEEDS, PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM, PITCHER_CROP, PITCHER_PLANT,
    PITCHER_POD, TORCHFLOWER, TORCHFLOWER_CROP, TORCHFLOWER_SEEDS, SWEET_BERRY_BUSH, SWEET_BERRIES, COCOA,
    COCOA_BEANS, CAVE_VINES, CAVE_VINES_PLANT, GLOW_BERRIES, KELP, KELP_PLANT, DRIED_KELP_BLOCK, SEAGRASS,
    TALL_SEAGRASS, SEA_PICKLE, VINE, GLOW_LICHEN, PALE_HANGING_MOSS, SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN,
    DEAD_BUSH, TWISTING_VINES, WEEPING_VINES, CHORUS_FLOWER,
    // trees
    OAK_SAPLING, SPRUCE_SAPLING, BIRCH_SAPLING, JUNGLE_SAPLING, ACACIA_SAPLING, DARK_OAK_SAPLING, CHERRY_SAPLING,
    PALE_OAK_SAPLING, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, CHERRY_LOG, PALE_OAK_LOG,
    OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES, CHERRY_LEAVES,
    PALE_OAK_LEAVES, OAK_PLANKS, OAK_SLAB,
    // concrete
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE,
    PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE, PURPLE_CONCRETE, BLUE_CONCRETE, BROWN_CONCRETE,
    GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE, WHITE_CONCRETE_POWDER, ORANGE_CONCRETE_POWDER,
    MAGENTA_CONCRETE_POWDER, LIGHT_BLUE_CONCRETE_POWDER, YELLOW_CONCRETE_POWDER, LIME_CONCRETE_POWDER,
    PINK_CONCRETE_POWDER, GRAY_CONCRETE_POWDER, LIGHT_GRAY_CONCRETE_POWDER, CYAN_CONCRETE_POWDER,
    PURPLE_CONCRETE_POWDER, BLUE_CONCRETE_POWDER, BROWN_CONCRETE_POWDER, GREEN_CONCRETE_POWDER, RED_CONCRETE_POWDER,
    BLACK_CONCRETE_POWDER,
    // shulker boxes and bundles
    SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX,
    YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX,
    CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX,
    BLACK_SHULKER_BOX, BUNDLE, WHITE_BUNDLE, ORANGE_BUNDLE, MAGENTA_BUNDLE, LIGHT_BLUE_BUNDLE, YELLOW_BUNDLE,
    LIME_BUNDLE, PINK_BUNDLE, GRAY_BUNDLE, LIGHT_GRAY_BUNDLE, CYAN_BUNDLE, PURPLE_BUNDLE, BLUE_BUNDLE, BROWN_BUNDLE,
    GREEN_BUNDLE, RED_BUNDLE, BLACK_BUNDLE,
    // functional blocks
    CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, FURNACE, SMOKER, BLAST_FURNACE, DISPENSER, DROPPER, HOPPER,
    CRAFTING_TABLE, CARTOGRAPHY_TABLE, FLETCHING_TABLE, SMITHING_TABLE, LOOM, GRINDSTONE, STONECUTTER,
    ENCHANTING_TABLE, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, BREWING_STAND, BEACON, LECTERN, COMPOSTER, CAULDRON,
    WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON, CHISELED_BOOKSHELF, DECORATED_POT, FLOWER_POT, JUKEBOX,
    NOTE_BLOCK, CAMPFIRE, SOUL_CAMPFIRE, LEVER, REPEATER, COMPARATOR, DAYLIGHT_DETECTOR, JIGSAW, STRUCTURE_BLOCK,
    SPAWNER, TRIAL_SPAWNER, COAL_BLOCK, SLIME_BLOCK,
    // items
    COAL, CHARCOAL, STICK, BLAZE_ROD, BUCKET, WATER_BUCKET, LAVA_BUCKET, MILK_BUCKET, RAW_IRON, IRON_INGOT,
    EMERALD, BREAD, PAPER, BOOK, BONE, BONE_MEAL, BEEF, EGG, ENDER_PEARL, GOLDEN_APPLE, POTION, GLASS_BOTTLE,
    HONEY_BOTTLE, SUGAR, TOTEM_OF_UNDYING, ELYTRA, BOW, ARROW, COOKED_BEEF,
    WOODEN_PICKAXE, WOODEN_SWORD, WOODEN_AXE, WOODEN_SHOVEL, WOODEN_HOE,
    STONE_PICKAXE, STONE_SWORD, STONE_AXE, STONE_SHOVEL, STONE_HOE,
    IRON_PICKAXE, IRON_SWORD, IRON_AXE, IRON_SHOVEL, IRON_HOE,
    GOLDEN_PICKAXE, GOLDEN_SWORD, GOLDEN_AXE, GOLDEN_SHOVEL, GOLDEN_HOE,
    DIAMOND_PICKAXE, DIAMOND_SWORD, DIAMOND_AXE, DIAMOND_SHOVEL, DIAMOND_HOE,
    NETHERITE_PICKAXE, NETHERITE_SWORD, NETHERITE_AXE, NETHERITE_SHOVEL, NETHERITE_HOE,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS,
    PIG_SPAWN_EGG, COW_SPAWN_EGG, SHEEP_SPAWN_EGG, CHICKEN_SPAWN_EGG, WOLF_SPAWN_EGG, ZOMBIE_SPAWN_EGG,
    SKELETON_SPAWN_EGG, SPIDER_SPAWN_EGG, VILLAGER_SPAWN_EGG, ZOMBIE_VILLAGER_SPAWN_EGG;

    private static final List<String> TOOLS = List.of("PICKAXE", "SWORD", "AXE", "SHOVEL", "HOE");
    private static final List<String> ARMOR = List.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");
    private static final Set<Material> BLOCK_ONLY = EnumSet.of(WATER, LAVA, BUBBLE_COLUMN, END_PORTAL, NETHER_PORTAL,
            CARROTS, POTATOES, BEETROOTS, MELON_STEM, ATTACHED_MELON_STEM, PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM,
            PITCHER_CROP, TORCHFLOWER_CROP, SWEET_BERRY_BUSH, COCOA, CAVE_VINES, CAVE_VINES_PLANT, KELP_PLANT,
            BAMBOO_SAPLING, TALL_SEAGRASS, WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON);
    private static final Set<Material> ITEM_ONLY = EnumSet.of(CARROT, POTATO, BEETROOT, MELON_SLICE, PITCHER_POD,
            SWEET_BERRIES, COCOA_BEANS, GLOW_BERRIES, COAL, CHARCOAL, STICK, BLAZE_ROD, BUCKET, RAW_IRON, IRON_INGOT,
            EMERALD, BREAD, PAPER, BOOK, BONE, BONE_MEAL, BEEF, EGG, ENDER_PEARL, GOLDEN_APPLE, POTION, GLASS_BOTTLE,
            HONEY_BOTTLE, SUGAR, TOTEM_OF_UNDYING, ELYTRA, BOW, ARROW, COOKED_BEEF);
    private static final Set<Material> FUEL = EnumSet.of(COAL, CHARCOAL, COAL_BLOCK, BLAZE_ROD, DRIED_KELP_BLOCK,
            LAVA_BUCKET, STICK, BAMBOO, BOW, CHEST, TRAPPED_CHEST, BARREL, CRAFTING_TABLE, CARTOGRAPHY_TABLE,
            FLETCHING_TABLE, SMITHING_TABLE, LOOM, LECTERN, COMPOSTER, JUKEBOX, NOTE_BLOCK, CHISELED_BOOKSHELF,
            DAYLIGHT_DETECTOR, OAK_SLAB, DEAD_BUSH);
    private static final Set<Material> UNSTACKABLE = EnumSet.of(BOW, ELYTRA, TOTEM_OF_UNDYING, POTION);
    private static final Set<Material> STACK_16 = EnumSet.of(BUCKET, EGG, ENDER_PEARL, HONEY_BOTTLE);
    private static final Set<Material> BISECTED = EnumSet.of(PITCHER_PLANT, TALL_SEAGRASS, TALL_GRASS, LARGE_FERN);
    private static final Set<Material> DIRECTIONAL = EnumSet.of(ATTACHED_MELON_STEM, ATTACHED_PUMPKIN_STEM,
            DISPENSER, DROPPER, FURNACE, SMOKER, BLAST_FURNACE, BARREL, HOPPER, LECTERN, ANVIL, CHIPPED_ANVIL,
            DAMAGED_ANVIL, END_PORTAL_FRAME);
    private static final Set<Material> WATERLOGGABLE = EnumSet.of(LIGHT, GLOW_LICHEN, OAK_SLAB, CHEST,
            TRAPPED_CHEST, ENDER_CHEST, DECORATED_POT, CAMPFIRE, SOUL_CAMPFIRE);

    private String part(int index) {
        String[] parts = name().split("_", 2);
        return index < parts.length ? parts[index] : "";
    }

    private boolean isTool() {
        return TOOLS.contains(part(1));
    }

    private boolean isArmor() {
        return ARMOR.contains(part(1));
    }

    public static Material matchMaterial(String name) {
        // Hyphens become underscores here, where Bukkit strips non-word characters, and null input
        // throws NullPointerException instead of Bukkit's IllegalArgumentException.
        String n = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ -]", "_");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != AIR && !BLOCK_ONLY.contains(this);
    }

    public boolean isBlock() {
        String n = name();
        return !ITEM_ONLY.contains(this) && !isTool() && !isArmor() && !n.endsWith("BUNDLE")
                && !n.endsWith("_SEEDS") && !n.endsWith("_SPAWN_EGG") && !n.endsWith("_BUCKET");
    }

    public boolean isFuel() {
        String n = name();
        return FUEL.contains(this) || n.startsWith("WOODEN_") || n.endsWith("_LOG") || n.endsWith("_PLANKS")
                || (n.endsWith("_SAPLING") && this != BAMBOO_SAPLING);
    }

    /**
     * AIR gets 64 here, though Bukkit gives AIR a stack size of 0.
     */
    public int getMaxStackSize() {
        String n = name();
        if (UNSTACKABLE.contains(this) || isTool() || isArmor() || n.endsWith("SHULKER_BOX") || n.endsWith("BUNDLE")
                || n.endsWith("_BUCKET")) {
            return 1;
        }
        return STACK_16.contains(this) ? 16 : 64;
    }

    public short getMaxDurability() {
        if (this == BOW) {
            return 384;
        }
        if (this == ELYTRA) {
            return 432;
        }
        String tier = part(0);
        if (isArmor()) {
            int perPiece = new int[] {11, 16, 15, 13}[ARMOR.indexOf(part(1))];
            return (short) (perPiece * switch (tier) {
                case "LEATHER" -> 5;
                case "GOLDEN" -> 7;
                case "DIAMOND" -> 33;
                case "NETHERITE" -> 37;
                default -> 15;
            });
        }
        if (isTool()) {
            return switch (tier) {
                case "WOODEN" -> 59;
                case "STONE" -> 131;
                case "IRON" -> 250;
                case "GOLDEN" -> 32;
                case "DIAMOND" -> 1561;
                default -> 2031;
            };
        }
        return 0;
    }

    /** BUCKET for filled buckets, GLASS_BOTTLE for honey, else null. */
    public Material getCraftingRemainingItem() {
        if (this == LAVA_BUCKET || this == WATER_BUCKET || this == MILK_BUCKET) {
            return BUCKET;
        }
        return this == HONEY_BOTTLE ? GLASS_BOTTLE : null;
    }

    /** The crop's highest age, 0 for blocks without an age. */
    private int maximumAge() {
        return switch (this) {
            case WHEAT, CARROTS, POTATOES, MELON_STEM, PUMPKIN_STEM -> 7;
            case BEETROOTS, NETHER_WART, SWEET_BERRY_BUSH -> 3;
            case SUGAR_CANE, CACTUS -> 15;
            case KELP, CAVE_VINES, TWISTING_VINES, WEEPING_VINES -> 25;
            case CHORUS_FLOWER -> 5;
            case PITCHER_CROP -> 4;
            case COCOA -> 2;
            case TORCHFLOWER_CROP -> 1;
            default -> 0;
        };
    }

    /** The kind of block data this block has in the game, with its default values. */
    public BlockData createBlockData() {
        if (!isBlock()) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        if (this == BAMBOO) {
            return new StandinBlockData.BambooData(this);
        }
        if (maximumAge() > 0) {
            return new StandinBlockData.Age(this, maximumAge());
        }
        if (this == SEA_PICKLE) {
            return new StandinBlockData.Pickles(this);
        }
        if (this == WATER || this == LAVA) {
            return new StandinBlockData.Level(this);
        }
        if (BISECTED.contains(this)) {
            return new StandinBlockData.Halves(this);
        }
        if (DIRECTIONAL.contains(this)) {
            // Furnaces, smokers and blast furnaces get facing only; in Bukkit they also carry a
            // lit flag.
            return new StandinBlockData.Facing(this);
        }
        // Chests get only the waterlogged flag here, while Bukkit's Chest data also has facing and
        // type.
        if (WATERLOGGABLE.contains(this)) {
            return new StandinBlockData.Wet(this, false);
        }
        return new StandinBlockData(this);
    }

    /** The chestplates' armor, toughness and knockback resistance; empty for other items and slots. */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> out = ImmutableMultimap.builder();
        // Bukkit also returns armor for helmets, leggings and boots and attack modifiers for
        // tools; those come back empty here.
        if (slot != EquipmentSlot.CHEST || !part(1).equals("CHESTPLATE")) {
            return out.build();
        }
        String tier = part(0);
        int armor = switch (tier) {
            case "LEATHER" -> 3;
            case "IRON" -> 6;
            case "DIAMOND", "NETHERITE" -> 8;
            default -> 5;
        };
        add(out, Attribute.ARMOR, "armor", armor);
        if (tier.equals("DIAMOND") || tier.equals("NETHERITE")) {
            add(out, Attribute.ARMOR_TOUGHNESS, "armor_toughness", tier.equals("DIAMOND") ? 2 : 3);
        }
        if (tier.equals("NETHERITE")) {
            add(out, Attribute.KNOCKBACK_RESISTANCE, "knockback_resistance", 0.1);
        }
        return out.build();
    }

    private static void add(ImmutableMultimap.Builder<Attribute, AttributeModifier> out, Attribute attribute,
            String name, double amount) {
        out.put(attribute, new AttributeModifier(NamespacedKey.minecraft(name + ".chestplate"), amount,
                AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST));
    }
}
