package main;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import java.io.File;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import java.util.Collection;
import java.util.Locale;
import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Tameable;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.util.Vector;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.util.concurrent.ThreadLocalRandom;
import java.util.Map;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Furnace;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.potion.PotionEffectType;
import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import java.util.Arrays;
import org.bukkit.inventory.InventoryView;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.builder.MerchantInventoryViewBuilder;
import com.google.common.collect.Multimap;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.keys.tags.DamageTypeTagKeys;
import java.util.HashMap;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.EntityEffect;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.potion.PotionEffect;
import com.github.retrooper.packetevents.PacketEvents;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.TrialSpawner;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.spawner.TrialSpawnerConfiguration;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.block.data.Levelled;
import org.bukkit.event.block.BlockFadeEvent;

public class GGQOL extends JavaPlugin implements Listener {

    /**
     * Keys are packed block positions. A concurrent set lets threads add and remove keys without a
     * lock.
     */
    private final Set<Long> bonemealPending = ConcurrentHashMap.newKeySet();

    private final Set<Long> smeltLocks = ConcurrentHashMap.newKeySet();

    /**
     * This is volatile, so a change made on one thread is seen by scheduled tasks running on
     * others.
     */
    private volatile boolean acceptingWork;

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private static final Material[] MATERIALS = Material.values();

    private static final int MATERIAL_COUNT = MATERIALS.length;

    private static final EntityType[] ENTITY_TYPES = EntityType.values();

    private static final BlockFace[] BONEMEAL_NEIGHBORS = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.DOWN
    };

    private static final BlockFace[] HORIZONTAL_FACES = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    private static final int BULK_CRAFT_MAX_CRAFTS = 4096;

    private static final int BULK_TRADE_MAX_TRADES = 4096;

    private static final int LEGACY_VILLAGER_TRADE_XP_FALLBACK = 1;

    private static final int REPLANT_MAX_ENTRIES_PER_TICK = 128;

    private static final int MUD_SPREAD_MAX_JOBS_PER_WORLD = 8;

    private static final int MAX_FARMLAND_WATER_RADIUS = 16;

    /**
     * This is built once at class load and indexed by radius. Any radius used as an index must
     * stay within 0..MAX_FARMLAND_WATER_RADIUS.
     */
    private static final int[][] FARMLAND_OFFSETS_BY_RADIUS = buildFarmlandOffsets();

    private static final int SEA_PICKLE_MAX = 4;

    private static final int DURABILITY_WARN_REMAINING = 1;

    /**
     * 1.2 seconds between durability warnings to the same player.
     */
    private static final long DURABILITY_WARN_COOLDOWN_NANOS = 1_200_000_000L;

    private static final String ANVIL_COST_PREFIX = "Cost: ";

    private static final int CURE_MAJOR_POSITIVE = 20;

    private static final int CURE_MINOR_POSITIVE = 25;

    // For each radius, the square's offsets packed as (dx << 16 | dz), sorted nearest first.
    private static int[][] buildFarmlandOffsets() {
        // Index r holds the offsets for radius r, so the array has MAX_FARMLAND_WATER_RADIUS + 1
        // entries, with radius 0 holding only the origin.
        int[][] offsetsByRadius = new int[MAX_FARMLAND_WATER_RADIUS + 1][];
        for (int radius = 0; radius <= MAX_FARMLAND_WATER_RADIUS; radius++) {
            // The capacity is the full square, (2r+1)^2 cells; radius 2 gives 25.
            ArrayList<Integer> packed = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Packs dx into the high 16 bits and dz into the low 16; masking dz keeps a
                    // negative value from sign-extending over dx. Example: dx = -1, dz = 2 packs
                    // to 0xFFFF0002.
                    packed.add((dx << 16) | (dz & 0xFFFF));
                }
            }
            // Sorts by squared distance so a scan can stop at the first match and still get the
            // nearest one. Offsets at equal distance keep the dx-then-dz order they were added in,
            // because List.sort is stable.
            packed.sort((left, right) -> {
                // The (short) casts undo the packing and restore the sign: 0xFFFF0002 gives x = -1
                // and z = 2. This holds only while an offset fits in 16 signed bits, which the
                // radius limit of 16 guarantees.
                int leftX = (short) (left >> 16);
                int leftZ = (short) (int) left;
                int rightX = (short) (right >> 16);
                int rightZ = (short) (int) right;
                return Integer.compare(leftX * leftX + leftZ * leftZ, rightX * rightX + rightZ * rightZ);
            });
            int[] offsets = new int[packed.size()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = packed.get(i);
            }
            offsetsByRadius[radius] = offsets;
        }
        return offsetsByRadius;
    }

    private static final EnumSet<Material> BONEMEAL_OVERRIDE_BLOCKED =
            EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.ENDER_CHEST,
                    Material.CRAFTING_TABLE, Material.CARTOGRAPHY_TABLE, Material.FLETCHING_TABLE,
                    Material.LOOM, Material.SMITHING_TABLE, Material.GRINDSTONE, Material.STONECUTTER,
                    Material.ENCHANTING_TABLE, Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL,
                    Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER, Material.BREWING_STAND,
                    Material.BEACON, Material.LECTERN, Material.COMPOSTER, Material.DISPENSER, Material.DROPPER,
                    Material.HOPPER, Material.CAULDRON, Material.WATER_CAULDRON, Material.LAVA_CAULDRON,
                    Material.POWDER_SNOW_CAULDRON, Material.CHISELED_BOOKSHELF, Material.DECORATED_POT,
                    Material.FLOWER_POT, Material.JUKEBOX, Material.NOTE_BLOCK, Material.CAMPFIRE,
                    Material.SOUL_CAMPFIRE,
                    // At their highest age these stop growing, so vanilla bone meal is left to grow them.
                    Material.KELP, Material.CAVE_VINES, Material.TWISTING_VINES, Material.WEEPING_VINES,
                    Material.CHORUS_FLOWER);

    private static final EnumSet<Material> VILLAGER_JOB_SITES = EnumSet.of(
            Material.BARREL, Material.BLAST_FURNACE, Material.BREWING_STAND, Material.CARTOGRAPHY_TABLE,
            Material.CAULDRON, Material.COMPOSTER, Material.FLETCHING_TABLE, Material.GRINDSTONE,
            Material.LECTERN, Material.LOOM, Material.SMITHING_TABLE, Material.SMOKER, Material.STONECUTTER);

    /**
     * The array is indexed by Material ordinal and sized to cover every material. Saplings not
     * listed below map to null.
     */
    private static final TreeType[] SAPLING_TREE_TYPES = new TreeType[MATERIAL_COUNT];

    static {
        SAPLING_TREE_TYPES[Material.OAK_SAPLING.ordinal()] = TreeType.TREE;
        SAPLING_TREE_TYPES[Material.SPRUCE_SAPLING.ordinal()] = TreeType.REDWOOD;
        SAPLING_TREE_TYPES[Material.BIRCH_SAPLING.ordinal()] = TreeType.BIRCH;
        SAPLING_TREE_TYPES[Material.JUNGLE_SAPLING.ordinal()] = TreeType.SMALL_JUNGLE;
        SAPLING_TREE_TYPES[Material.ACACIA_SAPLING.ordinal()] = TreeType.ACACIA;
        SAPLING_TREE_TYPES[Material.DARK_OAK_SAPLING.ordinal()] = TreeType.DARK_OAK;
        SAPLING_TREE_TYPES[Material.CHERRY_SAPLING.ordinal()] = TreeType.CHERRY;
        SAPLING_TREE_TYPES[Material.PALE_OAK_SAPLING.ordinal()] = TreeType.PALE_OAK;
    }

    /**
     * The array is indexed by powder ordinal. Any material that is not a concrete powder maps to
     * null.
     */
    private static final Material[] POWDER_TO_CONCRETE = new Material[MATERIAL_COUNT];

    static {
        POWDER_TO_CONCRETE[Material.WHITE_CONCRETE_POWDER.ordinal()] = Material.WHITE_CONCRETE;
        POWDER_TO_CONCRETE[Material.ORANGE_CONCRETE_POWDER.ordinal()] = Material.ORANGE_CONCRETE;
        POWDER_TO_CONCRETE[Material.MAGENTA_CONCRETE_POWDER.ordinal()] = Material.MAGENTA_CONCRETE;
        POWDER_TO_CONCRETE[Material.LIGHT_BLUE_CONCRETE_POWDER.ordinal()] = Material.LIGHT_BLUE_CONCRETE;
        POWDER_TO_CONCRETE[Material.YELLOW_CONCRETE_POWDER.ordinal()] = Material.YELLOW_CONCRETE;
        POWDER_TO_CONCRETE[Material.LIME_CONCRETE_POWDER.ordinal()] = Material.LIME_CONCRETE;
        POWDER_TO_CONCRETE[Material.PINK_CONCRETE_POWDER.ordinal()] = Material.PINK_CONCRETE;
        POWDER_TO_CONCRETE[Material.GRAY_CONCRETE_POWDER.ordinal()] = Material.GRAY_CONCRETE;
        POWDER_TO_CONCRETE[Material.LIGHT_GRAY_CONCRETE_POWDER.ordinal()] = Material.LIGHT_GRAY_CONCRETE;
        POWDER_TO_CONCRETE[Material.CYAN_CONCRETE_POWDER.ordinal()] = Material.CYAN_CONCRETE;
        POWDER_TO_CONCRETE[Material.PURPLE_CONCRETE_POWDER.ordinal()] = Material.PURPLE_CONCRETE;
        POWDER_TO_CONCRETE[Material.BLUE_CONCRETE_POWDER.ordinal()] = Material.BLUE_CONCRETE;
        POWDER_TO_CONCRETE[Material.BROWN_CONCRETE_POWDER.ordinal()] = Material.BROWN_CONCRETE;
        POWDER_TO_CONCRETE[Material.GREEN_CONCRETE_POWDER.ordinal()] = Material.GREEN_CONCRETE;
        POWDER_TO_CONCRETE[Material.RED_CONCRETE_POWDER.ordinal()] = Material.RED_CONCRETE;
        POWDER_TO_CONCRETE[Material.BLACK_CONCRETE_POWDER.ordinal()] = Material.BLACK_CONCRETE;
    }

    private static final Material[] SPAWN_EGG_MATERIALS = new Material[ENTITY_TYPES.length];

    private static final boolean[] BUNDLE_MATERIALS = new boolean[MATERIAL_COUNT];

    private static final boolean[] ARMOR_MATERIALS = new boolean[MATERIAL_COUNT];

    private static final boolean[] BONEMEAL_BLOCKED_MATERIALS = new boolean[MATERIAL_COUNT];

    private static final int[] DEFAULT_FUEL_TICKS = new int[MATERIAL_COUNT];

    static {
        for (Material material : MATERIALS) {
            String name = material.name();
            // These flags are matched by name suffix, so new materials whose names fit the pattern
            // are included without editing this code.
            BUNDLE_MATERIALS[material.ordinal()] = name.endsWith("BUNDLE");
            ARMOR_MATERIALS[material.ordinal()] = name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                    || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
            // A material is blocked if it is in the explicit set or its name matches one of the
            // listed suffixes. Both checks are combined into one boolean per ordinal, so a lookup
            // is a single array read.
            BONEMEAL_BLOCKED_MATERIALS[material.ordinal()] =
                    BONEMEAL_OVERRIDE_BLOCKED.contains(material)
                            || name.endsWith("SHULKER_BOX")
                            || name.endsWith("_DOOR") || name.endsWith("_TRAPDOOR")
                            || name.endsWith("_FENCE_GATE") || name.endsWith("_BUTTON")
                            || name.endsWith("_BED") || name.endsWith("_SIGN") || name.endsWith("_HANGING_SIGN")
                            || material == Material.LEVER || material == Material.REPEATER
                            || material == Material.COMPARATOR
                            || material == Material.DAYLIGHT_DETECTOR;
            // isFuel can throw for some materials, and a throw inside a static initializer would
            // make the whole class fail to load. A throw here counts as "not fuel".
            try {
                // Any fuel not overridden below gets a base of 300 ticks.
                DEFAULT_FUEL_TICKS[material.ordinal()] = material.isFuel() ? 300 : 0;
            } catch (RuntimeException e) {
                DEFAULT_FUEL_TICKS[material.ordinal()] = 0;
            }
        }
        // These overrides have to run after the loop, or the loop's 300 or 0 would overwrite them.
        DEFAULT_FUEL_TICKS[Material.LAVA_BUCKET.ordinal()] = 20000;
        DEFAULT_FUEL_TICKS[Material.COAL.ordinal()] = 1600;
        DEFAULT_FUEL_TICKS[Material.CHARCOAL.ordinal()] = 1600;
        DEFAULT_FUEL_TICKS[Material.COAL_BLOCK.ordinal()] = 16000;
        DEFAULT_FUEL_TICKS[Material.BLAZE_ROD.ordinal()] = 2400;
        DEFAULT_FUEL_TICKS[Material.DRIED_KELP_BLOCK.ordinal()] = 4000;
        for (EntityType type : ENTITY_TYPES) {
            // A lookup that throws, or finds no matching spawn egg, leaves null. Callers must
            // treat null as "this entity has no egg".
            try {
                // The egg is found by the naming pattern <ENTITY>_SPAWN_EGG. Any entity whose egg
                // does not follow that pattern gets null.
                SPAWN_EGG_MATERIALS[type.ordinal()] = Material.matchMaterial(type.name() + "_SPAWN_EGG");
            } catch (RuntimeException e) {
                SPAWN_EGG_MATERIALS[type.ordinal()] = null;
            }
        }
    }

    /**
     * This caches fuel ticks per material ordinal. The atomic array lets threads read and write it
     * without a lock.
     */
    private final AtomicIntegerArray fuelTicksCache = new AtomicIntegerArray(MATERIAL_COUNT);

    private record CookingRecipeIndex(CookingRecipe<?>[][] furnace,
                                      CookingRecipe<?>[][] smoker,
                                      CookingRecipe<?>[][] blasting) {
    }

    /**
     * This is volatile and replaced as a whole, so a reader sees either the old index or the new
     * one, never a mix. It starts with empty per-material slots until it is filled.
     */
    private volatile CookingRecipeIndex cookingRecipeIndex = new CookingRecipeIndex(
            new CookingRecipe[MATERIAL_COUNT][],
            new CookingRecipe[MATERIAL_COUNT][],
            new CookingRecipe[MATERIAL_COUNT][]
    );

    private record MaterialTraits(boolean[] saplings, boolean[] leaves, boolean[] replaceableByTrees,
                                  boolean[] logs, boolean[] shulkerItems, boolean[] waterloggable) {
    }

    /**
     * This is replaced as a whole and published through the volatile field, the same way as the
     * recipe index. Every array is sized MATERIAL_COUNT and indexed by ordinal.
     */
    private volatile MaterialTraits materialTraits = new MaterialTraits(
            new boolean[MATERIAL_COUNT],
            new boolean[MATERIAL_COUNT],
            new boolean[MATERIAL_COUNT],
            new boolean[MATERIAL_COUNT],
            new boolean[MATERIAL_COUNT],
            new boolean[MATERIAL_COUNT]
    );

    private volatile Sound[] animalFeedSounds = new Sound[ENTITY_TYPES.length];

    /**
     * Replants queued for one world. The map holds the entries, and the FIFO queue keeps their
     * insertion order so draining happens in that order.
     */
    private static final class ReplantBatch {
        final UUID worldId;
        final Long2LongOpenHashMap entries = new Long2LongOpenHashMap();

        final LongArrayFIFOQueue order = new LongArrayFIFOQueue();

        volatile ScheduledTask task;

        ReplantBatch(UUID worldId) {
            this.worldId = worldId;
        }
    }

    /**
     * Batches are grouped by world UUID, then by a long key.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, ReplantBatch>> replantBatches =
            new ConcurrentHashMap<>();

    private static final class DurabilityCooldown {

        volatile long lastWarnNanos;
    }

    private final ConcurrentHashMap<UUID, DurabilityCooldown> durabilityWarnCooldown =
            new ConcurrentHashMap<>();

    private final Set<UUID> armorNearBreakDamagePass = ConcurrentHashMap.newKeySet();

    private record VillagerTradeClickState(long merchantKey, int index, long timeNanos) {
    }

    private final ConcurrentHashMap<UUID, VillagerTradeClickState> villagerTradeClicks =
            new ConcurrentHashMap<>();

    private boolean instantFurnace;
    private boolean instantSmoker;
    private boolean instantBlastFurnace;
    private boolean instantBrewing;
    private boolean instantCampfire;
    private double fuelCostMultiplier;
    private boolean safeFuelMode;

    private boolean instantAnimals;
    private boolean animalsInstantGrow;
    private boolean animalsInstantTame;
    private boolean animalsResetBreedCooldown;
    private boolean animalsFeedUsesMultiplier;
    private boolean animalsFeedUseShulkers;
    private boolean animalsFeedUseBundles;
    private int animalsFeedBundleMaxDepth;
    private int animalFeedCost;

    private boolean autoPlant;
    private boolean autoPlantAllowCreative;
    private boolean autoPlantUseShulkers;
    private boolean autoPlantUseBundles;
    private int autoPlantBundleMaxDepth;
    private int replantTries;

    private boolean bonemealMaxGrow;
    private int bonemealBambooCap;
    private int bonemealSugarCaneCap;
    private int bonemealCactusCap;

    private boolean villagersInstantCure;
    private boolean villagersInstantWorkbenchUpdate;
    private int villagersInstantWorkbenchRange;
    private boolean villagersResetTradeCooldown;

    private boolean bulkCrafting;
    private boolean bulkCraftingUseShulkers;
    private boolean bulkCraftingUseBundles;
    private int bulkCraftingBundleMaxDepth;
    private boolean villagersBulkTrading;
    private boolean villagersBulkTradingUseShulkers;
    private boolean villagersBulkTradingUseBundles;
    private int villagersBulkTradingBundleMaxDepth;
    private boolean villagersBulkTradingDropOver64;
    private long villagersBulkTradingDoubleClickNanos;
    private boolean seaPicklesFastPlace;
    private boolean seaPicklesFastPlaceUseShulkers;
    private boolean seaPicklesFastPlaceUseBundles;
    private int seaPicklesFastPlaceBundleMaxDepth;

    private boolean anvilUnlimitedRepairCost;

    private int anvilMaxRepairCost;

    private boolean armoredElytra;
    private boolean preventToolBreak;
    private boolean preventArmorBreak;
    private boolean inventoryTotem;
    private boolean inventoryTotemUseShulkers;
    private boolean inventoryTotemUseBundles;
    private boolean inventoryTotemCheckEnderChest;
    private boolean inventoryTotemSkipIfHeld;
    private int inventoryTotemBundleMaxDepth;

    private NamespacedKey zvCurePlayerKey;
    private NamespacedKey villagerTradeRepairKey;
    private NamespacedKey anvilCostLoreKey;
    private NamespacedKey armoredElytraKey;
    private NamespacedKey armoredElytraArmorModKey;
    private NamespacedKey armoredElytraToughModKey;
    private NamespacedKey armoredElytraKbModKey;

    private static final int PIN_BASE_WINDOW_TICKS = 8;

    private static final int PIN_PER_BLOCK_WINDOW_TICKS = 1;

    private static final int PIN_MAX_WINDOW_TICKS = 60;

    private static final class PinnedDrop {
        final Location pinLoc;
        final Material itemType;
        final UUID worldId;
        final int blockX;
        final int blockZ;
        volatile int markedAtTick;
        volatile int windowTicks;
        int minTrackedY;
        int maxTrackedY;
        int minBrokenY;
        int maxBrokenY;
        ItemStack combinedStack;
        long combinedAmount;
        int pickupDelay;
        UUID owner;
        UUID thrower;
        volatile ScheduledTask flushTask;

        /**
         * The location is cloned so that later changes to the caller's Location do not move the
         * pin. The block X and Z are captured once, at construction.
         */
        PinnedDrop(Location pinLoc, Material itemType, UUID worldId, int markedAtTick, int windowTicks,
                   int minTrackedY, int maxTrackedY, int minBrokenY, int maxBrokenY) {
            this.pinLoc = pinLoc.clone();
            this.itemType = itemType;
            this.worldId = worldId;
            this.blockX = pinLoc.getBlockX();
            this.blockZ = pinLoc.getBlockZ();
            this.markedAtTick = markedAtTick;
            this.windowTicks = windowTicks;
            this.minTrackedY = minTrackedY;
            this.maxTrackedY = maxTrackedY;
            this.minBrokenY = minBrokenY;
            this.maxBrokenY = maxBrokenY;
        }
    }

    /**
     * Pinned drops are grouped by world UUID, then by a long key. Both map levels are concurrent,
     * so any thread may add to them.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, PinnedDrop>> pistonDropPins =
            new ConcurrentHashMap<>();

    /**
     * This is a per-thread flag. It lets code that re-spawns a pinned drop mark its own spawn so
     * the spawn is not handled as a new drop.
     */
    private final ThreadLocal<Boolean> respawningPinnedDrop = new ThreadLocal<>();

    private boolean silkTouchRecoverBlocks;
    private boolean silkTouchRecoverAllowCreative;
    private boolean silkTouchSpawnerDropSpawner;
    private boolean silkTouchSpawnerDropEgg;
    private int silkTouchSpawnerEggAmount;

    /**
     * Creates the inner map for a world the first time that world is used. computeIfAbsent makes
     * sure two threads asking at once get the same map.
     */
    private ConcurrentHashMap<Long, PinnedDrop> pistonDropPins(World world) {
        return pistonDropPins.computeIfAbsent(world.getUID(), uuid -> new ConcurrentHashMap<>());
    }

    private EnumSet<Material> silkTouchRecoverBlacklist = EnumSet.noneOf(Material.class);

    private boolean bundleScroll;
    private int bundleScrollMinStacks;
    private int bundleScrollWindowSize;
    private int bundleScrollStep;
    private long bundleScrollCooldownNanos;

    private static final int BUNDLE_SCROLL_MAX_QUEUED_PACKETS = 64;

    private static final int BUNDLE_SCROLL_MAX_PACKETS_PER_DRAIN = 8;

    private final ConcurrentHashMap<UUID, BundlePlayerState> bundlePlayerStates = new ConcurrentHashMap<>();

    private BundleScrollPacketListener bundleScrollPacketListener;

    private boolean mudSpread;
    private int mudSpreadRange;
    private int mudSpreadBlocksPerStep;
    private int mudSpreadStepIntervalTicks;

    /**
     * lastIndex starts at -1, meaning no bundle slot has been selected yet.
     */
    private static final class BundleScrollState {
        int lastIndex = -1;
        long lastRotateNanos = 0L;
    }

    private static final class BundlePlayerState {
        final Player player;
        // Ring buffer of queued scroll requests.
        final long[] requests = new long[BUNDLE_SCROLL_MAX_QUEUED_PACKETS];
        /**
         * Scroll state is kept per slot number.
         */
        final Int2ObjectOpenHashMap<BundleScrollState> slots = new Int2ObjectOpenHashMap<>();
        /**
         * head is the index of the oldest request and size is how many are queued. Together they
         * index requests modulo its length, which is 64 and matches
         * BUNDLE_SCROLL_MAX_QUEUED_PACKETS.
         */
        int head;
        int size;
        boolean drainScheduled;
        boolean resetRequested;

        BundlePlayerState(Player player) {
            this.player = player;
        }
    }

    private static final class MudSpreadJob {
        final long key;
        final UUID worldId;
        final int originX;
        final int originY;
        final int originZ;
        final int range;
        final LongOpenHashSet visited;
        final LongArrayFIFOQueue queue;
        volatile ScheduledTask task;

        MudSpreadJob(long key, UUID worldId, int x, int y, int z, int range) {
            this.key = key;
            this.worldId = worldId;
            this.originX = x;
            this.originY = y;
            this.originZ = z;
            this.range = range;
            // Number of cells within Manhattan distance `range` on a plane.
            int expectedNodes = 1 + 2 * range * (range + 1);
            this.visited = new LongOpenHashSet(expectedNodes);
            // The queue is sized to 4r + 4, the number of cells on the Manhattan ring at distance
            // r + 1, with a floor of 4. Range 0 gets 4.
            this.queue = new LongArrayFIFOQueue(Math.max(4, 4 * range + 4));
        }
    }

    private final ConcurrentHashMap<Long, MudSpreadJob> mudSpreadJobs = new ConcurrentHashMap<>();

    /**
     * Guards the check-then-add of new jobs, so that concurrent starts cannot push a world past
     * MUD_SPREAD_MAX_JOBS_PER_WORLD.
     */
    private final Object mudSpreadAdmissionLock = new Object();

    private boolean concretePowderInWater;
    private boolean concretePowderInWaterUseShulkers;
    private boolean concretePowderInWaterUseBundles;
    private int concretePowderInWaterBundleMaxDepth;

    // Scheduler delays must be at least one tick.
    private static long sanitizeTicks(long ticks) {
        // A zero or negative delay becomes 1.
        return Math.max(1L, ticks);
    }

    private final Set<UUID> concretePowderPollActive = ConcurrentHashMap.newKeySet();

    private static final int CONCRETE_POLL_MAX_TICKS = 60;

    private static final int CONCRETE_POLL_INTERVAL = 2;

    private boolean pistonProtectFarmland;
    private int pistonProtectFarmlandWaterRadius;

    @Override
    public void onEnable() {
        // Set before listeners are registered, so handlers never see a stale false flag from an
        // earlier disable.
        acceptingWork = true;
        ensureConfigExists();
        loadSettings();
        initKeys();
        rebuildMaterialTraits();
        rebuildAnimalFeedSounds();
        rebuildCookingRecipeIndex();
        Bukkit.getPluginManager().registerEvents(this, this);
        initPacketEvents();
        getLogger().info("Plainfield's Quality of Life enabled");
    }

    @Override
    public void onDisable() {
        // Cleared first so that handlers and tasks still running stop queueing new work before the
        // scheduled tasks are cancelled and the state is wiped.
        acceptingWork = false;
        unregisterPacketEvents();
        cancelReplantBatches();
        cancelMudSpreadTasks();
        clearRuntimeState();
        getLogger().info("Plainfield's Quality of Life disabled");
    }

    private void initKeys() {
        zvCurePlayerKey = new NamespacedKey(this, "zv_cure_player");
        villagerTradeRepairKey = new NamespacedKey(this, "villager_trade_repair_v2");
        anvilCostLoreKey = new NamespacedKey(this, "anvil_cost_lore");
        armoredElytraKey = new NamespacedKey(this, "armored_elytra");
        armoredElytraArmorModKey = new NamespacedKey(this, "armored_elytra_armor");
        armoredElytraToughModKey = new NamespacedKey(this, "armored_elytra_toughness");
        armoredElytraKbModKey = new NamespacedKey(this, "armored_elytra_knockback");
    }

    private void cancelReplantBatches() {
        for (var worldBatches : replantBatches.values()) {
            for (ReplantBatch batch : worldBatches.values()) {
                ScheduledTask task;
                // The task is read and nulled under the batch lock so that any other path that
                // swaps or clears the task sees either the live task or null, never one that is
                // about to be cancelled.
                synchronized (batch) {
                    task = batch.task;
                    batch.task = null;
                }
                if (task == null) {
                    continue;
                }
                // cancel() runs outside the lock, and any exception is swallowed so one failing
                // task cannot stop the remaining batches from being cancelled.
                try {
                    task.cancel();
                } catch (RuntimeException ignored) {
                }
            }
        }
        // The map is only cleared after every task has been cancelled, so no scheduled batch is
        // left without an owner.
        replantBatches.clear();
    }

    private void cancelReplantBatches(UUID worldId) {
        // The world's batches are removed before cancelling, so any batch created for this world
        // afterwards starts in a fresh map instead of one being torn down.
        var worldBatches = replantBatches.remove(worldId);
        if (worldBatches == null) {
            return;
        }
        for (ReplantBatch batch : worldBatches.values()) {
            ScheduledTask task;
            synchronized (batch) {
                task = batch.task;
                batch.task = null;
            }
            if (task == null) {
                continue;
            }
            try {
                task.cancel();
            } catch (RuntimeException ignored) {
            }
        }
        worldBatches.clear();
    }

    private void clearRuntimeState() {
        bonemealPending.clear();
        smeltLocks.clear();
        // Every fuel cache slot is reset to 0, so a re-enable starts from an empty cache.
        for (int i = 0; i < MATERIAL_COUNT; i++) {
            fuelTicksCache.set(i, 0);
        }
        villagerTradeClicks.clear();
        durabilityWarnCooldown.clear();
        armorNearBreakDamagePass.clear();
        bundlePlayerStates.clear();
        pistonDropPins.clear();
        concretePowderPollActive.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent e) {
        UUID playerId = e.getPlayer().getUniqueId();
        // Only per-player state is dropped here. Piston pins and replant batches are keyed by
        // world and are released on world unload.
        villagerTradeClicks.remove(playerId);
        durabilityWarnCooldown.remove(playerId);
        armorNearBreakDamagePass.remove(playerId);
        bundlePlayerStates.remove(playerId);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent e) {
        if (e == null || e.getWorld() == null) {
            return;
        }

        UUID worldId = e.getWorld().getUID();
        cancelReplantBatches(worldId);
        // The world's whole pin map is removed in one step.
        pistonDropPins.remove(worldId);

        // Every job is scanned because the jobs are keyed by a long, not by world. Iterating a
        // ConcurrentHashMap stays valid even if stopMudSpreadJob removes entries during the loop.
        for (MudSpreadJob job : mudSpreadJobs.values()) {
            if (job == null || !worldId.equals(job.worldId)) {
                continue;
            }
            stopMudSpreadJob(job);
        }
    }

    private void ensureConfigExists() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.exists()) {
            // false keeps an existing config.yml that an admin edited from being overwritten.
            saveResource("config.yml", false);
        }
    }

    private void loadSettings() {
        reloadConfig();

        instantFurnace = getConfig().getBoolean("settings.instant-furnace", true);
        instantSmoker = getConfig().getBoolean("settings.instant-smoker", true);
        instantBlastFurnace = getConfig().getBoolean("settings.instant-blast-furnace", true);
        instantBrewing = getConfig().getBoolean("settings.instant-brewing-stand", true);
        instantCampfire = getConfig().getBoolean("settings.instant-campfire", true);

        fuelCostMultiplier = getConfig().getDouble("settings.fuel-cost-multiplier", 2.0);
        // NaN or infinite values fall back to 1.0, and finite values are floored at 0.01, so the
        // multiplier is always positive.
        if (!Double.isFinite(fuelCostMultiplier)) fuelCostMultiplier = 1.0;
        if (fuelCostMultiplier < 0.01) fuelCostMultiplier = 0.01;
        safeFuelMode = getConfig().getBoolean("settings.safe-fuel-mode", true);

        instantAnimals = getConfig().getBoolean("settings.instant-animals", true);
        animalsInstantGrow = getConfig().getBoolean("settings.animals-instant-grow", true);
        animalsResetBreedCooldown = getConfig().getBoolean("settings.animals-reset-breed-cooldown", true);
        animalsFeedUsesMultiplier = getConfig().getBoolean("settings.animals-feed-uses-multiplier", true);
        animalsInstantTame = getConfig().getBoolean("settings.animals-instant-tame", true);
        animalsFeedUseShulkers = getConfig().getBoolean("settings.animals-feed-use-shulkers", true);
        animalsFeedUseBundles = getConfig().getBoolean("settings.animals-feed-use-bundles", true);
        animalsFeedBundleMaxDepth = clampInt(getConfig().getInt("settings.animals-feed-bundle-max-depth", 4), 1, 16);
        // Feed cost is the multiplier rounded up and kept within 1..64. For example, 2.0 gives 2,
        // 1.5 gives 2, and 0.01 gives 1.
        animalFeedCost = animalsFeedUsesMultiplier ? clampInt((int) Math.ceil(fuelCostMultiplier), 1, 64) : 1;

        autoPlant = getConfig().getBoolean("settings.auto-plant", true);
        autoPlantUseShulkers = getConfig().getBoolean("settings.auto-plant-use-shulkers", true);
        autoPlantAllowCreative = getConfig().getBoolean("settings.auto-plant-allow-creative", false);
        autoPlantUseBundles = getConfig().getBoolean("settings.auto-plant-use-bundles", true);
        autoPlantBundleMaxDepth = clampInt(getConfig().getInt("settings.auto-plant-bundle-max-depth", 4), 1, 16);
        bonemealMaxGrow = getConfig().getBoolean("settings.bonemeal-max-grow", true);
        villagersResetTradeCooldown = getConfig().getBoolean("settings.villagers-reset-trade-cooldown", true);
        villagersInstantCure = getConfig().getBoolean("settings.villagers-instant-cure", true);
        villagersInstantWorkbenchUpdate = getConfig().getBoolean("settings.villagers-instant-workbench-update", true);
        villagersInstantWorkbenchRange = clampInt(getConfig().getInt("settings.villagers-instant-workbench-range", 1), 0, 16);

        // At least one replant attempt is always made. There is no upper bound.
        replantTries = Math.max(1, getConfig().getInt("settings.replant-tries", 120));
        bonemealBambooCap = clampInt(getConfig().getInt("settings.bonemeal-bamboo-cap", 16), 1, 256);
        bonemealSugarCaneCap = clampInt(getConfig().getInt("settings.bonemeal-sugar-cane-cap", 3), 1, 256);
        bonemealCactusCap = clampInt(getConfig().getInt("settings.bonemeal-cactus-cap", 3), 1, 256);

        bulkCrafting = getConfig().getBoolean("settings.bulk-crafting", true);
        bulkCraftingUseShulkers = getConfig().getBoolean("settings.bulk-crafting-use-shulkers", true);
        bulkCraftingUseBundles = getConfig().getBoolean("settings.bulk-crafting-use-bundles", true);
        bulkCraftingBundleMaxDepth = clampInt(getConfig().getInt("settings.bulk-crafting-bundle-max-depth", 4), 1, 16);

        villagersBulkTrading = getConfig().getBoolean("settings.villagers-bulk-trading", true);
        villagersBulkTradingUseShulkers = getConfig().getBoolean("settings.villagers-bulk-trading-use-shulkers", true);
        villagersBulkTradingUseBundles = getConfig().getBoolean("settings.villagers-bulk-trading-use-bundles", true);
        villagersBulkTradingBundleMaxDepth = clampInt(
                getConfig().getInt("settings.villagers-bulk-trading-bundle-max-depth", 4),
                1,
                16
        );
        villagersBulkTradingDropOver64 = getConfig().getBoolean("settings.villagers-bulk-trading-drop-over-64", true);
        int doubleClickTicks = clampInt(getConfig().getInt("settings.villagers-bulk-trading-double-click-ticks", 10), 1, 40);
        // One tick is 50 ms. For example, the default of 10 ticks becomes 500,000,000 ns.
        villagersBulkTradingDoubleClickNanos = doubleClickTicks * 50_000_000L;

        seaPicklesFastPlace = getConfig().getBoolean("settings.sea-pickles-fast-place", true);
        seaPicklesFastPlaceUseShulkers = getConfig().getBoolean("settings.sea-pickles-fast-place-use-shulkers", true);
        seaPicklesFastPlaceUseBundles = getConfig().getBoolean("settings.sea-pickles-fast-place-use-bundles", true);
        seaPicklesFastPlaceBundleMaxDepth = clampInt(
                getConfig().getInt("settings.sea-pickles-fast-place-bundle-max-depth", 4),
                1,
                16
        );

        anvilUnlimitedRepairCost = getConfig().getBoolean("settings.anvil-unlimited-repair-cost", true);
        // The default means unlimited.
        anvilMaxRepairCost = getConfig().getInt("settings.anvil-max-repair-cost", Integer.MAX_VALUE);
        // Zero or negative values mean unlimited. Positive values below 40 are raised to 40, so 25
        // becomes 40.
        if (anvilMaxRepairCost <= 0) anvilMaxRepairCost = Integer.MAX_VALUE;
        if (anvilMaxRepairCost < 40) anvilMaxRepairCost = 40;

        armoredElytra = getConfig().getBoolean("settings.armored-elytra", true);

        preventToolBreak = getConfig().getBoolean("settings.prevent-tool-break", true);
        preventArmorBreak = getConfig().getBoolean("settings.prevent-armor-break", true);
        inventoryTotem = getConfig().getBoolean("settings.inventory-totem", true);
        inventoryTotemUseShulkers = getConfig().getBoolean("settings.inventory-totem-use-shulkers", true);
        inventoryTotemUseBundles = getConfig().getBoolean("settings.inventory-totem-use-bundles", true);
        inventoryTotemCheckEnderChest = getConfig().getBoolean("settings.inventory-totem-check-ender-chest", true);
        inventoryTotemSkipIfHeld = getConfig().getBoolean("settings.inventory-totem-skip-if-held", true);
        inventoryTotemBundleMaxDepth = clampInt(getConfig().getInt("settings.inventory-totem-bundle-max-depth", 4), 1, 16);

        silkTouchRecoverBlocks = getConfig().getBoolean("settings.silk-touch-recover-blocks", true);
        silkTouchRecoverAllowCreative = getConfig().getBoolean("settings.silk-touch-recover-allow-creative", false);
        silkTouchSpawnerDropSpawner = getConfig().getBoolean("settings.silk-touch-spawner-drop-spawner", true);
        silkTouchSpawnerDropEgg = getConfig().getBoolean("settings.silk-touch-spawner-drop-egg", true);
        silkTouchSpawnerEggAmount = clampInt(getConfig().getInt("settings.silk-touch-spawner-egg-amount", 1), 0, 64);
        silkTouchRecoverBlacklist = loadMaterialSet(
                "settings.silk-touch-recover-blacklist",
                EnumSet.of(
                        Material.BEDROCK,
                        Material.END_PORTAL_FRAME,
                        Material.END_PORTAL,
                        Material.NETHER_PORTAL,
                        Material.STRUCTURE_BLOCK,
                        Material.JIGSAW,
                        Material.BARRIER,
                        Material.LIGHT
                )
        );

        bundleScroll = getConfig().getBoolean("settings.bundle-scroll", true);
        bundleScrollMinStacks = clampInt(getConfig().getInt("settings.bundle-scroll-min-stacks", 13), 2, 4096);
        bundleScrollWindowSize = clampInt(getConfig().getInt("settings.bundle-scroll-window-size", 8), 1, 64);
        bundleScrollStep = clampInt(getConfig().getInt("settings.bundle-scroll-step", 1), 1, 64);
        int cooldownTicks = clampInt(getConfig().getInt("settings.bundle-scroll-cooldown-ticks", 1), 0, 40);
        // 0 ticks disables the cooldown. Otherwise 1 tick becomes 50,000,000 ns.
        bundleScrollCooldownNanos = cooldownTicks <= 0 ? 0L : cooldownTicks * 50_000_000L;

        mudSpread = getConfig().getBoolean("settings.mud-spread", true);
        // A range of 0 is allowed here. The job then has an expected size of 1 cell.
        mudSpreadRange = clampInt(getConfig().getInt("settings.mud-spread-range", 64), 0, 128);
        mudSpreadBlocksPerStep = clampInt(getConfig().getInt("settings.mud-spread-blocks-per-step", 16), 1, 4096);
        mudSpreadStepIntervalTicks = clampInt(getConfig().getInt("settings.mud-spread-step-interval-ticks", 10), 1, 40);

        concretePowderInWater = getConfig().getBoolean("settings.concrete-powder-in-water", true);
        concretePowderInWaterUseShulkers = getConfig().getBoolean("settings.concrete-powder-in-water-use-shulkers", true);
        concretePowderInWaterUseBundles = getConfig().getBoolean("settings.concrete-powder-in-water-use-bundles", true);
        concretePowderInWaterBundleMaxDepth = clampInt(getConfig().getInt("settings.concrete-powder-in-water-bundle-max-depth", 4), 1, 16);

        pistonProtectFarmland = getConfig().getBoolean("settings.piston-protect-farmland", true);
        pistonProtectFarmlandWaterRadius = clampInt(getConfig().getInt("settings.piston-protect-farmland-water-radius", 4), 1, MAX_FARMLAND_WATER_RADIUS);
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so the cost lore reflects the result
     * they have already set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPrepareAnvilUnlimitedRepairCost(PrepareAnvilEvent e) {
        if (e == null) return;

        AnvilView view = e.getView();
        if (view == null) return;

        // Failures while setting the maximum are ignored, so the cost lore below is still applied.
        if (anvilUnlimitedRepairCost) {
            try {
                view.setMaximumRepairCost(anvilMaxRepairCost);
            } catch (RuntimeException ignored) {
            }
        }

        if (armoredElytra) {
            // The armored elytra result is produced before the lore step, so it also receives the
            // cost line.
            trySetArmoredElytraAnvilResult(e, view);
        }

        ItemStack result = e.getResult();
        if (isEmpty(result)) return;

        int cost;
        try {
            cost = view.getRepairCost();
        } catch (RuntimeException ignored) {
            return;
        }

        // A free or unknown cost adds no lore line.
        if (cost <= 0) return;

        // The event's result is cloned so the original stack is never modified. The copy replaces
        // it at the end.
        ItemStack out = result.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return;

        List<Component> lore = meta.lore();
        List<Component> newLore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);

        // Iterating backwards keeps the indexes valid while removing entries. Any earlier cost
        // line is removed, so repeated prepare events for the same inputs never stack more than
        // one line.
        for (int i = newLore.size() - 1; i >= 0; i--) {
            Component c = newLore.get(i);
            if (c == null) continue;

            String plain = PLAIN.serialize(c);
            if (plain != null && plain.startsWith(ANVIL_COST_PREFIX)) {
                newLore.remove(i);
            }
        }

        // The cost line is always appended as the last lore entry.
        newLore.add(Component.text(ANVIL_COST_PREFIX + cost + " levels", NamedTextColor.DARK_GRAY));
        meta.lore(newLore);

        try {
            // This flag marks the lore line as added by the plugin. A failure here still keeps the
            // visible lore.
            meta.getPersistentDataContainer().set(anvilCostLoreKey, PersistentDataType.BYTE, (byte) 1);
        } catch (RuntimeException ignored) {
        }

        out.setItemMeta(meta);
        e.setResult(out);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilTakeResultStripCostLore(InventoryClickEvent e) {
        if (e == null) {
            return;
        }
        if (e.getView() == null) {
            return;
        }
        if (e.getView().getType() != InventoryType.ANVIL) {
            return;
        }
        // Raw slot 2 is the anvil result slot.
        if (e.getRawSlot() != 2) {
            return;
        }
        ItemStack item = e.getCurrentItem();
        if (isEmpty(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean tagged;
        try {
            tagged = meta.getPersistentDataContainer().has(anvilCostLoreKey, PersistentDataType.BYTE);
        } catch (RuntimeException ignored) {
            return;
        }
        if (!tagged) {
            return;
        }
        List<Component> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            List<Component> newLore = new ArrayList<>(lore);
            // The loop walks backward so that removing an entry does not shift the indices still
            // to be checked. Every line starting with "Cost: " is removed, not just the last one.
            for (int i = newLore.size() - 1; i >= 0; i--) {
                Component c = newLore.get(i);
                if (c != null) {
                    String plain = PLAIN.serialize(c);
                    if (plain != null && plain.startsWith(ANVIL_COST_PREFIX)) {
                        newLore.remove(i);
                    }
                }
            }
            // An emptied list is stored as null so the item ends up with no lore rather than an
            // empty lore.
            meta.lore(newLore.isEmpty() ? null : newLore);
        }
        try {
            meta.getPersistentDataContainer().remove(anvilCostLoreKey);
        } catch (RuntimeException ignored) {
        }
        // The edited copy is written back to the slot, so the change reaches the item the player
        // actually picks up.
        item.setItemMeta(meta);
        e.setCurrentItem(item);
    }

    private boolean isInstantSmeltingEnabled(Material blockType) {
        if (blockType == Material.FURNACE) {
            return instantFurnace;
        }
        if (blockType == Material.SMOKER) {
            return instantSmoker;
        }
        if (blockType == Material.BLAST_FURNACE) {
            return instantBlastFurnace;
        }
        return false;
    }

    private void rebuildAnimalFeedSounds() {
        EntityType[] types = ENTITY_TYPES;
        Sound[] rebuilt = new Sound[types.length];
        for (EntityType type : types) {
            rebuilt[type.ordinal()] = resolveFeedSound(type);
        }
        // A full new array is built and then swapped in through the volatile field, so readers on
        // other threads see either the old table or the new one, never a half-filled one.
        this.animalFeedSounds = rebuilt;
    }

    private void rebuildMaterialTraits() {
        boolean[] saplings = new boolean[MATERIAL_COUNT];
        boolean[] leaves = new boolean[MATERIAL_COUNT];
        boolean[] replaceable = new boolean[MATERIAL_COUNT];
        boolean[] logs = new boolean[MATERIAL_COUNT];
        boolean[] shulkerItems = new boolean[MATERIAL_COUNT];
        boolean[] waterloggable = new boolean[MATERIAL_COUNT];
        // Each tag lookup has its own guard, so one failing tag only leaves its own flag false and
        // the other tables still fill in.
        for (Material material : MATERIALS) {
            int ordinal = material.ordinal();
            try {
                saplings[ordinal] = material == Material.BAMBOO_SAPLING || Tag.SAPLINGS.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                leaves[ordinal] = Tag.LEAVES.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                replaceable[ordinal] = Tag.REPLACEABLE_BY_TREES.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                logs[ordinal] = Tag.LOGS.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                shulkerItems[ordinal] = Tag.ITEMS_SHULKER_BOXES.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                // Only blocks can create block data. Non-block materials stay false without the
                // call being made.
                waterloggable[ordinal] = material.isBlock() && material.createBlockData() instanceof Waterlogged;
            } catch (RuntimeException ignored) {
                waterloggable[ordinal] = false;
            }
        }
        materialTraits = new MaterialTraits(saplings, leaves, replaceable, logs, shulkerItems, waterloggable);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInstantTame(PlayerInteractAtEntityEvent e) {
        if (!instantAnimals) {
            return;
        }
        if (!animalsInstantTame) {
            return;
        }
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }
        if (p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        Entity clicked = e.getRightClicked();

        // Only untamed tameables are affected. Taming happens on any right-click, no matter what
        // item is held, and this runs at MONITOR priority.
        if (clicked instanceof Tameable t) {
            if (t.isTamed()) {
                return;
            }
            try {
                t.setOwner(p);
                t.setTamed(true);
                clicked.getWorld().spawnParticle(Particle.HEART, clicked.getLocation().add(0, 0.8, 0),
                        10, 0.35, 0.35, 0.35, 0.0);
                Sound s = soundByKey("entity.player.levelup");
                if (s != null) {
                    clicked.getWorld().playSound(clicked.getLocation(), s, SoundCategory.NEUTRAL, 0.7f, 1.4f);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEggHatchInstantGrow(CreatureSpawnEvent e) {
        if (!instantAnimals) {
            return;
        }
        if (!animalsInstantGrow) {
            return;
        }
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.EGG) {
            return;
        }

        if (e.getEntity() instanceof Chicken c) {
            if (c.isAdult()) {
                return;
            }
            // The adult change is scheduled on the chick's own scheduler because it runs during
            // the spawn event, before the entity is fully in the world.
            c.getScheduler().run(this, task -> {
                try {
                    c.setAdult();
                    c.setAge(0);
                } catch (RuntimeException ignored) {
                }
            }, null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalFeed(PlayerInteractEntityEvent e) {
        if (!instantAnimals) {
            return;
        }

        if (!(e.getRightClicked() instanceof Animals animal)) {
            return;
        }

        Player player = e.getPlayer();
        if (player == null) {
            return;
        }

        // Untamed tameable animals are skipped, so feeding them does not interfere with vanilla
        // taming.
        if (animal instanceof Tameable tame) {
            if (!tame.isTamed()) {
                return;
            }
        }

        EquipmentSlot hand = e.getHand();
        if (hand == null) {
            return;
        }
        // An off-hand event is dropped when the main hand already holds a breed item, because the
        // main-hand event handles that feed. Without this check one click could charge twice.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = player.getInventory().getItemInMainHand();
            if (!isEmpty(main)) {
                if (animal.isBreedItem(main)) {
                    return;
                }
            }
        }

        ItemStack held = hand == EquipmentSlot.HAND
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        if (isEmpty(held)) {
            return;
        }

        if (!animal.isBreedItem(held)) {
            return;
        }

        if (!animal.isAdult()) {
            return;
        }

        if (animal.isLoveMode()) {
            return;
        }

        // With a cost of 1 or less this handler leaves the interaction to vanilla, which already
        // takes one item. Only a higher cost is charged here.
        int cost = getAnimalFeedCost();
        if (cost <= 1) {
            return;
        }

        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        // The total is checked before anything is taken, so a player who cannot pay the full cost
        // loses nothing. The feed is cancelled so vanilla does not charge a single item either.
        if (!creative) {
            Material payType = held.getType();
            int haveTotal = countMaterialInInventoryAndShulkersUpTo(player.getInventory(), payType, cost, animalsFeedUseShulkers, animalsFeedUseBundles, animalsFeedBundleMaxDepth);
            if (haveTotal < cost) {
                e.setCancelled(true);
                return;
            }
        }

        // The event is cancelled even on success so vanilla does not also consume an item or set
        // love mode. From here on this handler does both.
        e.setCancelled(true);

        if (!creative) {
            int need = cost;

            // The held stack pays first. For example, with a cost of 5 and 3 in hand, the hand is
            // emptied and 2 more are taken from the inventory.
            int fromHand = Math.min(need, held.getAmount());
            if (fromHand > 0) {
                ItemStack newHeld = held.clone();
                newHeld.setAmount(newHeld.getAmount() - fromHand);
                if (hand == EquipmentSlot.HAND) {
                    player.getInventory().setItemInMainHand(newHeld.getAmount() <= 0 ? null : newHeld);
                } else {
                    player.getInventory().setItemInOffHand(newHeld.getAmount() <= 0 ? null : newHeld);
                }
                need -= fromHand;
            }

            if (need > 0) {
                boolean removed = removeMaterialFromInventoryAndShulkers(player.getInventory(), held.getType(), need, animalsFeedUseShulkers, animalsFeedUseBundles, animalsFeedBundleMaxDepth);
                if (!removed) {
                    return;
                }
            }
        }

        final UUID playerId = player.getUniqueId();

        // Entity state is changed on the animal's own scheduler so the change runs on the thread
        // that owns the entity.
        animal.getScheduler().run(this, task -> {
            try {
                try {
                    // An animal that cannot breed is made breedable again, with its age lock
                    // lifted, so paying the cost always puts it into love mode.
                    if (!animal.canBreed()) {
                        animal.setAgeLock(false);
                        animal.setBreed(true);
                    }
                } catch (RuntimeException ignored) {
                }

                try {
                    animal.setBreedCause(playerId);
                } catch (RuntimeException ignored) {
                }

                // 600 ticks is 30 seconds of love mode.
                animal.setLoveModeTicks(600);

                Sound feedSound = getFeedSound(animal);
                animal.getWorld().playSound(animal.getLocation(), feedSound, SoundCategory.NEUTRAL, 1.0f, 1.0f);
                spawnBreedHearts(animal);
            } catch (RuntimeException ignored) {
            }
        }, null);
    }

    private int getAnimalFeedCost() {
        return animalFeedCost;
    }

    private void spawnBreedHearts(Animals animal) {
        animal.getWorld().spawnParticle(Particle.HEART,
                animal.getLocation().add(0, 0.6, 0),
                8, 0.35, 0.35, 0.35, 0.0);
    }

    /**
     * The lookup tries the type's eat sound, then its ambient sound, then the generic eat sound
     * from the registry, and finally the enum constant. It always returns a sound, never null.
     */
    private Sound resolveFeedSound(EntityType type) {
        String typeKey = type.name().toLowerCase(Locale.ROOT);

        Sound eat = soundByKey("entity." + typeKey + ".eat");
        if (eat != null) return eat;

        Sound ambient = soundByKey("entity." + typeKey + ".ambient");
        if (ambient != null) return ambient;

        Sound genericEat = soundByKey("entity.generic.eat");
        if (genericEat != null) return genericEat;

        return Sound.ENTITY_GENERIC_EAT;
    }

    private Sound getFeedSound(Animals animal) {
        int ordinal = animal.getType().ordinal();
        Sound[] cached = animalFeedSounds;
        if (ordinal >= 0 && ordinal < cached.length && cached[ordinal] != null) {
            return cached[ordinal];
        }
        return Sound.ENTITY_GENERIC_EAT;
    }

    private Sound soundByKey(String key) {
        return Registry.SOUND_EVENT.get(NamespacedKey.minecraft(key));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalBreed(EntityBreedEvent e) {
        if (!instantAnimals) {
            return;
        }

        LivingEntity child = e.getEntity();
        LivingEntity mom = e.getMother();
        LivingEntity dad = e.getFather();

        if (animalsInstantGrow && child instanceof Ageable a) {
            a.getScheduler().run(this, task -> {
                try {
                    a.setAgeLock(false);
                    // For a Breedable child, only the breed flag is set and it is not forced to
                    // adult. Any other Ageable child is made an adult with age 0.
                    if (a instanceof Breedable b) {
                        b.setBreed(true);
                    } else {
                        a.setAdult();
                        a.setAge(0);
                    }
                } catch (RuntimeException ignored) {
                }
            }, null);
        }

        if (this.animalsResetBreedCooldown) {
            if (mom instanceof Animals am) {
                am.getScheduler().run(this, task -> {
                    try {
                        // Clearing love-mode ticks and the breeding age cooldown on both parents
                        // right after breeding leaves them ready to be fed again at once.
                        am.setLoveModeTicks(0);
                        am.setAge(0);
                    } catch (RuntimeException ignored) {
                    }
                }, null);
            }
            if (dad instanceof Animals ad) {
                ad.getScheduler().run(this, task -> {
                    try {
                        ad.setLoveModeTicks(0);
                        ad.setAge(0);
                    } catch (RuntimeException ignored) {
                    }
                }, null);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCropBreak(BlockBreakEvent e) {
        if (!autoPlant) {
            return;
        }

        Player player = e.getPlayer();
        if (player == null) {
            return;
        }

        if (!autoPlantAllowCreative && player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        Block block = e.getBlock();
        if (block == null) {
            return;
        }

        Material cropType = block.getType();

        if (cropType == Material.SUGAR_CANE) {
            handleColumnPlantBreak(e, player, block, Material.SUGAR_CANE);
            return;
        }
        if (cropType == Material.CACTUS) {
            handleColumnPlantBreak(e, player, block, Material.CACTUS);
            return;
        }

        Material seedType = getReplantSeedForCrop(cropType);
        if (seedType == null) {
            return;
        }

        Material plantType = getReplantPlantForCrop(cropType);
        if (plantType == null) {
            return;
        }

        Block soilBlock = block.getRelative(BlockFace.DOWN);
        Material soil = soilBlock.getType();

        // Nether wart is replanted only on soul sand. Every other crop is replanted only on
        // farmland.
        if (plantType == Material.NETHER_WART) {
            if (soil != Material.SOUL_SAND) {
                return;
            }
        } else {
            if (soil != Material.FARMLAND) {
                return;
            }
        }

        BlockData data = block.getBlockData();
        // An age-based crop that is not fully grown is left to vanilla, so breaking it early
        // neither replants it nor costs a seed.
        if (isAgeBasedCrop(cropType) && data instanceof org.bukkit.block.data.Ageable age) {
            if (age.getAge() < age.getMaximumAge()) {
                return;
            }
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        Collection<ItemStack> dropsCol = block.getDrops(tool, player);
        if (dropsCol == null || dropsCol.isEmpty()) {
            return;
        }

        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack st : dropsCol) {
            if (!isEmpty(st)) {
                drops.add(st.clone());
            }
        }
        if (drops.isEmpty()) {
            return;
        }

        boolean paid = removeOneFromDrops(drops, seedType);

        // In creative mode a missing seed is not charged. Elsewhere, without a seed from the drops
        // or the inventory, the break is left to vanilla and nothing is replanted.
        if (!paid) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                paid = true;
            } else {
                paid = takeOneFromInventory(player, seedType);
            }
        }

        if (!paid) {
            return;
        }

        // Vanilla drops and experience are switched off because the cloned drops, minus the seed
        // used to replant, are handed out below instead.
        e.setDropItems(false);
        e.setExpToDrop(0);

        Location loc = block.getLocation();
        for (ItemStack st : drops) {
            if (isEmpty(st)) continue;
            giveToPlayerThenContainersThenDrop(player, st, loc);
        }

        startReplantTask(block, plantType);
    }

    private void handleColumnPlantBreak(BlockBreakEvent e, Player player, Block broken, Material plantType) {
        if (broken == null || player == null) {
            return;
        }
        if (broken.getType() != plantType) {
            return;
        }

        int x = broken.getX();
        int z = broken.getZ();
        // Neighbouring chunks must belong to this thread's region before touching them.
        if (!Bukkit.isOwnedByCurrentRegion(broken.getWorld(), (x - 1) >> 4, (z - 1) >> 4, (x + 1) >> 4, (z + 1) >> 4)) {
            return;
        }

        // A lone block counts as single when neither neighbour is the same plant. A single block
        // is never replanted, so breaking a one-tall plant still removes it for good.
        boolean single = broken.getRelative(BlockFace.UP).getType() != plantType
                && broken.getRelative(BlockFace.DOWN).getType() != plantType;

        boolean isBase = isColumnBase(broken, plantType);
        boolean canReplant = isBase && !single && canReplantBase(broken, plantType);

        List<Block> toRemove = new ArrayList<>();
        Block cur = broken;
        // The scan runs upward from the broken block only. Blocks below it stay in place, and if
        // the break is above the base the column keeps its stump.
        while (cur.getType() == plantType) {
            toRemove.add(cur);
            cur = cur.getRelative(BlockFace.UP);
        }

        // Breaking cactus also collects a flower on top, which would otherwise be
        // left floating.
        if (plantType == Material.CACTUS && cur.getType() == Material.CACTUS_FLOWER) {
            toRemove.add(cur);
        }

        ItemStack tool = player.getInventory().getItemInMainHand();

        List<ItemStack> drops = new ArrayList<>();
        for (Block b : toRemove) {
            Collection<ItemStack> blockDrops = b.getDrops(tool, player);
            if (blockDrops == null) continue;
            for (ItemStack st : blockDrops) {
                if (!isEmpty(st)) drops.add(st.clone());
            }
        }

        boolean willReplant = false;
        if (canReplant) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                willReplant = true;
            } else {
                // A seed is taken from the drops first so that a normal harvest pays for itself.
                // Only when the drops hold none is one taken from the inventory.
                boolean paid = removeOneFromDrops(drops, plantType);
                if (!paid) {
                    paid = takeOneFromInventory(player, plantType);
                }
                willReplant = paid;
            }
        }

        // The vanilla break is cancelled because this method removes every block in the column
        // itself and hands out the combined drops.
        e.setCancelled(true);

        // Blocks are cleared from the top down so that removing a lower block never pops the ones
        // above it as ordinary drops first. Those drops were already gathered into the list by
        // hand.
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            toRemove.get(i).setType(Material.AIR, true);
        }

        // Cactus drops go to the player's location rather than the block, so that when the player
        // is out of room the spill does not land on the cactus.
        Location dropAt = (plantType == Material.CACTUS) ? player.getLocation() : broken.getLocation();

        for (ItemStack st : drops) {
            if (isEmpty(st)) continue;
            giveToPlayerThenContainersThenDrop(player, st, dropAt);
        }

        if (willReplant) {
            startReplantTask(broken, plantType);
        }
    }

    private boolean isColumnBase(Block b, Material type) {
        if (b == null) {
            return false;
        }
        Block below = b.getRelative(BlockFace.DOWN);
        return below.getType() != type;
    }

    private boolean canReplantBase(Block base, Material type) {
        if (base == null) {
            return false;
        }
        if (type == Material.SUGAR_CANE) {
            return canReplantSugarCaneBase(base);
        }
        if (type == Material.CACTUS) {
            return canReplantCactusBase(base);
        }
        return false;
    }

    private boolean canReplantSugarCaneBase(Block base) {
        Block below = base.getRelative(BlockFace.DOWN);
        Material soil = below.getType();

        // This is the list of soils that count as a sugar cane base. The soil must also have water
        // beside it on at least one horizontal side.
        if (soil != Material.SAND && soil != Material.RED_SAND && soil != Material.DIRT && soil != Material.GRASS_BLOCK
                && soil != Material.COARSE_DIRT && soil != Material.PODZOL && soil != Material.ROOTED_DIRT
                && soil != Material.MUD && soil != Material.MYCELIUM && soil != Material.MOSS_BLOCK) {
            return false;
        }

        BlockData bd = below.getBlockData();
        // A waterlogged soil block is refused even if it is on the list.
        if (bd instanceof Waterlogged wl && wl.isWaterlogged()) {
            return false;
        }

        return isWaterLike(below.getRelative(BlockFace.NORTH))
                || isWaterLike(below.getRelative(BlockFace.SOUTH))
                || isWaterLike(below.getRelative(BlockFace.EAST))
                || isWaterLike(below.getRelative(BlockFace.WEST));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSugarCanePlaceInWater(BlockPlaceEvent e) {
        if (e == null) {
            return;
        }
        Block placed = e.getBlockPlaced();
        if (placed == null) {
            return;
        }
        if (placed.getType() != Material.SUGAR_CANE) {
            return;
        }
        BlockState replaced = e.getBlockReplacedState();
        if (replaced == null) {
            return;
        }
        Material replacedType = replaced.getType();

        // Sugar cane is not allowed to replace water, water plants, or any waterlogged block.
        // Otherwise it could be placed straight into water.
        if (replacedType == Material.WATER || replacedType == Material.BUBBLE_COLUMN) {
            e.setCancelled(true);
            return;
        }
        if (replacedType == Material.SEAGRASS || replacedType == Material.TALL_SEAGRASS || replacedType == Material.KELP || replacedType == Material.KELP_PLANT) {
            e.setCancelled(true);
            return;
        }

        // The precomputed table skips the block-data read for any material that can never be
        // waterlogged.
        if (!this.materialTraits.waterloggable()[replacedType.ordinal()]) {
            return;
        }
        try {
            BlockData bd = replaced.getBlockData();
            if (bd instanceof Waterlogged wl) {
                if (wl.isWaterlogged()) {
                    e.setCancelled(true);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private boolean isWaterLike(Block b) {
        if (b == null) {
            return false;
        }
        Material t = b.getType();
        if (t == Material.WATER) {
            return true;
        }
        // The same table makes non-waterloggable blocks return false without reading their block
        // data.
        if (!this.materialTraits.waterloggable()[t.ordinal()]) {
            return false;
        }
        BlockData bd = b.getBlockData();
        return bd instanceof Waterlogged wl && wl.isWaterlogged();
    }

    private boolean canReplantCactusBase(Block base) {
        Block below = base.getRelative(BlockFace.DOWN);
        Material soil = below.getType();
        if ((soil != Material.SAND && soil != Material.RED_SAND)) return false;
        if (!isCactusSideOk(base.getRelative(BlockFace.NORTH))) return false;
        if (!isCactusSideOk(base.getRelative(BlockFace.SOUTH))) return false;
        if (!isCactusSideOk(base.getRelative(BlockFace.EAST))) return false;
        if (!isCactusSideOk(base.getRelative(BlockFace.WEST))) return false;
        return true;
    }

    private boolean isCactusSideOk(Block side) {
        if (side == null) return false;
        var t = side.getType();
        return t.isAir() || t == Material.CACTUS_FLOWER;
    }

    private void startReplantTask(Block brokenBase, Material plantType) {
        if (!acceptingWork) return;
        if (brokenBase == null) return;
        var world = brokenBase.getWorld();
        var worldId = world.getUID();
        int x = brokenBase.getX();
        int y = brokenBase.getY();
        int z = brokenBase.getZ();
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        long chunkKey = packXZ(chunkX, chunkZ);
        var worldBatches = replantBatches.computeIfAbsent(worldId, uuid -> new ConcurrentHashMap<>());
        var batch = worldBatches.computeIfAbsent(chunkKey, l -> new ReplantBatch(worldId));
        long position = posKey(x, y, z);
        // Material ordinal in the high 32 bits, remaining tries in the low 32 bits
        long state = ((long) plantType.ordinal() << 32) | ((long) replantTries & 0xFFFFFFFFL);
        synchronized (batch) {
            // Re-checked under the batch lock: shutdown or stopReplantBatch may have removed this
            // world map or batch since computeIfAbsent, and enqueuing into a detached batch would
            // leave an entry no task will ever process.
            if (!acceptingWork || replantBatches.get(worldId) != worldBatches || worldBatches.get(chunkKey) != batch) return;
            // A stored state of 0 means "absent" for Long2LongOpenHashMap (its default return
            // value), so a non-zero result means this position is already queued and must not be
            // enqueued twice. This relies on a real state never being 0, which holds while
            // replantTries is non-zero.
            if (batch.entries.putIfAbsent(position, state) != 0L) return;
            batch.order.enqueue(position);
            // Only one repeating task per chunk batch; later positions ride on the task already
            // scheduled.
            if (batch.task != null) return;
            try {
                var scheduled = Bukkit.getRegionScheduler().runAtFixedRate(this, world, chunkX, chunkZ, task -> processReplantBatch(worldBatches, chunkKey, batch, task), 1L, 1L);
                // The state may have changed while scheduling, so if the batch was detached in the
                // meantime the new task is cancelled rather than left running against a dead
                // batch.
                if (!acceptingWork || replantBatches.get(worldId) != worldBatches || worldBatches.get(chunkKey) != batch) {
                    try {
                        scheduled.cancel();
                    } catch (RuntimeException ignored) {
                    }
                    // The position stays in the order queue but its entry is gone;
                    // processReplantBatch skips such positions because the lookup returns 0.
                    batch.entries.remove(position);
                    return;
                }
                batch.task = scheduled;
            } catch (RuntimeException ignored) {
                batch.entries.remove(position);
                if (batch.entries.isEmpty()) {
                    worldBatches.remove(chunkKey, batch);
                }
            }
        }
    }

    private void processReplantBatch(ConcurrentHashMap<Long, ReplantBatch> worldBatches, long chunkKey, ReplantBatch batch, ScheduledTask task) {
        // A task that is no longer the batch's current one (after a stop and reschedule) cancels
        // itself instead of competing with the live task.
        if (batch.task != task) {
            task.cancel();
            return;
        }
        if (!acceptingWork || !autoPlant) {
            stopReplantBatch(worldBatches, chunkKey, batch, task);
            return;
        }
        var world = Bukkit.getWorld(batch.worldId);
        if (world == null) {
            stopReplantBatch(worldBatches, chunkKey, batch, task);
            return;
        }
        // The queue size is captured before the loop because failed positions are re-enqueued
        // during it; each position is visited at most once per tick, and at most 128 per tick.
        int pendingThisPass = batch.order.size();
        int work = Math.min(pendingThisPass, REPLANT_MAX_ENTRIES_PER_TICK);
        for (int i = 0; i < work; i++) {
            if (!acceptingWork || batch.task != task || worldBatches.get(chunkKey) != batch) {
                stopReplantBatch(worldBatches, chunkKey, batch, task);
                return;
            }
            long position = batch.order.dequeueLong();
            long state = batch.entries.get(position);
            // Position removed after it was enqueued (duplicate or aborted add); its stale queue
            // slot is skipped.
            if (state == 0L) continue;
            int materialOrdinal = (int) (state >>> 32);
            int triesLeft = (int) state;
            // Guards against a state whose ordinal no longer maps to a Material.
            if (materialOrdinal < 0 || materialOrdinal >= MATERIAL_COUNT) {
                batch.entries.remove(position);
                continue;
            }
            if (tryReplantAt(world, unpackBlockX(position), unpackBlockY(position), unpackBlockZ(position), MATERIALS[materialOrdinal])) {
                batch.entries.remove(position);
                continue;
            }
            // Each failed tick costs one try; with replantTries = 20 a position is retried for at
            // most 20 ticks, one per tick.
            if (--triesLeft <= 0) {
                batch.entries.remove(position);
                continue;
            }
            // Repacks as in startReplantTask: ordinal in the high 32 bits, remaining tries in the
            // low 32 bits.
            batch.entries.put(position, ((long) materialOrdinal << 32) | ((long) triesLeft & 0xFFFFFFFFL));
            batch.order.enqueue(position);
        }
        // Only an empty entry map ends the task; leftover stale queue slots alone do not keep it
        // running for long, since they are drained without work.
        if (batch.entries.isEmpty()) stopReplantBatch(worldBatches, chunkKey, batch, task);
    }

    private void stopReplantBatch(ConcurrentHashMap<Long, ReplantBatch> worldBatches, long chunkKey, ReplantBatch batch, ScheduledTask task) {
        synchronized (batch) {
            // Clears the task only if it is still this one, so a stop from an old task cannot
            // clear a newer one.
            if (batch.task == task) batch.task = null;
        }
        // The two-argument remove detaches only this exact batch, never a replacement created for
        // the same chunk.
        worldBatches.remove(chunkKey, batch);
        try {
            task.cancel();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns true when the position needs no more tries (replanted or already holding the plant),
     * false to retry later.
     */
    private boolean tryReplantAt(World w, int x, int y, int z, Material plantType) {
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) return false;
        if (plantType == Material.SUGAR_CANE || plantType == Material.CACTUS) {
            // Sugar cane and cactus checks read the four horizontal neighbours, which may lie in
            // adjacent chunks, so the whole 3x3 block area must be owned by this region.
            if (!Bukkit.isOwnedByCurrentRegion(w, (x - 1) >> 4, (z - 1) >> 4, (x + 1) >> 4, (z + 1) >> 4)) return false;
        } else if (!Bukkit.isOwnedByCurrentRegion(w, cx, cz)) {
            return false;
        }
        Block b = w.getBlockAt(x, y, z);
        Material current = b.getType();
        // Something already regrew the plant; count it as done.
        if (current == plantType) return true;
        // An occupied, different block is not overwritten; the position is retried until its tries
        // run out.
        if (!current.isAir()) return false;
        if (plantType == Material.SUGAR_CANE) {
            if (!canReplantSugarCaneBase(b)) return false;
            // Physics is off so the new block does not immediately re-check survival and break.
            b.setType(Material.SUGAR_CANE, false);
            return true;
        }
        if (plantType == Material.CACTUS) {
            if (!canReplantCactusBase(b)) return false;
            b.setType(Material.CACTUS, false);
            return true;
        }
        Material soil = b.getRelative(0, -1, 0).getType();
        if (plantType == Material.NETHER_WART) {
            if (soil != Material.SOUL_SAND) return false;
        } else {
            if (soil != Material.FARMLAND) return false;
        }
        b.setType(plantType, false);
        BlockData bd = b.getBlockData();
        // Crops are reset to age 0 so a replant never yields a fully grown crop for free.
        if (bd instanceof org.bukkit.block.data.Ageable a) {
            a.setAge(0);
            b.setBlockData(a, false);
        }
        return true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBonemealPlayer(PlayerInteractEvent e) {
        if (!bonemealMaxGrow) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        EquipmentSlot hand = e.getHand();
        if (hand == null) return;
        Player player = e.getPlayer();
        if (player == null) return;
        // When the main hand holds bone meal the main-hand event handles the click; skipping the
        // off-hand event avoids using bone meal twice for one click.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = player.getInventory().getItemInMainHand();
            if (!isEmpty(main) && main.getType() == Material.BONE_MEAL) return;
        }
        ItemStack item = e.getItem();
        if (isEmpty(item)) return;
        if (item.getType() != Material.BONE_MEAL) return;
        Block clicked = e.getClickedBlock();
        if (clicked == null) return;
        if (shouldSkipBonemealOverride(clicked)) return;
        long key = blockKey(clicked);
        // The per-block pending key stops re-entrant or concurrent handling of the same block,
        // including a dispenser task still queued for it; the finally below always releases it.
        if (!bonemealPending.add(key)) return;
        try {
            List<Block> targets = resolveBonemealTargets(clicked);
            if (targets.isEmpty()) return;
            boolean anyChanged = false;
            for (Block b : targets) {
                if (b == null) continue;
                if (shouldSkipBonemealOverride(b)) continue;
                if (applyBonemealMax(b)) {
                    anyChanged = true;
                }
            }
            if (!anyChanged) return;
            // Cancelled only when something changed, so vanilla bone meal still runs on blocks
            // this override does not grow.
            e.setCancelled(true);
            if (player.getGameMode() != GameMode.CREATIVE) {
                takeOneFromHand(player, hand);
            }
            clicked.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, clicked.getLocation().add(0.5, 0.7, 0.5), 12, 0.35, 0.35, 0.35, 0.0);
            Sound s = soundByKey("item.bone_meal.use");
            if (s != null) {
                clicked.getWorld().playSound(clicked.getLocation(), s, SoundCategory.BLOCKS, 1.0f, 1.0f);
            }
        } finally {
            bonemealPending.remove(key);
        }
    }

    private boolean shouldSkipBonemealOverride(Block b) {
        if (b == null) return true;
        Material t = b.getType();
        if (t == null || t.isAir()) return true;
        return BONEMEAL_BLOCKED_MATERIALS[t.ordinal()];
    }

    private List<Block> resolveBonemealTargets(Block source) {
        if (source == null) return List.of();
        // Sugar cane, cactus, bamboo and ageable blocks are grown in place; anything else is
        // treated as a support whose attached growables are collected.
        if (isDirectBonemealTarget(source)) return List.of(source);
        ObjectArrayList<Block> out = new ObjectArrayList<>(7);
        LongOpenHashSet seen = new LongOpenHashSet(8);
        tryAddBonemealTarget(out, seen, source);
        tryAddBonemealTarget(out, seen, source.getRelative(BlockFace.UP));
        for (BlockFace f : BONEMEAL_NEIGHBORS) {
            Block candidate = source.getRelative(f);
            if (candidate == null) continue;
            // Only neighbours that hang off the clicked block (by facing, or cave vines below it)
            // are added.
            if (!isAttachedBonemealTargetTo(source, candidate)) continue;
            tryAddBonemealTarget(out, seen, candidate);
        }
        return out;
    }

    private void tryAddBonemealTarget(ObjectArrayList<Block> out, LongOpenHashSet seen, Block b) {
        if (b == null) return;
        if (shouldSkipBonemealOverride(b)) return;
        if (seen.add(posKey(b))) out.add(b);
    }

    private boolean isAttachedBonemealTargetTo(Block support, Block candidate) {
        if (support == null || candidate == null) return false;
        var ct = candidate.getType();
        BlockData bd;
        try {
            bd = candidate.getBlockData();
        } catch (RuntimeException e) {
            return false;
        }
        boolean bonemealCandidate = bd instanceof org.bukkit.block.data.Ageable;
        if (!bonemealCandidate) {
            if (ct == Material.CAVE_VINES || ct == Material.CAVE_VINES_PLANT) bonemealCandidate = true;
        }
        if (!bonemealCandidate) return false;
        if (bd instanceof Directional dir) {
            BlockFace f;
            try {
                f = dir.getFacing();
            } catch (RuntimeException e) {
                f = null;
            }
            if (f != null) {
                try {
                    Block a = candidate.getRelative(f.getOppositeFace());
                    // A Directional crop counts as attached when the support is on either side
                    // along its facing axis.
                    if (a != null && blockKey(a) == blockKey(support)) return true;
                    Block b = candidate.getRelative(f);
                    if (b != null && blockKey(b) == blockKey(support)) return true;
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (ct == Material.CAVE_VINES || ct == Material.CAVE_VINES_PLANT) {
            try {
                Block up = candidate.getRelative(BlockFace.UP);
                return up != null && blockKey(up) == blockKey(support);
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    private boolean isDirectBonemealTarget(Block b) {
        if (b == null) return false;
        Material t = b.getType();
        if (t == Material.SUGAR_CANE) return true;
        if (t == Material.CACTUS) return true;
        if (t == Material.BAMBOO) return true;
        if (t == Material.BAMBOO_SAPLING) return true;
        try {
            BlockData bd = b.getBlockData();
            return bd instanceof org.bukkit.block.data.Ageable;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBonemealDispenser(BlockDispenseEvent e) {
        if (!bonemealMaxGrow) return;
        ItemStack item = e.getItem();
        if (isEmpty(item)) return;
        if (item.getType() != Material.BONE_MEAL) return;
        Block src = e.getBlock();
        if (src == null) return;
        if (src.getType() != Material.DISPENSER) return;
        BlockData bd = src.getBlockData();
        if (!(bd instanceof Directional d)) return;
        BlockFace facing = d.getFacing();
        Block target = src.getRelative(facing);
        if (target == null) return;
        if (shouldSkipBonemealOverride(target)) return;
        // A target with nothing this override grows (grass, moss) is left to vanilla bone meal.
        boolean growable = false;
        for (Block b : resolveBonemealTargets(target)) growable |= isDirectBonemealTarget(b) || isSaplingMaterial(b.getType());
        if (!growable) return;
        long key = blockKey(target);
        if (!bonemealPending.add(key)) return;
        // Cancelled up front so the vanilla dispense does not consume or apply bone meal; the
        // delayed task consumes it itself and drops one back out if nothing grew.
        e.setCancelled(true);
        UUID wid = src.getWorld().getUID();
        int sx = src.getX();
        int sy = src.getY();
        int sz = src.getZ();
        int tx = target.getX();
        int ty = target.getY();
        int tz = target.getZ();
        // The work is deferred one tick on the dispenser's region, and everything is re-read by
        // coordinates because the block may change meanwhile.
        Bukkit.getRegionScheduler().runDelayed(this, src.getWorld(), sx >> 4, sz >> 4, task -> {
            try {
                if (!bonemealMaxGrow) return;
                World w = Bukkit.getWorld(wid);
                if (w == null) return;
                // Ownership spans the dispenser and the target widened by 2 on each side, covering
                // blocks the growth code may touch around the target.
                int minChunkX = Math.floorDiv(Math.min(sx, tx - 2), 16);
                int maxChunkX = Math.floorDiv(Math.max(sx, tx + 2), 16);
                int minChunkZ = Math.floorDiv(Math.min(sz, tz - 2), 16);
                int maxChunkZ = Math.floorDiv(Math.max(sz, tz + 2), 16);
                if (!Bukkit.isOwnedByCurrentRegion(w, minChunkX, minChunkZ, maxChunkX, maxChunkZ)) return;
                if (!w.isChunkLoaded(sx >> 4, sz >> 4)) return;
                Block dispBlock = w.getBlockAt(sx, sy, sz);
                if (dispBlock.getType() != Material.DISPENSER) return;
                var blockState = dispBlock.getState();
                if (!(blockState instanceof Dispenser disp)) return;
                var inv = disp.getSnapshotInventory();
                // Edits go to the snapshot inventory, and update(true, false) writes it back;
                // without the update the removal would be lost.
                if (!consumeOneFromDispenser(inv, Material.BONE_MEAL)) return;
                disp.update(true, false);
                if (!w.isChunkLoaded(tx >> 4, tz >> 4)) return;
                Block base = w.getBlockAt(tx, ty, tz);
                List<Block> targets = resolveBonemealTargets(base);
                boolean anyChanged = false;
                for (Block b : targets) {
                    if (b == null) continue;
                    if (shouldSkipBonemealOverride(b)) continue;
                    if (applyBonemealMax(b)) {
                        anyChanged = true;
                    }
                }
                if (anyChanged) {
                    base.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, base.getLocation().add(0.5, 0.7, 0.5), 12, 0.35, 0.35, 0.35, 0.0);
                    Sound s = soundByKey("item.bone_meal.use");
                    if (s != null) {
                        base.getWorld().playSound(base.getLocation(), s, SoundCategory.BLOCKS, 1.0f, 1.0f);
                    }
                } else {
                    // Nothing grew, so one bone meal is ejected out of the dispenser face, 0.7
                    // blocks from centre, much as a normal dispense would.
                    Location dropLoc = dispBlock.getLocation().add(0.5 + facing.getModX() * 0.7, 0.5 + facing.getModY() * 0.7, 0.5 + facing.getModZ() * 0.7);
                    ItemStack drop = new ItemStack(Material.BONE_MEAL, 1);
                    try {
                        Item ent = w.dropItem(dropLoc, drop);
                        ent.setVelocity(new Vector(facing.getModX() * 0.2, facing.getModY() * 0.2, facing.getModZ() * 0.2));
                    } catch (RuntimeException ignored) {
                        w.dropItemNaturally(dropLoc, drop);
                    }
                }
            } catch (RuntimeException ignored) {
            } finally {
                bonemealPending.remove(key);
            }
        }, 1L);
    }

    private boolean consumeOneFromDispenser(Inventory inv, Material type) {
        if (inv == null) return false;
        if (type == null) return false;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (isEmpty(st)) continue;
            if (st.getType() != type) continue;
            int amt = st.getAmount();
            // Amounts of 1 or less clear the slot instead of leaving a zero-sized stack.
            if (amt <= 1) {
                inv.setItem(i, null);
            } else {
                ItemStack newStack = st.clone();
                newStack.setAmount(amt - 1);
                inv.setItem(i, newStack);
            }
            return true;
        }
        return false;
    }

  private boolean applyBonemealMax(Block b) {
    if (b == null) return false;
    Material type = b.getType();

    // The torchflower crop becomes the finished flower directly instead of moving through its
    // remaining ages.
    if (type == Material.TORCHFLOWER_CROP) {
      b.setType(Material.TORCHFLOWER, false);
      return true;
    }
    if (type == Material.PITCHER_CROP) {
      return growPitcherPlant(b);
    }
    if (type == Material.MELON_STEM || type == Material.ATTACHED_MELON_STEM) {
      return forceGrowStemFruit(b, Material.MELON, Material.ATTACHED_MELON_STEM);
    }
    if (type == Material.PUMPKIN_STEM || type == Material.ATTACHED_PUMPKIN_STEM) {
      return forceGrowStemFruit(b, Material.PUMPKIN, Material.ATTACHED_PUMPKIN_STEM);
    }
    if (type == Material.SUGAR_CANE) {
      return growSugarCaneToCap(b, bonemealSugarCaneCap);
    }
    if (type == Material.CACTUS) {
      return growCactusToCap(b, bonemealCactusCap);
    }
    if (type == Material.BAMBOO || type == Material.BAMBOO_SAPLING) {
      return growBambooToCap(b, bonemealBambooCap);
    }
    if (isSaplingMaterial(type)) {
      return growSaplingAsTree(b);
    }

    BlockData bd = b.getBlockData();
    // This is the generic case for crops with an age. It returns false when the crop is already
    // fully grown, so callers can tell that nothing changed.
    if (bd instanceof org.bukkit.block.data.Ageable age) {
      if (age.getAge() >= age.getMaximumAge()) return false;
      age.setAge(age.getMaximumAge());
      b.setBlockData(age, false);
      return true;
    }
    return false;
  }

  private boolean isStemFruitPresent(Block stem, Material fruit) {
    if (stem == null || fruit == null) return false;
    if (stem.getRelative(BlockFace.NORTH).getType() == fruit) return true;
    if (stem.getRelative(BlockFace.SOUTH).getType() == fruit) return true;
    if (stem.getRelative(BlockFace.EAST).getType() == fruit) return true;
    return stem.getRelative(BlockFace.WEST).getType() == fruit;
  }

  private void restoreSavedBlocks(
      World world, Long2ObjectOpenHashMap<BlockData> saved, boolean airOnly,
      MaterialTraits traits) {
    // fastIterator may reuse the entry object, so the key and value are read before the next call.
    ObjectIterator<Long2ObjectMap.Entry<BlockData>> iterator = saved.long2ObjectEntrySet().fastIterator();
    while (iterator.hasNext()) {
      Long2ObjectMap.Entry<BlockData> entry = iterator.next();
      long position = entry.getLongKey();
      Block at = world.getBlockAt(
          unpackBlockX(position), unpackBlockY(position), unpackBlockZ(position));
      Material current = at.getType();
      if ((airOnly && current.isAir())
          || (!airOnly && canOverwriteToRestoreSapling(current, traits))) {
        at.setBlockData(entry.getValue(), false);
      }
    }
  }

  private boolean growSaplingAsTree(Block b) {
    Material type = b.getType();
    TreeType mega2x2 = get2x2TreeType(type);
    TreeType baseType = SAPLING_TREE_TYPES[type.ordinal()];

    if (mega2x2 != null) {
      // Any of up to four 2x2 groups may contain this sapling. Each one is tried in turn, and a
      // failure in every group means no single-sapling fallback.
      List<Block> corners = find2x2SaplingCorners(b, type);
      if (!corners.isEmpty()) {
        for (Block corner : corners) {
          if (tryGenerateTreeForced(corner, mega2x2, true)) return true;
        }
        return false;
      }

      // Dark oak and pale oak grow only as 2x2. A lone sapling of those types is left unchanged.
      if (is2x2OnlySapling(type)) return false;
      if (baseType == null) return false;
      return tryGenerateTreeForced(b, baseType, false);
    }

    if (baseType == null) return false;
    return tryGenerateTreeForced(b, baseType, false);
  }

  private boolean is2x2OnlySapling(Material sapling) {
    return sapling == Material.DARK_OAK_SAPLING || sapling == Material.PALE_OAK_SAPLING;
  }

  private TreeType get2x2TreeType(Material sapling) {
    // For spruce, each call picks one of the two mega variants at random.
    if (sapling == Material.SPRUCE_SAPLING) {
      return ThreadLocalRandom.current().nextBoolean() ? TreeType.MEGA_REDWOOD : TreeType.MEGA_PINE;
    }
    if (sapling == Material.JUNGLE_SAPLING) return TreeType.JUNGLE;
    if (sapling == Material.DARK_OAK_SAPLING) return TreeType.DARK_OAK;
    if (sapling == Material.PALE_OAK_SAPLING) return TreeType.PALE_OAK;
    return null;
  }

  // Retries with increasingly aggressive clearing: nothing, nearby saplings, canopy space, then logs too.
  private boolean tryGenerateTreeForced(Block corner, TreeType treeType, boolean is2x2) {
    if (tryGenerateTreeOnce(corner, treeType, is2x2, 0, false, false)) return true;

    // The second attempt clears saplings within 1 block of a single footprint or 2 blocks of a 2x2
    // footprint. Only 2x2 trees go on to clear the canopy and then logs, because single trees stop
    // after two tries.
    int clearRadius = is2x2 ? 2 : 1;
    if (tryGenerateTreeOnce(corner, treeType, is2x2, clearRadius, false, false)) return true;

    if (is2x2) {
      if (tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, false)) return true;
      return tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, true);
    }
    return false;
  }

  private boolean tryGenerateTreeOnce(
      Block corner, TreeType treeType, boolean is2x2, int extraSaplingClearRadius,
      boolean clearCanopySpace, boolean clearHardOverlapBlocks) {
    if (corner == null || treeType == null) return false;

    World w = corner.getWorld();
    MaterialTraits traits = materialTraits;
    int y = corner.getY();
    int cornerX = corner.getX();
    int cornerZ = corner.getZ();

    int fx0 = cornerX;
    int fx1 = cornerX + (is2x2 ? 1 : 0);
    int fz0 = cornerZ;
    int fz1 = cornerZ + (is2x2 ? 1 : 0);

    // Protected saplings are recorded before anything is cleared, so that neighbours wiped by the
    // canopy can be put back after a successful grow. Jungle trees use radius 5 because their
    // canopy is the widest here.
    int protectRadius = (treeType == TreeType.JUNGLE) ? 5 : (is2x2 ? 3 : 2);
    // The chunk check must cover the widest area any pass below may touch, so it takes the largest
    // of all the radii in use.
    int accessRadius = Math.max(Math.max(protectRadius, extraSaplingClearRadius), overlapRadiusFor(treeType));
    if (clearCanopySpace) {
      accessRadius = Math.max(accessRadius, overlapRadiusFor(treeType));
      if (clearHardOverlapBlocks) {
        accessRadius = Math.max(accessRadius, hardOverlapRadiusFor(treeType));
      }
    }
    int minChunkX = Math.floorDiv(cornerX - accessRadius, 16);
    int maxChunkX = Math.floorDiv(fx1 + accessRadius, 16);
    int minChunkZ = Math.floorDiv(cornerZ - accessRadius, 16);
    int maxChunkZ = Math.floorDiv(fz1 + accessRadius, 16);
    // All chunks the edits may touch must belong to the current region, or block access would
    // cross region threads. Example: cornerX=30 with accessRadius 10 spans chunks floorDiv(20,16)=1 to
    // floorDiv(41,16)=2 for a 2x2 (fx1=31).
    if (!Bukkit.isOwnedByCurrentRegion(w, minChunkX, minChunkZ, maxChunkX, maxChunkZ)) return false;

    boolean success = false;

    BlockData savedNW = corner.getBlockData();
    Block ne = corner.getRelative(1, 0, 0);
    Block sw = corner.getRelative(0, 0, 1);
    Block se = corner.getRelative(1, 0, 1);
    BlockData savedNE = null;
    BlockData savedSW = null;
    BlockData savedSE = null;
    if (is2x2) {
      savedNE = ne.getBlockData();
      savedSW = sw.getBlockData();
      savedSE = se.getBlockData();
    }

    Long2ObjectOpenHashMap<BlockData> extraClearedSaplings = new Long2ObjectOpenHashMap<>(32);
    Long2ObjectOpenHashMap<BlockData> canopyCleared = new Long2ObjectOpenHashMap<>(512);
    Long2ObjectOpenHashMap<BlockData> protectedSaplings = new Long2ObjectOpenHashMap<>(256);
    collectProtectedSaplings(w, fx0, fx1, fz0, fz1, y, protectRadius, protectedSaplings, traits);

    try {
      corner.setType(Material.AIR, false);
      if (is2x2) {
        ne.setType(Material.AIR, false);
        sw.setType(Material.AIR, false);
        se.setType(Material.AIR, false);
      }

      if (extraSaplingClearRadius > 0) {
        int minX = cornerX - extraSaplingClearRadius;
        int maxX = cornerX + (is2x2 ? 1 : 0) + extraSaplingClearRadius;
        int minZ = cornerZ - extraSaplingClearRadius;
        int maxZ = cornerZ + (is2x2 ? 1 : 0) + extraSaplingClearRadius;

        for (int x = minX; x <= maxX; x++) {
          for (int z = minZ; z <= maxZ; z++) {
            boolean inFootprint = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
            if (inFootprint) continue;

            Block at = w.getBlockAt(x, y, z);
            Material t = at.getType();
            if (isSaplingMaterial(t, traits)) {
              extraClearedSaplings.put(posKey(x, y, z), at.getBlockData());
              at.setType(Material.AIR, false);
            }
          }
        }
      }

      if (clearCanopySpace) {
        int r = overlapRadiusFor(treeType);
        int h = overlapHeightFor(treeType);
        int minX = cornerX - r;
        int maxX = cornerX + (is2x2 ? 1 : 0) + r;
        int minZ = cornerZ - r;
        int maxZ = cornerZ + (is2x2 ? 1 : 0) + r;
        int maxY = Math.min(w.getMaxHeight() - 1, y + h);

        // This pass clears soft blocks and logs at the base, from y to y+2, around the footprint.
        // The trunk cells themselves are skipped. The map keeps only the first saved state of each
        // position, so a later pass never overwrites the original with air.
        if (clearHardOverlapBlocks) {
          int hr = hardOverlapRadiusFor(treeType);
          int hMinX = cornerX - hr;
          int hMaxX = cornerX + (is2x2 ? 1 : 0) + hr;
          int hMinZ = cornerZ - hr;
          int hMaxZ = cornerZ + (is2x2 ? 1 : 0) + hr;
          int baseTop = Math.min(maxY, y + 2);

          for (int yy = y; yy <= baseTop; yy++) {
            for (int x = hMinX; x <= hMaxX; x++) {
              for (int z = hMinZ; z <= hMaxZ; z++) {
                boolean inFootprint = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
                if (inFootprint) continue;

                Block at = w.getBlockAt(x, yy, z);
                Material m = at.getType();
                if (!m.isAir() && isBaseHardClearableForOverlap(m, traits)) {
                  long key = posKey(x, yy, z);
                  if (!canopyCleared.containsKey(key)) {
                    canopyCleared.put(key, at.getBlockData());
                    at.setType(Material.AIR, false);
                  } else {
                    at.setType(Material.AIR, false);
                  }
                }
              }
            }
          }
        }

        // Soft blocks start at y+1, since the base layer was handled above or holds saplings. maxY
        // is clamped below the world's max height.
        for (int yy = y + 1; yy <= maxY; yy++) {
          for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
              Block at = w.getBlockAt(x, yy, z);
              Material m = at.getType();
              if (!m.isAir() && isSoftClearableForOverlap(m, traits)) {
                long key = posKey(x, yy, z);
                if (!canopyCleared.containsKey(key)) {
                  canopyCleared.put(key, at.getBlockData());
                  at.setType(Material.AIR, false);
                } else {
                  at.setType(Material.AIR, false);
                }
              }
            }
          }
        }

        // Logs are cleared only from a per-type height offset upward, which leaves room near the
        // ground for nearby trunks. For example, mega spruce starts at y+4 and jungle at y.
        if (clearHardOverlapBlocks) {
          int hr = hardOverlapRadiusFor(treeType);
          int hardMinY = y + hardClearMinYOffsetFor(treeType);
          int hMinX = cornerX - hr;
          int hMaxX = cornerX + (is2x2 ? 1 : 0) + hr;
          int hMinZ = cornerZ - hr;
          int hMaxZ = cornerZ + (is2x2 ? 1 : 0) + hr;

          for (int yy = Math.max(hardMinY, y); yy <= maxY; yy++) {
            for (int x = hMinX; x <= hMaxX; x++) {
              for (int z = hMinZ; z <= hMaxZ; z++) {
                Block at = w.getBlockAt(x, yy, z);
                Material m = at.getType();
                if (!m.isAir() && isHardClearableForOverlap(m, traits)) {
                  long key = posKey(x, yy, z);
                  if (!canopyCleared.containsKey(key)) {
                    canopyCleared.put(key, at.getBlockData());
                    at.setType(Material.AIR, false);
                  } else {
                    at.setType(Material.AIR, false);
                  }
                }
              }
            }
          }
        }
      }

      // Saplings in the footprint are set to air first; the generator needs that space free to
      // place a trunk at the corner.
      success = w.generateTree(corner.getLocation(), ThreadLocalRandom.current(), treeType);
      // generateTree may report failure even though a trunk was placed in the footprint
      if (!success) {
        if (!corner.getType().isAir()) {
          success = true;
        }
        if (is2x2 && (!ne.getType().isAir() || !sw.getType().isAir() || !se.getType().isAir())) {
          success = true;
        }
      }
      if (!success) return false;

      // Protected saplings were never cleared on purpose, but the new canopy may have covered
      // them. They are written back over air, leaves, tree-replaceable blocks, vines, hanging
      // moss, lichen or cocoa, not over logs. Cleared canopy blocks return only where the tree
      // left air.
      restoreSavedBlocks(w, protectedSaplings, false, traits);
      restoreSavedBlocks(w, extraClearedSaplings, false, traits);
      restoreSavedBlocks(w, canopyCleared, true, traits);
      return true;

    } catch (RuntimeException e) {
      return false;
    } finally {
      // On failure, only footprint cells that are still air get their saplings back, so nothing
      // the generator left there is overwritten. Blocks cleared around the tree are restored only
      // where air remains.
      if (!success) {
        if (corner.getType().isAir()) corner.setBlockData(savedNW, false);
        if (is2x2) {
          if (ne.getType().isAir()) ne.setBlockData(savedNE, false);
          if (sw.getType().isAir()) sw.setBlockData(savedSW, false);
          if (se.getType().isAir()) se.setBlockData(savedSE, false);
        }
        restoreSavedBlocks(w, extraClearedSaplings, true, traits);
        restoreSavedBlocks(w, canopyCleared, true, traits);
      }
    }
  }

  private void collectProtectedSaplings(
      World w, int fx0, int fx1, int fz0, int fz1, int y, int radius,
      Long2ObjectOpenHashMap<BlockData> out, MaterialTraits traits) {
    int minX = fx0 - radius;
    int maxX = fx1 + radius;
    int minZ = fz0 - radius;
    int maxZ = fz1 + radius;

    for (int x = minX; x <= maxX; x++) {
      for (int z = minZ; z <= maxZ; z++) {
        boolean inFootprint = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
        if (inFootprint) continue;

        Block at = w.getBlockAt(x, y, z);
        Material m = at.getType();
        if (isSaplingMaterial(m, traits)) {
          long key = posKey(x, y, z);
          if (!out.containsKey(key)) {
            out.put(key, at.getBlockData());
          }
        }
      }
    }
  }

  private boolean isSaplingMaterial(Material m) {
    return isSaplingMaterial(m, materialTraits);
  }

  private boolean isSaplingMaterial(Material m, MaterialTraits traits) {
    return m != null && traits.saplings()[m.ordinal()];
  }

  private boolean canOverwriteToRestoreSapling(Material m, MaterialTraits traits) {
    if (m == null) return false;
    if (m.isAir()) return true;
    if (isBottomDecorationThatMayReplaceSaplings(m)) return true;
    if (traits.leaves()[m.ordinal()]) return true;
    if (traits.replaceableByTrees()[m.ordinal()]) return true;
    if (m == Material.GLOW_LICHEN) return true;
    if (m == Material.COCOA) return true;
    return false;
  }

  private boolean isSoftClearableForOverlap(Material m, MaterialTraits traits) {
    return traits.replaceableByTrees()[m.ordinal()]
        || traits.leaves()[m.ordinal()]
        || m == Material.VINE
        || m == Material.GLOW_LICHEN
        || m == Material.PALE_HANGING_MOSS
        || m == Material.COCOA;
  }

  private boolean isHardClearableForOverlap(Material m, MaterialTraits traits) {
    return traits.logs()[m.ordinal()];
  }

  private boolean isBaseHardClearableForOverlap(Material m, MaterialTraits traits) {
    return isSoftClearableForOverlap(m, traits) || isHardClearableForOverlap(m, traits);
  }

  private int hardOverlapRadiusFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 3;
      case JUNGLE -> 6;
      case DARK_OAK -> 2;
      case PALE_OAK -> 2;
      default -> 2;
    };
  }

  private int hardClearMinYOffsetFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 4;
      case JUNGLE -> 0;
      default -> 3;
    };
  }

  private boolean isBottomDecorationThatMayReplaceSaplings(Material m) {
    return m == Material.VINE || m == Material.PALE_HANGING_MOSS;
  }

  private int overlapRadiusFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 6;
      case JUNGLE -> 10;
      case DARK_OAK -> 5;
      case PALE_OAK -> 5;
      default -> 4;
    };
  }

  private int overlapHeightFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 40;
      case JUNGLE -> 60;
      case DARK_OAK -> 20;
      case PALE_OAK -> 22;
      default -> 20;
    };
  }

  /**
   * The checks assume the clicked block is one of the four cells in a 2x2, with the group's
   * north-west corner at (0,0), (-1,0), (0,-1) or (-1,-1) from it.
   */
  private List<Block> find2x2SaplingCorners(Block b, Material type) {
    if (b == null || type == null) return List.of();
    World w = b.getWorld();
    int bx = b.getX();
    int by = b.getY();
    int bz = b.getZ();
    ObjectArrayList<Block> corners = new ObjectArrayList<>(4);

    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx, by, bz), type);
    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx - 1, by, bz), type);
    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx, by, bz - 1), type);
    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx - 1, by, bz - 1), type);
    return corners;
  }

  private void tryAdd2x2SaplingCorner(ObjectArrayList<Block> corners, Block corner, Material type) {
    if (is2x2Sapling(corner, type)) {
      corners.add(corner);
    }
  }

  /**
   * The block passed in is the corner with the lowest x and z. All four cells, including +x, +z
   * and the diagonal, must match the given sapling type.
   */
  private boolean is2x2Sapling(Block nw, Material type) {
    return nw.getType() == type
        && nw.getRelative(1, 0, 0).getType() == type
        && nw.getRelative(0, 0, 1).getType() == type
        && nw.getRelative(1, 0, 1).getType() == type;
  }

  private boolean forceGrowStemFruit(Block stem, Material fruitType, Material attachedStemType) {
    if (stem == null) return false;
    boolean changed = false;

    BlockData bd = stem.getBlockData();
    if (bd instanceof org.bukkit.block.data.Ageable age && age.getAge() < age.getMaximumAge()) {
      age.setAge(age.getMaximumAge());
      stem.setBlockData(age, false);
      changed = true;
    }

    // If a fruit is already next to the stem, only the age is raised, because a stem may attach to
    // just one fruit.
    if (isStemFruitPresent(stem, fruitType)) return changed;

    // Faces are tried in a fixed order (N, S, E, W). The fruit goes in the first air cell that has
    // a block below it other than air, water or lava.
    for (BlockFace f : HORIZONTAL_FACES) {
      Block target = stem.getRelative(f);
      if (target.getType().isAir()) {
        Block below = target.getRelative(BlockFace.DOWN);
        Material belowType = below.getType();
        if (!belowType.isAir()
            && belowType != Material.WATER
            && belowType != Material.LAVA) {

          target.setType(fruitType, false);

          // Switching to the attached type resets the block data, so the facing is set after the
          // swap and made to point at the new fruit.
          stem.setType(attachedStemType, false);
          BlockData newBd = stem.getBlockData();
          if (newBd instanceof Directional dir) {
            dir.setFacing(f);
            stem.setBlockData(dir, false);
          }
          return true;
        }
      }
    }
    return changed;
  }

  /**
   * Walks down while the block below has the same type, stopping at the world's minimum height.
   * The block returned is the lowest one in the column.
   */
  private Block getColumnBase(Block any, Material type) {
    if (any == null) return null;
    Block cur = any;
    World w = cur.getWorld();
    int minY = w.getMinHeight();
    while (cur.getY() > minY) {
      Block below = cur.getRelative(BlockFace.DOWN);
      if (below.getType() != type) break;
      cur = below;
    }
    return cur;
  }

  /**
   * Counts contiguous blocks of this type upward from the base. The count stops at hardCap or at
   * the world's max height, and a base that doesn't match gives 0.
   */
  private int getColumnHeight(Block base, Material type, int hardCap) {
    if (base == null) return 0;
    World w = base.getWorld();
    int maxY = w.getMaxHeight();
    Block cur = base;
    int h = 0;
    // h is checked after it is incremented, so a hardCap of 0 or less still returns 1 for a
    // matching base.
    while (cur.getY() < maxY && cur.getType() == type) {
      h++;
      if (h >= hardCap) break;
      cur = cur.getRelative(BlockFace.UP);
    }
    return h;
  }

    // Sugar cane
    private boolean growSugarCaneToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.SUGAR_CANE);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.SUGAR_CANE, cap);
        if (before >= cap) return false;

        boolean changed = false;
        // Fills upward from the current top and stops at the first non-air block, so the column
        // may end below cap.
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.SUGAR_CANE, false);
            changed = true;
        }
        return changed;
    }

    // Cactus
    private boolean growCactusToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.CACTUS);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.CACTUS, cap);
        if (before >= cap) return false;

        boolean changed = false;
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            // Each new cactus block needs air over cactus, sand or red sand, and a clear check on
            // all four sides.
            if (!canPlaceCactus(placeAt)) break;
            placeAt.setType(Material.CACTUS, false);
            changed = true;
        }
        return changed;
    }

    private boolean canPlaceCactus(Block b) {
        if (b == null) return false;

        if (!b.getType().isAir()) return false;

        Block below = b.getRelative(BlockFace.DOWN);
        Material belowType = below.getType();
        if (belowType != Material.CACTUS && belowType != Material.SAND && belowType != Material.RED_SAND) return false;

        if (!isCactusSideOk(b.getRelative(BlockFace.NORTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.SOUTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.EAST))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.WEST))) return false;

        return true;
    }

    // Bamboo
    private Block getBambooBaseBlock(Block any) {
        if (any == null) return null;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) {
            return any;
        }

        Block cur = any;
        World w = cur.getWorld();
        int minY = w.getMinHeight();

        // Walks down through bamboo and saplings, stopping at the world's minimum height, so the
        // base is the lowest stalk block.
        while (cur.getY() > minY) {
            Block below = cur.getRelative(BlockFace.DOWN);
            Material bt = below.getType();
            if (bt != Material.BAMBOO && bt != Material.BAMBOO_SAPLING) break;
            cur = below;
        }
        return cur;
    }

    private int getBambooHeightFromBase(Block base) {
        if (base == null) return 0;

        World w = base.getWorld();
        int x = base.getX();
        int y = base.getY();
        int z = base.getZ();

        int height = 0;
        int maxY = w.getMaxHeight();

        while (y < maxY) {
            Block cur = w.getBlockAt(x, y, z);
            Material t = cur.getType();
            if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) break;

            height++;
            y++;

            // Hard cap of 256 on the scan so the count has an upper bound whatever the column
            // holds.
            if (height >= 256) break;
        }

        return height;
    }

    private boolean growBambooToCap(Block any, int cap) {
        if (any == null) return false;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) return false;

        Block base = getBambooBaseBlock(any);
        if (base == null) return false;

        int before = getBambooHeightFromBase(base);
        if (before >= cap) return false;

        boolean changed = false;

        // A sapling base turns into a bamboo stalk before growing, so the column is all BAMBOO.
        if (base.getType() == Material.BAMBOO_SAPLING) {
            base.setType(Material.BAMBOO, false);
            changed = true;
        }

        // A column of height 0 cannot reach this point, but the max keeps index 0, the base, from
        // being placed over.
        int height = Math.max(1, before);

        for (int i = height; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.BAMBOO, false);
            setBambooLeavesSafe(placeAt, Bamboo.Leaves.NONE);
            height++;
            changed = true;
        }

        // Leaves follow the final height. The top block gets large leaves and the one below it
        // gets small leaves, like a grown stalk.
        if (height > 0) {
            fixBambooTopLeaves(base, height);
        }

        return changed;
    }

    private void fixBambooTopLeaves(Block base, int height) {
        if (base == null) return;
        if (height <= 0) return;

        Block top = base.getRelative(0, height - 1, 0);
        setBambooLeavesSafe(top, Bamboo.Leaves.LARGE);

        if (height >= 2) {
            Block belowTop = base.getRelative(0, height - 2, 0);
            setBambooLeavesSafe(belowTop, Bamboo.Leaves.SMALL);
        }
    }

    /**
     * Sets leaves only where the block data is Bamboo. Errors are swallowed so one bad block does
     * not stop the growth.
     */
    private void setBambooLeavesSafe(Block b, Bamboo.Leaves leaves) {
        if (b == null) return;
        try {
            BlockData bd = b.getBlockData();
            if (bd instanceof Bamboo bamboo) {
                bamboo.setLeaves(leaves);
                b.setBlockData(bamboo, false);
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Player + drops
    private void takeOneFromHand(Player player, EquipmentSlot hand) {
        // Picks the stack from the hand that was used. Only bone meal is consumed, so other items
        // in that hand are never touched.
        ItemStack held = hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand();

        if (isEmpty(held)) return;
        if (held.getType() != Material.BONE_MEAL) return;

        int amt = held.getAmount();
        if (amt <= 1) {
            if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(null);
            else player.getInventory().setItemInOffHand(null);
            return;
        }

        // A clone with one less is written back, rather than changing the live stack in place.
        held = held.clone();
        held.setAmount(amt - 1);

        if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(held);
        else player.getInventory().setItemInOffHand(held);
    }

    private boolean growPitcherPlant(Block crop) {
        Block below = crop.getRelative(BlockFace.DOWN);
        if (below.getType() != Material.FARMLAND) return false;

        Block top = crop.getRelative(BlockFace.UP);
        if (!top.getType().isAir()) return false;

        // Both halves are placed first, and then each half is set, so the pair forms one two-block
        // pitcher plant. Physics is off so neither half breaks while the other is unset.
        crop.setType(Material.PITCHER_PLANT, false);
        top.setType(Material.PITCHER_PLANT, false);

        BlockData bdBottom = crop.getBlockData();
        if (bdBottom instanceof Bisected bottomBisected) {
            bottomBisected.setHalf(Bisected.Half.BOTTOM);
            crop.setBlockData(bottomBisected, false);
        }

        BlockData bdTop = top.getBlockData();
        if (bdTop instanceof Bisected topBisected) {
            topBisected.setHalf(Bisected.Half.TOP);
            top.setBlockData(topBisected, false);
        }

        return true;
    }

    private boolean isAgeBasedCrop(Material cropType) {
        return cropType == Material.WHEAT ||
                cropType == Material.CARROTS ||
                cropType == Material.POTATOES ||
                cropType == Material.BEETROOTS ||
                cropType == Material.NETHER_WART ||
                cropType == Material.TORCHFLOWER_CROP ||
                cropType == Material.PITCHER_CROP ||
                cropType == Material.MELON_STEM ||
                cropType == Material.PUMPKIN_STEM ||
                cropType == Material.ATTACHED_MELON_STEM ||
                cropType == Material.ATTACHED_PUMPKIN_STEM;
    }

    private Material getReplantSeedForCrop(Material cropType) {
        return switch (cropType) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case NETHER_WART -> Material.NETHER_WART;
            case TORCHFLOWER_CROP -> Material.TORCHFLOWER_SEEDS;
            case PITCHER_CROP -> Material.PITCHER_POD;
            // Attached stems replant as plain stems, from the same seed.
            case MELON_STEM, ATTACHED_MELON_STEM -> Material.MELON_SEEDS;
            case PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM -> Material.PUMPKIN_SEEDS;
            default -> null;
        };
    }

    private Material getReplantPlantForCrop(Material cropType) {
        return switch (cropType) {
            case WHEAT -> Material.WHEAT;
            case CARROTS -> Material.CARROTS;
            case POTATOES -> Material.POTATOES;
            case BEETROOTS -> Material.BEETROOTS;
            case NETHER_WART -> Material.NETHER_WART;
            case TORCHFLOWER_CROP -> Material.TORCHFLOWER_CROP;
            case PITCHER_CROP -> Material.PITCHER_CROP;
            case MELON_STEM, ATTACHED_MELON_STEM -> Material.MELON_STEM;
            case PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM -> Material.PUMPKIN_STEM;
            default -> null;
        };
    }

    /**
     * Takes one item of the given type from the first matching drop and removes the entry once it
     * runs out, for example so a seed can go back into replanting.
     */
    private boolean removeOneFromDrops(List<ItemStack> drops, Material type) {
        if (type == null) return false;

        for (int i = 0; i < drops.size(); i++) {
            ItemStack st = drops.get(i);
            if (isEmpty(st)) continue;
            if (st.getType() != type) continue;

            int amt = st.getAmount();
            if (amt <= 1) {
                drops.remove(i);
            } else {
                st.setAmount(amt - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Order of fallbacks: main inventory, then bundles (with bundles inside shulkers when shulkers
     * are enabled), then shulker boxes, and last a drop at dropAt. Each stage gets only what the
     * one before could not store.
     */
    private void giveToPlayerThenContainersThenDrop(Player player, ItemStack stack, Location dropAt) {
        if (isEmpty(stack)) return;

        Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
        if (left == null || left.isEmpty()) return;

        for (ItemStack leftover : left.values()) {
            if (isEmpty(leftover)) continue;

            ItemStack afterContainers = leftover;

            boolean useShulkers = autoPlantUseShulkers;
            boolean useBundles = autoPlantUseBundles;
            int depth = autoPlantBundleMaxDepth;

            if (useBundles) {
                afterContainers = tryPutInBundlesPlayerAndShulkers(player, afterContainers, useShulkers, depth);
            }

            if (!isEmpty(afterContainers) && useShulkers) {
                afterContainers = tryPutInShulkers(player, afterContainers, useBundles, depth);
            }

            if (!isEmpty(afterContainers)) {
                player.getWorld().dropItemNaturally(dropAt, afterContainers);
            }
        }
    }

    private boolean isBundleItem(ItemStack it) {
        return !isEmpty(it) && BUNDLE_MATERIALS[it.getType().ordinal()];
    }

    /**
     * Weight per item is 64 divided by the max stack size: 1 for 64-stacks, 4 for 16-stacks, 64
     * for unstackables. A max stack size that does not divide 64 rounds down, for example 64 / 3 =
     * 21, and one above 64 weighs 1.
     */
    private int bundleUnitWeight(ItemStack it) {
        if (isEmpty(it)) return 0;
        int max = 64;
        try { max = Math.max(1, it.getMaxStackSize()); } catch (RuntimeException ignored) { max = 64; }
        int unit = 64 / max;
        if (unit < 1) unit = 1;
        if (unit > 64) unit = 64;
        return unit;
    }

    private int bundleUsedWeight(List<ItemStack> items) {
        if (items == null || items.isEmpty()) return 0;
        int used = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            int unit = bundleUnitWeight(it);
            long add = (long) unit * Math.max(1, it.getAmount());
            long next = used + add;
            // The sum is done in long and clamped at 64 so large amounts cannot overflow; 64 means
            // the bundle is full.
            used = next > 64 ? 64 : (int) next;
            if (used >= 64) return 64;
        }
        return used;
    }

    /**
     * Works on a copy so edits reach the bundle only through commitBundleItems. Null means the
     * contents could not be read, so callers treat the bundle as unusable.
     */
    private List<ItemStack> mutableBundleItems(BundleMeta bm) {
        if (bm == null) return null;
        List<ItemStack> source;
        try {
            source = bm.getItems();
        } catch (RuntimeException ignored) {
            return null;
        }
        return source == null ? new ArrayList<>() : new ArrayList<>(source);
    }

    private boolean commitBundleItems(ItemStack bundleItem, BundleMeta meta, List<ItemStack> items) {
        try {
            meta.setItems(items);
            return bundleItem.setItemMeta(meta);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private ItemStack tryPutInBundleItem(ItemStack bundleItem, ItemStack toAdd, int depth, boolean allowNestedBundles) {
        // Returns the part of toAdd that did not fit: the same reference when nothing was stored,
        // null when all of it was stored, or a fresh clone holding the rest. Callers test "rem !=
        // toAdd" by identity, so the input reference must never be handed back after a partial
        // store.
        if (isEmpty(bundleItem) || isEmpty(toAdd)) return toAdd;
        if (!isBundleItem(bundleItem)) return toAdd;
        if (depth <= 0) return toAdd;

        ItemStack originalInput = toAdd;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return toAdd;

        List<ItemStack> items = mutableBundleItems(bm);
        if (items == null) return toAdd;

        boolean changed = false;

        if (allowNestedBundles && depth > 1 && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                ItemStack inside = items.get(i);
                if (!isBundleItem(inside)) continue;

                ItemStack updatedInside = inside.clone();
                ItemStack rem = tryPutInBundleItem(updatedInside, toAdd, depth - 1, true);

                // Identity check: the nested call returns toAdd unchanged only when it stored
                // nothing, so any other value means the inner bundle clone was modified and must
                // replace the old entry.
                if (rem != toAdd) {
                    items.set(i, updatedInside);
                    toAdd = rem;
                    changed = true;
                    if (isEmpty(toAdd)) break;
                }
            }
        }

        if (isEmpty(toAdd)) {
            // If the meta cannot be written back, the caller gets the untouched original input, so
            // no items are lost on a failed commit.
            return commitBundleItems(bundleItem, bm, items) ? null : originalInput;
        }

        int used = bundleUsedWeight(items);
        int free = 64 - used;
        if (free <= 0) {
            // Items may already have gone into nested bundles; commit those before reporting that
            // this bundle itself has no room.
            if (changed && !commitBundleItems(bundleItem, bm, items)) return originalInput;
            return toAdd;
        }

        int unit = bundleUnitWeight(toAdd);
        if (unit <= 0) return toAdd;

        // Bundle capacity is 64 weight units. A 16-stack item weighs 4, so with 40 used only 24 /
        // 4 = 6 more fit.
        int maxByWeight = free / unit;
        if (maxByWeight <= 0) {
            if (changed && !commitBundleItems(bundleItem, bm, items)) return originalInput;
            return toAdd;
        }

        int want = Math.min(toAdd.getAmount(), maxByWeight);
        if (want <= 0) return toAdd;

        // Top up similar stacks already in the bundle before adding new entries, so the item list
        // does not fill with partial stacks.
        for (int i = 0; i < items.size() && want > 0; i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            try {
                if (!inside.isSimilar(toAdd)) continue;
            } catch (RuntimeException ignored) {
                continue;
            }

            int insideMax = inside.getMaxStackSize();
            int space = insideMax - inside.getAmount();
            if (space <= 0) continue;

            int add = Math.min(space, want);

            ItemStack enlarged = inside.clone();
            enlarged.setAmount(inside.getAmount() + add);
            items.set(i, enlarged);

            want -= add;
            changed = true;
        }

        // Whatever stays in want after topping up goes in as new stacks of at most the item's max
        // stack size each.
        while (want > 0) {
            int stackMax = toAdd.getMaxStackSize();
            int add = Math.min(stackMax, want);

            ItemStack newStack = toAdd.clone();
            newStack.setAmount(add);
            items.add(newStack);

            want -= add;
            changed = true;
        }

        // The amount removed is maxByWeight-capped, the same figure as the original want, because
        // the two loops above always place all of want.
        int removed = Math.min(toAdd.getAmount(), maxByWeight);
        removed = Math.max(0, removed);

        int remainAmt = toAdd.getAmount() - removed;
        ItemStack remain = null;
        if (remainAmt > 0) {
            remain = toAdd.clone();
            remain.setAmount(remainAmt);
        }

        if (changed && !commitBundleItems(bundleItem, bm, items)) {
            return originalInput;
        }

        return remain;
    }

    private ItemStack tryPutInBundlesInInventory(Inventory inv, ItemStack stack, int depth) {
        if (inv == null) return stack;
        if (isEmpty(stack)) return stack;
        if (depth <= 0) return stack;

        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it = inv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            if (rem == stack) continue;

            // tryPutInBundleItem changed the meta of this stack object, so it is written back to
            // the slot to make sure the inventory holds the change.
            try { inv.setItem(slot, it); } catch (RuntimeException ignored) {}

            stack = rem;
            if (isEmpty(stack)) return null;
        }
        return stack;
    }

    private ItemStack tryPutInBundlesPlayerAndShulkers(Player player, ItemStack stack, boolean includeShulkers, int depth) {
        if (player == null) return stack;
        if (isEmpty(stack)) return stack;

        PlayerInventory pinv = player.getInventory();

        for (int slot = 0; slot < pinv.getSize(); slot++) {
            ItemStack it = pinv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            if (rem == stack) continue;

            try { pinv.setItem(slot, it); } catch (RuntimeException ignored) {}

            stack = rem;
            if (isEmpty(stack)) return null;
        }

        if (!includeShulkers) return stack;

        for (int slot = 0; slot < pinv.getSize(); slot++) {
            ItemStack boxItem = pinv.getItem(slot);
            if (!isShulkerBoxItem(boxItem)) continue;

            if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
            if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

            Inventory shInv = shulker.getInventory();
            ItemStack rem = tryPutInBundlesInInventory(shInv, stack, depth);
            if (rem == stack) continue;

            // A shulker box item stores its contents in a block state copy, which must be set back
            // on the meta and then on the item before the change persists.
            try {
                bsm.setBlockState(shulker);
                boxItem.setItemMeta(bsm);
                pinv.setItem(slot, boxItem);
            } catch (RuntimeException ignored) {}

            stack = rem;
            if (isEmpty(stack)) return null;
        }

        return stack;
    }

    private ItemStack tryPutInShulkers(Player player, ItemStack stack, boolean includeBundlesInsideShulkers, int bundleDepth) {
        if (isEmpty(stack)) return stack;

        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack boxItem = player.getInventory().getItem(slot);
            if (isEmpty(boxItem)) continue;
            if (!isShulkerBoxItem(boxItem)) continue;

            if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
            if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

            Inventory inv = shulker.getInventory();

            if (includeBundlesInsideShulkers && bundleDepth > 0) {
                stack = tryPutInBundlesInInventory(inv, stack, bundleDepth);
                if (isEmpty(stack)) {
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                        player.getInventory().setItem(slot, boxItem);
                    } catch (RuntimeException ignored) {}
                    return null;
                }
            }

            Map<Integer, ItemStack> left = inv.addItem(stack);

            // Writes the box back even when addItem stored nothing. A partial add must persist,
            // and writing back an unchanged box does no harm.
            bsm.setBlockState(shulker);
            boxItem.setItemMeta(bsm);
            player.getInventory().setItem(slot, boxItem);

            if (left == null || left.isEmpty()) return null;

            ItemStack still = null;
            // Only the first non-empty leftover is carried on to the next box, since a single
            // stack was added.
            for (ItemStack v : left.values()) {
                if (!isEmpty(v)) { still = v; break; }
            }
            if (still == null) return null;

            stack = still;
        }

        return stack;
    }

    // Replant: inventory/shulkers/bundles
    private boolean takeOneFromInventory(Player player, Material type) {
        if (player == null || type == null) return false;
        return removeMaterialFromInventoryAndShulkers(player.getInventory(), type, 1, autoPlantUseShulkers, autoPlantUseBundles, autoPlantBundleMaxDepth);
    }

    // ---------- furnace cooking ----------
    private static final int NORMAL_COOK_TIME = 200;

    private static final int FAST_COOK_TIME = 100;

    private static final int INSTANT_BREWING_TIME = 1;

    private static final int INSTANT_CAMPFIRE_COOK_TIME = 1;

    // ---------------- furnace / smoker / blast: instant cook + smart fuel ----------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBurn(FurnaceBurnEvent e) {
        Block block = e.getBlock();
        if (!isInstantSmeltingEnabled(block.getType())) return;
        long key = blockKey(block);
        // The lock makes a second event for the same block skip while a scheduled run is pending;
        // the scheduled task always removes it in finally, even on failure.
        if (!smeltLocks.add(key)) return;

        ItemStack fuelItem = e.getFuel();
        int burnTicks = e.getBurnTime();
        if (!isEmpty(fuelItem) && burnTicks > 0) {
            // Records the real burn time per fuel material so later runs price this fuel without
            // the default table. It is kept at furnace scale, like the table: smokers and blast
            // furnaces burn a fuel for half as long.
            fuelTicksCache.set(fuelItem.getType().ordinal(), block.getType() == Material.FURNACE ? burnTicks : burnTicks * 2);
        }

        // Cancelling stops the furnace from consuming a fuel item itself; fuel is spent by
        // spendFuelTicks instead.
        e.setCancelled(true);

        // Scheduled on the region owning the block's chunk (block coordinates shifted by 4 give
        // chunk coordinates) so the block state is touched on its owning thread.
        Bukkit.getRegionScheduler().run(this,
                block.getWorld(),
                block.getX() >> 4,
                block.getZ() >> 4,
                (task) -> {
                    try {
                        // Passes the event's burn time with its fuel type; getPerFuelTicks uses it
                        // only when the slot still holds that same type.
                        instantCookAll(block, null, burnTicks, isEmpty(fuelItem) ? null : fuelItem.getType());
                    } catch (RuntimeException ex) {
                        getLogger().log(Level.WARNING, "Instant furnace processing failed.", ex);
                    } finally {
                        smeltLocks.remove(key);
                    }
                });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStartSmelt(FurnaceStartSmeltEvent e) {
        Block block = e.getBlock();
        if (!isInstantSmeltingEnabled(block.getType())) return;
        long key = blockKey(block);
        if (!smeltLocks.add(key)) return;

        CookingRecipe<?> recipe = e.getRecipe();

        // Smokers and blast furnaces run at twice furnace speed, so their base time is half.
        int defaultCook = (block.getType() == Material.FURNACE) ? NORMAL_COOK_TIME : FAST_COOK_TIME;
        int cook = defaultCook;
        if (recipe != null) {
            int ct;
            try {
                ct = recipe.getCookingTime();
            } catch (RuntimeException ignored) {
                ct = 0;
            }
            if (ct > 0) cook = ct;
            // Never allow cooking faster than the block's normal speed.
            // (Furnace: 200 ticks; Smoker/Blast: 100 ticks.)
            if (cook < defaultCook) cook = defaultCook;
        }

        try {
            // Some implementations can reject this call; the instant cook below runs either way.
            e.setTotalCookTime(cook);
        } catch (RuntimeException ignored) {
        }

        Bukkit.getRegionScheduler().run(this,
                block.getWorld(),
                block.getX() >> 4,
                block.getZ() >> 4,
                (task) -> {
                    try {
                        // -1 and null mean no fuel information from an event, so per-fuel ticks
                        // come from the cache or defaults.
                        instantCookAll(block, recipe, -1, null);
                    } catch (RuntimeException ex) {
                        getLogger().log(Level.WARNING, "Instant furnace processing failed.", ex);
                    } finally {
                        smeltLocks.remove(key);
                    }
                });
    }

    // ---------------- instant brewing ----------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBrewingStart(BrewingStartEvent e) {
        if (!instantBrewing) return;
        e.setBrewingTime(INSTANT_BREWING_TIME);
    }

    // ---------------- instant campfire ----------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCampfireStart(CampfireStartEvent e) {
        if (!instantCampfire) return;
        e.setTotalCookTime(INSTANT_CAMPFIRE_COOK_TIME);
    }

    // ---------------- core: instant cook + smart fuel ----------------
    private void instantCookAll(Block block,
                                CookingRecipe<?> knownRecipe,
                                int burnTimeFromEvent,
                                Material eventFuelType) {

        // Runs on the region thread after the event returned, so the block may no longer be a
        // furnace.
        if (!(block.getState() instanceof Furnace furnaceState)) return;

        FurnaceInventory inv = furnaceState.getSnapshotInventory();
        ItemStack input = inv.getSmelting();
        ItemStack fuel = inv.getFuel();
        ItemStack output = inv.getResult();

        if (isEmpty(input)) return;

        Material blockType = block.getType();
        if (!isInstantSmeltingEnabled(blockType)) return;

        CookingRecipe<?> recipe = knownRecipe;
        if (recipe == null) recipe = findRecipe(blockType, input);
        if (recipe == null) return;

        ItemStack resultPerItem = recipe.getResult();
        if (isEmpty(resultPerItem)) return;

        // A result slot holding a different item cannot take this recipe's output, so the furnace
        // is left alone.
        if (!isEmpty(output) && !output.isSimilar(resultPerItem)) return;

        // Defensive: if a recipe's cook time is below vanilla for that block type, cap it up.
        int defaultCook = (blockType == Material.FURNACE) ? NORMAL_COOK_TIME : FAST_COOK_TIME;
        int cookTotal = recipe.getCookingTime();
        if (cookTotal <= 0) cookTotal = defaultCook;
        if (cookTotal < defaultCook) cookTotal = defaultCook;

        int burnLeft = Math.max(0, furnaceState.getBurnTime());
        // Kept as a long so burn time times a full stack of fuel cannot overflow an int.
        long totalFuelTicks = burnLeft;

        int perFuelTicks = 0;
        if (!isEmpty(fuel)) {
            Material fuelType = fuel.getType();
            perFuelTicks = getPerFuelTicks(fuelType, burnTimeFromEvent, eventFuelType, blockType);
            if (perFuelTicks > 0) {
                totalFuelTicks += (long) perFuelTicks * fuel.getAmount();
            }
        }
        // Nothing is cooked without fuel in the burner or a fuel item with a known burn time.
        if (totalFuelTicks <= 0) return;

        int inputCount = input.getAmount();

        int outAmt = isEmpty(output) ? 0 : output.getAmount();
        int outMax = resultPerItem.getMaxStackSize();
        // Treats a result amount below 1 as 1 so the division below never divides by zero.
        int perInputOut = Math.max(1, resultPerItem.getAmount());
        // outFree can be zero or negative when the result slot already holds more than the
        // result's max stack size; maxByOutput is then at most zero and nothing is cooked.
        int outFree = (outMax - outAmt);
        int maxByOutput = outFree / perInputOut;
        if (maxByOutput <= 0) return;

        int cookProgress = Math.max(0, furnaceState.getCookTime());
        int ticksLeftFirst = cookTotal - cookProgress;
        // A progress at or past the total (for example after the cook time was lowered) is treated
        // as a fresh item rather than a free one.
        if (ticksLeftFirst <= 0) ticksLeftFirst = cookTotal;

        int maxPossible = Math.min(inputCount, maxByOutput);
        int toCook = 0;
        int low = 1;
        int high = maxPossible;
        // Binary search for the largest count whose scaled fuel cost fits in the available fuel;
        // cost grows with count, so the search is valid. toCook stays 0 when even one item is
        // unaffordable.
        while (low <= high) {
            int middle = (low + high) >>> 1;
            // Fuel needed for the first `middle` items: what is left of the current item plus a
            // full cook time for each further one, e.g. cookTotal 200, progress 50, middle 3 gives
            // 150 + 2*200 = 550 ticks before scaling.
            long baseTicks = ticksLeftFirst + (long) (middle - 1) * cookTotal;
            long scaledTicks = scaleTicks(baseTicks);
            if (scaledTicks <= totalFuelTicks) {
                toCook = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }

        if (toCook <= 0) return;

        long baseNeeded = ticksLeftFirst + (long) (toCook - 1) * cookTotal;
        long ticksNeededScaled = scaleTicks(baseNeeded);
        // Spends exactly the scaled ticks checked by the search, so fuel taken never exceeds what
        // totalFuelTicks promised.
        spendFuelTicks(furnaceState, inv, ticksNeededScaled);

        int produced = toCook * perInputOut;

        if (isEmpty(output)) {
            ItemStack newOut = resultPerItem.clone();
            newOut.setAmount(produced);
            inv.setResult(newOut);
        } else {
            output.setAmount(output.getAmount() + produced);
            inv.setResult(output);
        }

        if (input.getAmount() == toCook) {
            inv.setSmelting(null);
        } else {
            input.setAmount(input.getAmount() - toCook);
            inv.setSmelting(input);
        }

        // Resets progress because the partly cooked item, if any, was counted as finished above.
        furnaceState.setCookTime((short) 0);

        // Persist recipe usage counts on the furnace.
        recordFurnaceRecipeUses(furnaceState, recipe, toCook);

        // Writes the snapshot inventory and furnace state back in one update without a physics
        // update; edits to inv and furnaceState before this are not visible on the block.
        furnaceState.update(true, false);
    }

    private static void recordFurnaceRecipeUses(Furnace furnaceState, CookingRecipe<?> recipe, int additionalUses) {
        if (furnaceState == null || recipe == null || additionalUses <= 0) return;
        int previous = Math.max(0, furnaceState.getRecipeUsedCount(recipe.getKey()));
        // Saturates at Integer.MAX_VALUE instead of wrapping negative.
        int updated = (previous > Integer.MAX_VALUE - additionalUses) ? Integer.MAX_VALUE : previous + additionalUses;
        furnaceState.setRecipeUsedCount(recipe, updated);
    }

    /**
     * Applies the fuel cost multiplier and rounds up, so any positive cost costs at least one
     * tick; a multiplier at or below zero makes cooking free.
     */
    private long scaleTicks(long baseTicks) {
        if (baseTicks <= 0) return 0;
        double scaled = baseTicks * fuelCostMultiplier;
        if (scaled <= 0) return 0;
        return (long) Math.ceil(scaled);
    }

    private int getPerFuelTicks(Material fuelType, int burnTimeFromEvent, Material eventFuelType, Material blockType) {
        if (fuelType == null) return 0;

        // The event's burn time is used only when it describes the same material now in the fuel
        // slot.
        if (burnTimeFromEvent > 0 && eventFuelType != null && eventFuelType == fuelType) {
            return burnTimeFromEvent;
        }

        // The cache and the defaults hold furnace burn times; other blocks burn for half as long.
        int divisor = blockType == Material.FURNACE ? 1 : 2;
        int cached = fuelTicksCache.get(fuelType.ordinal());
        if (cached > 0) return cached / divisor;

        // In safe mode a fuel never seen in a burn event is treated as worthless instead of
        // guessed.
        if (safeFuelMode) return 0;

        return guessFuelTicks(fuelType) / divisor;
    }

    private int guessFuelTicks(Material m) {
        if (m == null) return 0;
        return DEFAULT_FUEL_TICKS[m.ordinal()];
    }

    private void spendFuelTicks(Furnace furnaceState, FurnaceInventory inv, long ticksNeededScaled) {
        long remaining = Math.max(0L, ticksNeededScaled);
        int burnLeft = Math.max(0, furnaceState.getBurnTime());

        // Burn time already running covers the whole cost; only the difference is removed.
        if (burnLeft >= remaining) {
            furnaceState.setBurnTime((short) (burnLeft - (int) remaining));
            return;
        }

        remaining -= burnLeft;
        furnaceState.setBurnTime((short) 0);

        while (remaining > 0) {
            ItemStack fuel = inv.getFuel();
            if (isEmpty(fuel)) break;

            Material type = fuel.getType();
            int per = fuelTicksCache.get(type.ordinal());
            if (per <= 0 && !safeFuelMode) per = guessFuelTicks(type);
            if (furnaceState.getType() != Material.FURNACE) per /= 2;
            // Stops when the next fuel's value is unknown; the search only counted fuel with a
            // known value, so this is reached only if values diverge.
            if (per <= 0) break;

            consumeOneFuel(inv, fuel);

            // The last fuel item is only partly used; its unused ticks stay as burn time, clamped
            // to fit a short.
            if (remaining < per) {
                int leftover = (int) (per - remaining);
                furnaceState.setBurnTime((short) clampShort(leftover));
                remaining = 0;
                break;
            }

            remaining -= per;
            furnaceState.setBurnTime((short) 0);
        }
    }

    private void consumeOneFuel(FurnaceInventory inv, ItemStack fuel) {
        Material type = fuel.getType();
        // The last item is replaced by its crafting remainder when it has one (as a lava bucket
        // leaves a bucket), otherwise the slot is emptied.
        if (fuel.getAmount() <= 1) {
            Material remain = type.getCraftingRemainingItem();
            if (remain != null && remain != Material.AIR) {
                inv.setFuel(new ItemStack(remain, 1));
            } else {
                inv.setFuel(null);
            }
        } else {
            fuel.setAmount(fuel.getAmount() - 1);
            inv.setFuel(fuel);
        }
    }

    // Refresh smelt recipe maps after a reload so data-pack/custom recipe changes take effect.

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerLoadRefreshCookingRecipes(ServerLoadEvent event) {
        rebuildMaterialTraits();
        rebuildAnimalFeedSounds();
        rebuildCookingRecipeIndex();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerResourcesReloadedRefreshCookingRecipes(ServerResourcesReloadedEvent event) {
        rebuildMaterialTraits();
        rebuildAnimalFeedSounds();
        rebuildCookingRecipeIndex();
    }

    private static final class CookingRecipeBuckets {
        private final Int2ObjectOpenHashMap<ObjectArrayList<CookingRecipe<?>>> buckets = new Int2ObjectOpenHashMap<>();

        void add(Material material, CookingRecipe<?> recipe) {
            if (material == null || recipe == null) return;
            buckets.computeIfAbsent(material.ordinal(), i -> new ObjectArrayList<>()).add(recipe);
        }

        void addForEveryMaterial(CookingRecipe<?> recipe) {
            for (Material material : MATERIALS) add(material, recipe);
        }

        /**
         * Returns an array indexed by material ordinal; materials with no recipe stay null, which
         * findRecipe reads as no candidates.
         */
        CookingRecipe<?>[][] freeze() {
            CookingRecipe<?>[][] frozen = new CookingRecipe<?>[MATERIAL_COUNT][];
            ObjectIterator<Int2ObjectMap.Entry<ObjectArrayList<CookingRecipe<?>>>> iterator = buckets.int2ObjectEntrySet()
                    .fastIterator();
            while (iterator.hasNext()) {
                Int2ObjectMap.Entry<ObjectArrayList<CookingRecipe<?>>> entry = iterator.next();
                frozen[entry.getIntKey()] = entry.getValue().toArray(CookingRecipe[]::new);
            }
            return frozen;
        }
    }

    private void rebuildCookingRecipeIndex() {
        CookingRecipeBuckets furnace = new CookingRecipeBuckets();
        CookingRecipeBuckets smoker = new CookingRecipeBuckets();
        CookingRecipeBuckets blasting = new CookingRecipeBuckets();

        Iterator<Recipe> iterator = Bukkit.recipeIterator();
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            if (recipe instanceof FurnaceRecipe cooking) {
                indexCookingRecipe(furnace, cooking);
            } else if (recipe instanceof SmokingRecipe cooking) {
                indexCookingRecipe(smoker, cooking);
            } else if (recipe instanceof BlastingRecipe cooking) {
                indexCookingRecipe(blasting, cooking);
            }
        }

        // The index is replaced as a whole through a volatile field, so readers on other threads
        // see either the old or the new index, never a partly built one.
        cookingRecipeIndex = new CookingRecipeIndex(furnace.freeze(), smoker.freeze(), blasting.freeze());
    }

    private void indexCookingRecipe(CookingRecipeBuckets buckets, CookingRecipe<?> recipe) {
        RecipeChoice choice;
        try {
            choice = recipe.getInputChoice();
        } catch (RuntimeException ignored) {
            choice = null;
        }

        if (choice instanceof RecipeChoice.MaterialChoice materialChoice) {
            for (Material material : materialChoice.getChoices()) {
                buckets.add(material, recipe);
            }
            return;
        }

        if (choice instanceof RecipeChoice.ExactChoice exactChoice) {
            // A material appears once per recipe even if several exact prototypes share it; the
            // full exact match is still checked in findRecipe.
            LongOpenHashSet seenOrdinals = new LongOpenHashSet(exactChoice.getChoices().size());
            for (ItemStack prototype : exactChoice.getChoices()) {
                if (isEmpty(prototype)) continue;
                Material material = prototype.getType();
                if (seenOrdinals.add(material.ordinal())) {
                    buckets.add(material, recipe);
                }
            }
            return;
        }

        // Unknown or missing RecipeChoice types have no material-indexed fast path,
        // so the recipe is a candidate for every material.
        buckets.addForEveryMaterial(recipe);
    }

    private CookingRecipe<?> findRecipe(Material blockType, ItemStack input) {
        if (blockType == null || isEmpty(input)) return null;
        CookingRecipeIndex index = cookingRecipeIndex;
        // Ordinals index the arrays directly; they stay valid because MATERIALS is read once per
        // class load.
        CookingRecipe<?>[] candidates = switch (blockType) {
            case FURNACE -> index.furnace()[input.getType().ordinal()];
            case SMOKER -> index.smoker()[input.getType().ordinal()];
            case BLAST_FURNACE -> index.blasting()[input.getType().ordinal()];
            default -> null;
        };
        if (candidates == null) return null;
        for (CookingRecipe<?> cr : candidates) {
            try {
                // Candidates are only narrowed by material, so each one's input choice must still
                // be tested against the full stack.
                if (cr.getInputChoice().test(input)) return cr;
            } catch (RuntimeException ignored) {
                // Keep scanning other recipes.
            }
        }
        return null;
    }

    // ---------------- Upgrade already-placed villagers on interact ----------------
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onVillagerInteractPreOpen(PlayerInteractAtEntityEvent e) {
        // Only once per click (main hand). This event can fire for both hands.
        if (e.getHand() != EquipmentSlot.HAND) return;

        Player p = e.getPlayer();
        if (p == null) return;

        Entity clicked = e.getRightClicked();
        if (clicked instanceof AbstractVillager av) {
            // With trade reset off, legacy trades are still repaired but gossip and uses are left
            // alone.
            if (!villagersResetTradeCooldown) {
                repairLegacyVillagerTrades(av);
                return;
            }
            if (clicked instanceof Villager v) {
                try {
                    if (v.isAdult()) {
                        clearNegativeVillagerGossip(v, p.getUniqueId());
                    }
                } catch (RuntimeException ignored) {
                    // If the gossip check fails, the trades are left unchanged for this click.
                    return;
                }
            }
            resetVillagerTrades(av);
        }
    }

    // ---------------- Instantly cure zombie villagers (no waiting) ----------------
    // Uses the Scheduler API on Folia to avoid thread-ownership crashes.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onZombieVillagerLoadInstantCure(EntityAddToWorldEvent e) {
        if (!villagersInstantCure) return;
        if (e == null) return;
        Entity ent = e.getEntity();
        if (!(ent instanceof ZombieVillager zv)) return;

        boolean converting;
        try {
            converting = zv.isConverting();
        } catch (RuntimeException ignored) {
            return;
        }
        if (!converting) return;

        // Entities added while already converting are finished on the entity's own scheduler.
        zv.getScheduler().run(this, (t) -> tryInstantCureZombieVillager(zv, null), null);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onZombieVillagerInstantCure(PlayerInteractAtEntityEvent e) {
        if (!villagersInstantCure) return;
        Player p = e.getPlayer();
        if (p == null) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;
        if (!(e.getRightClicked() instanceof ZombieVillager zv)) return;

        // Apply when golden apple is in either hand
        EquipmentSlot hand = e.getHand();
        if (hand == null) return;

        // When both hands hold golden apples, only the main-hand event acts so one click cures
        // once.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = p.getInventory().getItemInMainHand();
            if (!isEmpty(main) && main.getType() == Material.GOLDEN_APPLE) return;
        }

        ItemStack held = (hand == EquipmentSlot.HAND) ? p.getInventory().getItemInMainHand() : p.getInventory().getItemInOffHand();
        if (isEmpty(held) || held.getType() != Material.GOLDEN_APPLE) return;

        // Must already be weakened (same requirement as vanilla)
        boolean hasWeakness;
        try {
            hasWeakness = zv.hasPotionEffect(PotionEffectType.WEAKNESS);
        } catch (RuntimeException ignored) {
            // If the effect cannot be read, the cure goes ahead rather than being blocked.
            hasWeakness = true;
        }
        if (!hasWeakness) return;

        // Mark cured_by so our converted Villager can apply proper reputation/discounts, then finish ASAP.
        markZombieVillagerCureBy(zv, p.getUniqueId());
        UUID curedBy = p.getUniqueId();
        // One tick of delay lets the normal apple interaction apply first before the cure is
        // forced.
        zv.getScheduler().runDelayed(this, (t) -> tryInstantCureZombieVillager(zv, curedBy), null, 1L);
    }

    // If cured normally, apply reputation/discounts when the Villager appears.
    // Uses the Scheduler API on Folia to avoid thread-ownership crashes.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onZombieVillagerCured(EntityTransformEvent e) {
        if (!villagersInstantCure) return;
        if (!(e.getEntity() instanceof ZombieVillager zv)) return;
        if (e.getTransformReason() != EntityTransformEvent.TransformReason.CURED) return;

        // Try native first
        UUID curedBy = null;
        try {
            OfflinePlayer op = zv.getConversionPlayer();
            if (op != null) curedBy = op.getUniqueId();
        } catch (RuntimeException ignored) {
        }

        // Fallback to our marker
        if (curedBy == null) curedBy = getMarkedCurePlayer(zv);
        // Without a known curing player there is no one to give reputation to.
        if (curedBy == null) return;

        for (Entity newEnt : e.getTransformedEntities()) {
            if (!(newEnt instanceof Villager v)) continue;
            UUID pid = curedBy;
            // Each new villager is updated on its own scheduler because it may belong to another
            // region.
            v.getScheduler().run(this, task -> applyCureReputationNow(v, pid), null);
        }
    }

    // ---------------- shared unlimited-trade repair logic ----------------
    private void resetVillagerTrades(AbstractVillager villager) {
        if (villager == null) return;
        repairLegacyVillagerTrades(villager);
        int count = villager.getRecipeCount();
        // Only trades that changed are written back to the villager.
        for (int i = 0; i < count; i++) {
            MerchantRecipe recipe = villager.getRecipe(i);
            if (recipe == null) continue;
            if (makeVillagerTradeUnlimited(recipe)) {
                villager.setRecipe(i, recipe);
            }
        }
    }

    /**
     * Runs once per villager. After the recipe pass a byte marker is written to the villager's
     * data container, and isLegacyVillagerTradeRepairPending then returns false on every later
     * call.
     */
    private void repairLegacyVillagerTrades(AbstractVillager villager) {
        if (villager == null || !isLegacyVillagerTradeRepairPending(villager)) {
            return;
        }

        int count = villager.getRecipeCount();
        for (int i = 0; i < count; i++) {
            MerchantRecipe recipe = villager.getRecipe(i);
            if (recipe != null && repairLegacyVillagerTradeRewards(villager, recipe)) {
                villager.setRecipe(i, recipe);
            }
        }

        if (villager instanceof Villager v) {
            try {
                v.getPersistentDataContainer().set(villagerTradeRepairKey, PersistentDataType.BYTE, (byte) 1);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Only Villager carries the marker, so other merchants, and any failure reading the container,
     * count as not pending and are never repaired.
     */
    private boolean isLegacyVillagerTradeRepairPending(AbstractVillager villager) {
        if (villager instanceof Villager v) {
            try {
                return !v.getPersistentDataContainer().has(villagerTradeRepairKey, PersistentDataType.BYTE);
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns true only when the recipe was changed and needs writing back with setRecipe.
     * Exceptions from the recipe API count as no change.
     */
    private static boolean repairLegacyVillagerTradeRewards(AbstractVillager villager, MerchantRecipe recipe) {
        if (!(villager instanceof Villager) || recipe == null) {
            return false;
        }

        try {
            int maxUses = recipe.getMaxUses();
            int villagerXp = recipe.getVillagerExperience();

            // Only trades that look unlimited or zeroed are touched: max uses of 0 or
            // Integer.MAX_VALUE, villager XP of 0 or 1, no XP reward and a price multiplier of
            // exactly zero. Any other trade is returned unchanged with false.
            if ((maxUses != 0 && maxUses != Integer.MAX_VALUE)
                    || (villagerXp != 0 && villagerXp != 1)
                    || recipe.hasExperienceReward()
                    || Float.compare(recipe.getPriceMultiplier(), 0.0F) != 0) {
                return false;
            }

            if (villagerXp == 0) {
                recipe.setVillagerExperience(LEGACY_VILLAGER_TRADE_XP_FALLBACK);
            }

            recipe.setExperienceReward(true);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVillagerTradeExperienceOrb(EntitySpawnEvent e) {
        if (!(e.getEntity() instanceof ExperienceOrb orb)) {
            return;
        }

        if (orb.getSpawnReason() != ExperienceOrb.SpawnReason.VILLAGER_TRADE) {
            return;
        }

        int amount = orb.getExperience();
        // Orbs already worth one point or less are left alone, so a split orb is never processed
        // twice.
        if (amount <= 1) {
            return;
        }

        try {
            // Splits one orb of N points into N one-point units: an orb of 5 with count 3 becomes
            // 15 units of 1. The product is done in long and capped at Integer.MAX_VALUE so a
            // large count cannot wrap negative.
            long unitCount = (long) Math.max(1, orb.getCount()) * amount;
            orb.setExperience(1);
            orb.setCount(unitCount > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) unitCount);
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Could not split villager-trade XP into one-point pickups.", ex);
        }
    }

    @SuppressWarnings({"deprecation", "removal"})
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVillagerAcquireUnlimitedTrade(VillagerAcquireTradeEvent e) {
        if (!villagersResetTradeCooldown) return;

        MerchantRecipe recipe = e.getRecipe();
        if (recipe == null) return;

        if (makeVillagerTradeUnlimited(recipe)) {
            e.setRecipe(recipe);
        }
    }

    /**
     * Returns true when any field changed, so the caller only calls setRecipe when needed. Only
     * positive special prices are reset; a negative (discount) special price is kept.
     */
    private static boolean makeVillagerTradeUnlimited(MerchantRecipe recipe) {
        if (recipe == null) return false;

        boolean changed = false;

        if (recipe.getUses() != 0) {
            recipe.setUses(0);
            changed = true;
        }

        if (recipe.getMaxUses() != Integer.MAX_VALUE) {
            recipe.setMaxUses(Integer.MAX_VALUE);
            changed = true;
        }

        if (recipe.getDemand() != 0) {
            recipe.setDemand(0);
            changed = true;
        }

        if (recipe.getSpecialPrice() > 0) {
            recipe.setSpecialPrice(0);
            changed = true;
        }

        return changed;
    }

    /**
     * Does nothing unless the zombie is valid and already converting. The curing player is
     * recorded before the timer is shortened, so the cure finishes credited to them.
     */
    private void tryInstantCureZombieVillager(ZombieVillager zv, UUID curedBy) {
        if (!villagersInstantCure) return;
        if (zv == null) return;

        try {
            if (!zv.isValid()) return;
        } catch (RuntimeException ignored) {
            return;
        }

        boolean converting;
        try {
            converting = zv.isConverting();
        } catch (RuntimeException ignored) {
            return;
        }
        if (!converting) return;

        ensureZombieVillagerConversionPlayer(zv, curedBy);

        // A conversion time of one lets the cure finish on the next tick.
        try {
            zv.setConversionTime(1);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Stores the UUID as a string in the zombie's data container and also sets it as the
     * conversion player, so getMarkedCurePlayer can recover it later.
     */
    private void markZombieVillagerCureBy(ZombieVillager zv, UUID playerId) {
        if (zv == null) return;
        if (playerId == null) return;

        try {
            if (zvCurePlayerKey != null) {
                zv.getPersistentDataContainer().set(zvCurePlayerKey, PersistentDataType.STRING, playerId.toString());
            }
        } catch (RuntimeException ignored) {
        }

        try {
            zv.setConversionPlayer(Bukkit.getOfflinePlayer(playerId));
        } catch (RuntimeException ignored) {
        }
    }

    private UUID getMarkedCurePlayer(ZombieVillager zv) {
        if (zv == null) return null;
        if (zvCurePlayerKey == null) return null;

        try {
            String s = zv.getPersistentDataContainer().get(zvCurePlayerKey, PersistentDataType.STRING);
            if (s == null || s.isEmpty()) return null;
            return UUID.fromString(s);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Raises the cure reputation for the player to at least 20 major-positive and 25
     * minor-positive. Higher existing values are kept and never lowered.
     */
    private void applyCureReputationNow(Villager v, UUID pid) {
        if (v == null || pid == null) return;

        try {
            Reputation rep = v.getReputation(pid);
            if (rep == null) rep = new Reputation();

            int major = rep.getReputation(ReputationType.MAJOR_POSITIVE);
            int minor = rep.getReputation(ReputationType.MINOR_POSITIVE);

            if (major < CURE_MAJOR_POSITIVE) {
                rep.setReputation(ReputationType.MAJOR_POSITIVE, CURE_MAJOR_POSITIVE);
            }

            if (minor < CURE_MINOR_POSITIVE) {
                rep.setReputation(ReputationType.MINOR_POSITIVE, CURE_MINOR_POSITIVE);
            }

            v.setReputation(pid, rep);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * An explicit player wins; if there is none, the UUID stored by markZombieVillagerCureBy is
     * used. With neither, the conversion player is left as it is.
     */
    private void ensureZombieVillagerConversionPlayer(ZombieVillager zv, UUID curedBy) {
        if (zv == null) return;

        UUID id = curedBy;
        if (id == null) id = getMarkedCurePlayer(zv);
        if (id == null) return;

        try {
            zv.setConversionPlayer(Bukkit.getOfflinePlayer(id));
        } catch (RuntimeException ignored) {
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent e) {
        if (e == null) return;

        // Any open inventory clears the opener's bundle state, even when the inventory is not a
        // merchant.
        if (e.getPlayer() instanceof Player p) {
            bundlePlayerStates.remove(p.getUniqueId());
        }

        Inventory inv = e.getInventory();
        if (inv == null) return;
        if (inv.getType() != InventoryType.MERCHANT) return;
        if (!(inv instanceof MerchantInventory mi)) return;

        Merchant merchant = mi.getMerchant();
        if (!(merchant instanceof AbstractVillager av)) return;

        UUID openerId = null;
        if (e.getPlayer() instanceof Player p) {
            openerId = p.getUniqueId();
        }

        if (!villagersResetTradeCooldown) {
            return;
        }

        final UUID pid = openerId;

        // Trades and gossip are reset on the villager's own scheduler, because the opening
        // player's thread may not own the villager.
        av.getScheduler().run(this, task -> {
            resetVillagerTrades(av);

            if (pid != null && av instanceof Villager v) {
                clearNegativeVillagerGossip(v, pid);
            }
        }, null);
    }

    /**
     * Zeroes only the negative gossip types for this player; the villager is written back only
     * when a value actually changed.
     */
    private void clearNegativeVillagerGossip(Villager v, UUID playerId) {
        if (v == null || playerId == null) return;

        try {
            Reputation rep = v.getReputation(playerId);
            if (rep == null) rep = new Reputation();

            int majorNeg = rep.getReputation(ReputationType.MAJOR_NEGATIVE);
            int minorNeg = rep.getReputation(ReputationType.MINOR_NEGATIVE);

            boolean changed = false;

            if (majorNeg != 0) {
                rep.setReputation(ReputationType.MAJOR_NEGATIVE, 0);
                changed = true;
            }

            if (minorNeg != 0) {
                rep.setReputation(ReputationType.MINOR_NEGATIVE, 0);
                changed = true;
            }

            if (changed) {
                v.setReputation(playerId, rep);
            }
        } catch (RuntimeException ignored) {
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVillagerJobSitePlaced(BlockPlaceEvent e) {
        if (!villagersInstantWorkbenchUpdate) return;

        Block placed = e.getBlockPlaced();
        if (placed == null) return;

        Material type = placed.getType();
        if (!VILLAGER_JOB_SITES.contains(type)) return;

        Villager.Profession prof = getProfessionForJobSiteBlock(type);
        if (prof == null) return;

        // A negative configured range is treated as zero, which still searches half a block around
        // the block centre.
        int range = Math.max(0, villagersInstantWorkbenchRange);
        World world = placed.getWorld();

        // The radius is one block wider than the search box so the chunk span covers every entity
        // the lookup can reach. With x = 31 and range 8 the span is floorDiv(22,16)=1 to
        // floorDiv(40,16)=2.
        int accessRadius = range + 1;
        int minChunkX = Math.floorDiv(placed.getX() - accessRadius, 16);
        int maxChunkX = Math.floorDiv(placed.getX() + accessRadius, 16);
        int minChunkZ = Math.floorDiv(placed.getZ() - accessRadius, 16);
        int maxChunkZ = Math.floorDiv(placed.getZ() + accessRadius, 16);

        // Entities are only scanned when every chunk in the span belongs to the region running
        // this event; otherwise the placement is ignored.
        if (!Bukkit.isOwnedByCurrentRegion(world, minChunkX, minChunkZ, maxChunkX, maxChunkZ)) {
            return;
        }

        Location center = placed.getLocation().add(0.5, 0.5, 0.5);
        double r = range + 0.5;

        Collection<Entity> nearby;
        try {
            nearby = world.getNearbyEntities(center, r, r, r, ent -> {
                if (ent instanceof Villager v) {
                    if (!v.isAdult()) return false;
                    return v.getProfession() == Villager.Profession.NONE;
                }
                return false;
            });
        } catch (RuntimeException ex) {
            return;
        }

        if (nearby == null || nearby.isEmpty()) return;

        Villager target = null;
        double best = Double.MAX_VALUE;

        for (Entity ent : nearby) {
            // The cast holds because the filter above only accepts adult, unemployed Villager
            // entities.
            Villager v = (Villager) ent;
            double d = v.getLocation().distanceSquared(center);
            if (d < best) {
                best = d;
                target = v;
            }
        }

        if (target == null) return;

        Location jobSiteLoc = placed.getLocation();

        Villager fv = target;
        // The job memory is set one tick later on the villager's own scheduler.
        // tryAssignVillagerJobClean repeats every check because the villager, its profession or
        // the block may change during that tick.
        fv.getScheduler().runDelayed(this, task -> tryAssignVillagerJobClean(fv, prof, jobSiteLoc), null, 1L);
    }

    private void tryAssignVillagerJobClean(Villager v, Villager.Profession prof, Location jobSiteLoc) {
        if (!villagersInstantWorkbenchUpdate) return;
        if (v == null || prof == null || jobSiteLoc == null) return;

        if (!v.isValid()) return;
        if (!v.isAdult()) return;
        if (v.getProfession() != Villager.Profession.NONE) return;

        if (!Bukkit.isOwnedByCurrentRegion(jobSiteLoc)) return;

        Block stillThere = jobSiteLoc.getBlock();
        // The block must still map to the same profession; if it was broken or replaced, no memory
        // is set.
        if (getProfessionForJobSiteBlock(stillThere.getType()) != prof) return;

        try {
            v.setMemory(MemoryKey.POTENTIAL_JOB_SITE, jobSiteLoc);
        } catch (RuntimeException ignored) {
        }
    }

    private Villager.Profession getProfessionForJobSiteBlock(Material type) {
        if (type == null) return null;

        return switch (type) {
            case SMOKER -> Villager.Profession.BUTCHER;
            case BLAST_FURNACE -> Villager.Profession.ARMORER;
            case CARTOGRAPHY_TABLE -> Villager.Profession.CARTOGRAPHER;
            case BREWING_STAND -> Villager.Profession.CLERIC;
            case COMPOSTER -> Villager.Profession.FARMER;
            case BARREL -> Villager.Profession.FISHERMAN;
            case FLETCHING_TABLE -> Villager.Profession.FLETCHER;
            case CAULDRON -> Villager.Profession.LEATHERWORKER;
            case LECTERN -> Villager.Profession.LIBRARIAN;
            case LOOM -> Villager.Profession.SHEPHERD;
            case SMITHING_TABLE -> Villager.Profession.TOOLSMITH;
            case GRINDSTONE -> Villager.Profession.WEAPONSMITH;
            case STONECUTTER -> Villager.Profession.MASON;
            default -> null;
        };
    }

    /**
     * Treats null, air and amounts of zero or less all as empty.
     */
    private boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /**
     * Limits the value to the range 0 to 32767, for example 40000 gives 32767 and -3 gives 0.
     */
    private int clampShort(int v) {
        if (v < 0) return 0;
        if (v > Short.MAX_VALUE) return Short.MAX_VALUE;
        return v;
    }

    private int clampInt(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    /**
     * Packs x and z into 26 bits each and y into 12 bits (x at bit 38, z at bit 12, y at bit 0),
     * then XORs both halves of the world UID so equal coordinates in different worlds give
     * different keys. Coordinates are masked, so values that differ by 2^26 in x or z, or 2^12 in
     * y, collide.
     */
    private long blockKey(Block b) {
        long x = b.getX() & 0x3FFFFFF;
        long y = b.getY() & 0xFFF;
        long z = b.getZ() & 0x3FFFFFF;
        long pos = (x << 38) | (z << 12) | y;
        UUID worldId = b.getWorld().getUID();
        return pos ^ worldId.getMostSignificantBits() ^ worldId.getLeastSignificantBits();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onRecipeBookBulkCraft(PlayerRecipeBookClickEvent e) {
        if (!bulkCrafting) return;
        if (e == null) return;
        if (!e.isMakeAll()) return;

        Player p = e.getPlayer();
        if (p == null) return;

        InventoryType viewType;
        try {
            viewType = p.getOpenInventory().getType();
        } catch (RuntimeException ignored) {
            return;
        }

        if (viewType != InventoryType.CRAFTING && viewType != InventoryType.WORKBENCH) {
            return;
        }

        CraftingInventory crafting;
        try {
            if (!(p.getOpenInventory().getTopInventory() instanceof CraftingInventory ci)) return;
            crafting = ci;
        } catch (RuntimeException ignored) {
            return;
        }

        // Bulk crafting only takes over when at least one matrix slot holds a full stack, and only
        // for shaped or shapeless recipes in the minecraft namespace that fit the current matrix.
        // In every other case the vanilla click goes ahead.
        if (!matrixHasAnyFullStack(crafting.getMatrix())) {
            return;
        }

        NamespacedKey key;
        try {
            key = e.getRecipe();
        } catch (RuntimeException ignored) {
            return;
        }
        if (key == null) return;

        if (!"minecraft".equals(key.getNamespace())) {
            return;
        }

        Recipe recipe;
        try {
            recipe = Bukkit.getRecipe(key);
        } catch (RuntimeException ignored) {
            return;
        }
        if (recipe == null) return;

        if (!(recipe instanceof ShapedRecipe) && !(recipe instanceof ShapelessRecipe)) {
            return;
        }

        if (!matrixLooksCompatibleWithRecipe(crafting.getMatrix(), recipe, viewType)) {
            return;
        }

        // The vanilla make-all is cancelled and the craft is run one tick later on the player's
        // scheduler.
        e.setCancelled(true);

        p.getScheduler().runDelayed(this, task -> tryBulkCraftNow(p, recipe, viewType), null, 1L);
    }

    /**
     * Copies the item and recursively copies the contents of bundles and shulker boxes, so
     * changing the copy never changes nested stacks of the original. Bundle nesting stops once
     * bundleDepth reaches zero, after which the bundle is shallow-cloned; shulker contents keep
     * the same depth. Null bundle entries are dropped, while null shulker slots are kept so slot
     * positions stay the same.
     */
    private ItemStack deepCloneItemForContainers(ItemStack in, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (in == null) return null;

        ItemStack out = in.clone();
        if (isEmpty(out)) return out;

        if (useBundles && bundleDepth > 0 && isBundleItem(out)) {
            try {
                BundleMeta bm = (BundleMeta) out.getItemMeta();
                if (bm != null) {
                    List<ItemStack> items = bm.getItems();
                    List<ItemStack> newItems = new ArrayList<>(items == null ? 0 : items.size());
                    if (items != null) {
                        for (ItemStack it : items) {
                            if (it == null) continue;
                            newItems.add(deepCloneItemForContainers(it, useShulkers, useBundles, bundleDepth - 1));
                        }
                    }
                    bm.setItems(newItems);
                    out.setItemMeta(bm);
                }
            } catch (RuntimeException ignored) {
            }

            return out;
        }

        if (useShulkers && isShulkerBoxItem(out)) {
            try {
                if (out.getItemMeta() instanceof BlockStateMeta bsm && bsm.getBlockState() instanceof ShulkerBox shulker) {
                    Inventory inv = shulker.getInventory();
                    ItemStack[] c = inv.getContents();
                    ItemStack[] nc = new ItemStack[c == null ? 0 : c.length];
                    if (c != null) {
                        for (int i = 0; i < c.length; i++) {
                            nc[i] = deepCloneItemForContainers(c[i], useShulkers, useBundles, bundleDepth);
                        }
                    }
                    inv.setContents(nc);
                    bsm.setBlockState(shulker);
                    out.setItemMeta(bsm);
                }
            } catch (RuntimeException ignored) {
            }
        }

        return out;
    }

    /**
     * A null array gives an empty array, never null; the slot order of the input is kept.
     */
    private ItemStack[] deepCloneStorageContents(ItemStack[] in, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (in == null) return new ItemStack[0];

        ItemStack[] out = new ItemStack[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = deepCloneItemForContainers(in[i], useShulkers, useBundles, bundleDepth);
        }
        return out;
    }

    /**
     * Tallies remainder items (for example the container left behind by a filled ingredient) by
     * Material ordinal. Air remainders and non-positive amounts are ignored.
     */
    private void addCraftingRemainingItem(Material used, int amount, Int2IntOpenHashMap remainingItems) {
        if (used == null || amount <= 0 || remainingItems == null) return;

        Material rem = null;
        try {
            rem = used.getCraftingRemainingItem();
        } catch (RuntimeException ignored) {
            rem = null;
        }

        if (rem != null && !rem.isAir()) {
            remainingItems.addTo(rem.ordinal(), amount);
        }
    }

    /**
     * Adds only positive amounts from source into target; source itself is not changed.
     */
    private void mergeRemainingItems(Int2IntOpenHashMap target, Int2IntOpenHashMap source) {
        if (target == null || source == null || source.isEmpty()) return;

        for (Int2IntMap.Entry entry : source.int2IntEntrySet()) {
            int amount = entry.getIntValue();
            if (amount > 0) {
                target.addTo(entry.getIntKey(), amount);
            }
        }
    }

    /**
     * Takes one item from the slot and records its crafting remainder. A stack of one leaves the
     * slot null, and an empty slot returns false without any change.
     */
    private boolean consumeOneFromStack(ItemStack[] items, int idx, Int2IntOpenHashMap remainingItems) {
        ItemStack it = items[idx];
        if (isEmpty(it)) return false;

        addCraftingRemainingItem(it.getType(), 1, remainingItems);

        int amt = it.getAmount();
        if (amt <= 1) {
            items[idx] = null;
        } else {
            it.setAmount(amt - 1);
            items[idx] = it;
        }

        return true;
    }

    /*
     * Recursion depth counts nested bundles only; entering a shulker box does not use up depth.
     */
    private boolean takeOneFromBundleForChoice(ItemStack bundleItem, RecipeChoice need, Int2IntOpenHashMap remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (!isBundleItem(bundleItem)) return false;
        if (!useBundles || bundleDepth <= 0) return false;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return false;

        List<ItemStack> items;
        try {
            // The items are copied into a new list so that entries can be removed or replaced
            // before they are written back with setItems.
            items = new ArrayList<>(bm.getItems());
        } catch (RuntimeException e) {
            return false;
        }
        if (items == null || items.isEmpty()) return false;

        for (int i = 0; i < items.size(); i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            boolean match = false;
            try {
                match = need.test(inside);
            } catch (RuntimeException ignored) {
                match = false;
            }

            if (match) {
                int amt = inside.getAmount();
                // A stack of one is removed from the list rather than left as an item with amount
                // zero.
                if (amt <= 1) {
                    items.remove(i);
                } else {
                    // The clone is changed, not the stack read from the meta. The bundle only
                    // changes when setItems and setItemMeta succeed.
                    ItemStack reduced = inside.clone();
                    reduced.setAmount(amt - 1);
                    items.set(i, reduced);
                }

                try {
                    bm.setItems(items);
                    if (!bundleItem.setItemMeta(bm)) return false; // must write back to host
                } catch (RuntimeException e) {
                    return false;
                }

                // The crafting remainder is recorded only after the write-back succeeded, so a
                // failed commit never adds a remainder.
                addCraftingRemainingItem(inside.getType(), 1, remainingItems);
                return true;
            }

            // Nested bundle traversal when the choice doesn't match (depth limited)
            if (useBundles && bundleDepth > 1 && isBundleItem(inside)) {
                // The nested bundle is changed as a clone and placed back into the list only if
                // the take succeeded, so a failed search leaves this bundle's entry as it was.
                ItemStack updatedInside = inside.clone();
                // Remainders from the nested take go into a separate map. They are merged into the
                // caller's map only after this bundle has also been written back. A null map stays
                // null down the whole chain.
                Int2IntOpenHashMap nestedRemaining = (remainingItems == null) ? null : new Int2IntOpenHashMap();
                if (takeOneFromBundleForChoice(updatedInside, need, nestedRemaining, useShulkers, useBundles, bundleDepth - 1)) {
                    items.set(i, updatedInside);

                    try {
                        bm.setItems(items);
                        if (!bundleItem.setItemMeta(bm)) return false;
                    } catch (RuntimeException e) {
                        return false;
                    }

                    mergeRemainingItems(remainingItems, nestedRemaining);
                    return true;
                }
            }

            // Shulker traversal inside bundles (shulkers do NOT subtract nesting depth)
            if (useShulkers && isShulkerBoxItem(inside)) {
                // The same clone, commit and merge order is used for a shulker found inside a
                // bundle. Depth is passed through unchanged.
                ItemStack updatedInside = inside.clone();
                Int2IntOpenHashMap nestedRemaining = (remainingItems == null) ? null : new Int2IntOpenHashMap();
                if (takeOneFromShulkerForChoice(updatedInside, need, nestedRemaining, useShulkers, useBundles, bundleDepth)) {
                    items.set(i, updatedInside);

                    try {
                        bm.setItems(items);
                        if (!bundleItem.setItemMeta(bm)) return false;
                    } catch (RuntimeException e) {
                        return false;
                    }

                    mergeRemainingItems(remainingItems, nestedRemaining);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean takeOneFromShulkerForChoice(ItemStack boxItem, RecipeChoice need, Int2IntOpenHashMap remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        // The shulker flag is checked here as well as by callers, so a direct call with
        // useShulkers false never touches the box.
        if (!useShulkers) return false;
        if (!isShulkerBoxItem(boxItem)) return false;

        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return false;

        // The inventory belongs to a block state read from the item meta. Changes reach the item
        // only through setBlockState followed by setItemMeta.
        Inventory inv = shulker.getInventory();
        int size = inv.getSize();

        for (int slot = 0; slot < size; slot++) {
            ItemStack it = inv.getItem(slot);
            if (isEmpty(it)) continue;

            boolean match = false;
            try {
                match = need.test(it);
            } catch (RuntimeException ignored) {
                match = false;
            }

            if (match) {
                try {
                    int amt = it.getAmount();
                    if (amt <= 1) {
                        // Setting the slot to null clears it when the last item is taken.
                        inv.setItem(slot, null);
                    } else {
                        ItemStack reduced = it.clone();
                        reduced.setAmount(amt - 1);
                        inv.setItem(slot, reduced);
                    }

                    bsm.setBlockState(shulker);
                    if (!boxItem.setItemMeta(bsm)) return false;
                } catch (RuntimeException e) {
                    return false;
                }

                addCraftingRemainingItem(it.getType(), 1, remainingItems);
                return true;
            }

            // Nested bundle traversal from inside shulker (DO NOT subtract depth)
            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                ItemStack updatedInside = it.clone();
                Int2IntOpenHashMap nestedRemaining = (remainingItems == null) ? null : new Int2IntOpenHashMap();

                if (takeOneFromBundleForChoice(updatedInside, need, nestedRemaining, useShulkers, useBundles, bundleDepth)) {
                    try {
                        // The updated bundle clone goes into the slot only after its own
                        // write-back succeeded. Then the box's state and meta are committed.
                        inv.setItem(slot, updatedInside);
                        bsm.setBlockState(shulker);
                        if (!boxItem.setItemMeta(bsm)) return false;
                    } catch (RuntimeException e) {
                        return false;
                    }

                    mergeRemainingItems(remainingItems, nestedRemaining);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Searches top-level slots in index order and takes one item from the first slot that yields a
     * match. That slot may hold the item itself, a bundle or a shulker box. Bundles and boxes are
     * changed in place on the array's own ItemStack objects.
     */
    private boolean takeOneFromStorageDeep(ItemStack[] storage, RecipeChoice need, Int2IntOpenHashMap remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null) return false;

        for (int i = 0; i < storage.length; i++) {
            ItemStack it = storage[i];
            if (isEmpty(it)) continue;

            boolean match = false;
            try {
                match = need.test(it);
            } catch (RuntimeException ignored) {
                match = false;
            }

            // A direct match always wins over searching inside a container that sits in the same
            // slot.
            if (match) return consumeOneFromStack(storage, i, remainingItems);

            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                if (takeOneFromBundleForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it; // ensure change reflected
                    return true;
                }
            }

            if (useShulkers && isShulkerBoxItem(it)) {
                if (takeOneFromShulkerForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns how many complete crafts were paid for, up to maxCrafts. Each craft takes one item
     * per choice, from the matrix first and then from storage including containers. A null choice
     * ends the loop with the count so far.
     */
    private int consumeBulkCrafts(ItemStack[] matrix, ItemStack[] storage, List<RecipeChoice> needs, boolean useShulkers, boolean useBundles, int bundleDepth, int maxCrafts, Int2IntOpenHashMap remainingItems) {
        int crafts = 0;
        for (; crafts < maxCrafts; crafts++) {
            for (RecipeChoice need : needs) {
                if (need == null) return crafts;

                boolean took = false;

                // Only the first matching matrix slot is tried for each choice. If consuming it
                // fails, storage is searched instead.
                for (int i = 0; i < matrix.length; i++) {
                    ItemStack item = matrix[i];
                    if (isEmpty(item)) continue;

                    boolean match;
                    try {
                        match = need.test(item);
                    } catch (RuntimeException e) {
                        match = false;
                    }
                    if (match) {
                        took = consumeOneFromStack(matrix, i, remainingItems);
                        break;
                    }
                }

                if (!took) {
                    if (!takeOneFromStorageDeep(storage, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                        // Items already taken for earlier choices of this unfinished craft are not
                        // put back, and this craft is not counted.
                        return crafts;
                    }
                }
            }
        }
        return crafts;
    }

    /**
     * Returns a sorted copy, and the caller's list is left unchanged. List.sort is stable, so
     * choices with equal priority keep their original order.
     */
    private List<RecipeChoice> orderRecipeChoices(List<RecipeChoice> choices) {
        List<RecipeChoice> ordered = new ArrayList<>(choices);
        ordered.sort((left, right) -> Integer.compare(recipeChoicePriority(left), recipeChoicePriority(right)));
        return ordered;
    }

    /**
     * Lower values sort first. ExactChoice ranks before MaterialChoice, and fewer alternatives
     * rank first. For example, an ExactChoice with 2 items gets 2, and a MaterialChoice with 3
     * materials gets 1003. Any other choice type gets Integer.MAX_VALUE and sorts last.
     */
    private int recipeChoicePriority(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.ExactChoice exact) {
            // Math.max keeps an empty choice list at priority 1 rather than 0.
            return Math.max(1, exact.getChoices().size());
        }
        if (choice instanceof RecipeChoice.MaterialChoice material) {
            return 1000 + Math.max(1, material.getChoices().size());
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Empty items never match, and exceptions from isSimilar count as no match.
     */
    private boolean isSimilarSafe(ItemStack item, ItemStack prototype) {
        if (isEmpty(item) || isEmpty(prototype)) return false;
        try {
            return item.isSimilar(prototype);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Counts similar items, stopping once the total reaches limit. The result can exceed limit:
     * with limit 5 and a first stack of 64, it returns 64. Each nested bundle lowers the depth by
     * one.
     */
    private int countExactInBundleUpTo(ItemStack bundleItem, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (limit <= 0 || !useBundles || bundleDepth <= 0 || !isBundleItem(bundleItem) || !(bundleItem.getItemMeta() instanceof BundleMeta meta)) return 0;
        List<ItemStack> items;
        try {
            items = meta.getItems();
        } catch (RuntimeException ignored) {
            return 0;
        }
        int total = 0;
        for (ItemStack item : items) {
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                total += item.getAmount();
                if (total >= limit) return total;
                continue;
            }
            if (useBundles && bundleDepth > 1 && isBundleItem(item)) {
                // Nested calls are asked only for what is still missing (limit - total). This
                // keeps the deep search from counting past the need.
                total += countExactInBundleUpTo(item, prototype, limit - total, useShulkers, true, bundleDepth - 1);
            } else if (useShulkers && isShulkerBoxItem(item)) {
                total += countExactInShulkerUpTo(item, prototype, limit - total, true, useBundles, bundleDepth);
            }
            if (total >= limit) return total;
        }
        return total;
    }

    private int countExactInShulkerUpTo(ItemStack boxItem, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (limit <= 0 || !useShulkers || !isShulkerBoxItem(boxItem) || !(boxItem.getItemMeta() instanceof BlockStateMeta blockMeta)) return 0;
        if (!(blockMeta.getBlockState() instanceof ShulkerBox shulker)) return 0;
        Inventory inventory = shulker.getInventory();
        int total = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item;
            try {
                item = inventory.getItem(slot);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                total += item.getAmount();
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                // A bundle inside a shulker keeps the same depth. Only bundle-in-bundle nesting
                // uses up depth.
                total += countExactInBundleUpTo(item, prototype, limit - total, useShulkers, true, bundleDepth);
            }
            if (total >= limit) return total;
        }
        return total;
    }

    /**
     * A slot is counted once. If it matches directly, its contents are not also searched.
     */
    private int countExactInStorageUpTo(ItemStack[] storage, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null || limit <= 0) return 0;
        int total = 0;
        for (ItemStack item : storage) {
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                total += item.getAmount();
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                total += countExactInBundleUpTo(item, prototype, limit - total, useShulkers, true, bundleDepth);
            } else if (useShulkers && isShulkerBoxItem(item)) {
                total += countExactInShulkerUpTo(item, prototype, limit - total, true, useBundles, bundleDepth);
            }
            if (total >= limit) return total;
        }
        return total;
    }

    private int countExactAvailableUpTo(ItemStack[] storage, ItemStack[] merchantInputs, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        int total = countExactInStorageUpTo(storage, prototype, limit, useShulkers, useBundles, bundleDepth);
        if (total < limit) {
            // Merchant input slots are only counted flat. Containers placed in them are never
            // opened.
            total += countExactInStorageUpTo(merchantInputs, prototype, limit - total, false, false, 0);
        }
        return total;
    }

    /**
     * Removes up to amount similar items and returns how many were taken. Nothing is written
     * unless at least one item was removed. If the write-back fails, the result is 0.
     */
    private int removeExactFromBundle(ItemStack bundleItem, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (amount <= 0 || !useBundles || bundleDepth <= 0 || !isBundleItem(bundleItem) || !(bundleItem.getItemMeta() instanceof BundleMeta meta)) return 0;
        List<ItemStack> source;
        try {
            source = meta.getItems();
        } catch (RuntimeException ignored) {
            return 0;
        }
        if (source == null || source.isEmpty()) return 0;
        List<ItemStack> items = new ArrayList<>(source);
        int removed = 0;
        for (int i = 0; i < items.size() && removed < amount; i++) {
            ItemStack item = items.get(i);
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                int take = Math.min(item.getAmount(), amount - removed);
                int left = item.getAmount() - take;
                removed += take;
                if (left <= 0) {
                    // The index is decremented so the element that shifts into slot i is not
                    // skipped.
                    items.remove(i--);
                } else {
                    ItemStack reduced = item.clone();
                    reduced.setAmount(left);
                    items.set(i, reduced);
                }
                continue;
            }
            if (useBundles && bundleDepth > 1 && isBundleItem(item)) {
                ItemStack updated = item.clone();
                int nested = removeExactFromBundle(updated, prototype, amount - removed, useShulkers, true, bundleDepth - 1);
                if (nested > 0) {
                    removed += nested;
                    items.set(i, updated);
                }
            } else if (useShulkers && isShulkerBoxItem(item)) {
                ItemStack updated = item.clone();
                int nested = removeExactFromShulker(updated, prototype, amount - removed, true, useBundles, bundleDepth);
                if (nested > 0) {
                    removed += nested;
                    items.set(i, updated);
                }
            }
        }
        // A bundle where nothing matched is left untouched.
        if (removed > 0 && !commitBundleItems(bundleItem, meta, items)) return 0;
        return removed;
    }

    private int removeExactFromShulker(ItemStack boxItem, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (amount <= 0 || !useShulkers || !isShulkerBoxItem(boxItem) || !(boxItem.getItemMeta() instanceof BlockStateMeta blockMeta)) return 0;
        if (!(blockMeta.getBlockState() instanceof ShulkerBox shulker)) return 0;
        Inventory inventory = shulker.getInventory();
        int removed = 0;
        for (int slot = 0; slot < inventory.getSize() && removed < amount; slot++) {
            ItemStack item;
            try {
                item = inventory.getItem(slot);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                int take = Math.min(item.getAmount(), amount - removed);
                int left = item.getAmount() - take;
                try {
                    // removed only grows when setItem succeeded. A failing slot is skipped and
                    // counts as nothing taken.
                    if (left <= 0) inventory.setItem(slot, null);
                    else {
                        ItemStack reduced = item.clone();
                        reduced.setAmount(left);
                        inventory.setItem(slot, reduced);
                    }
                    removed += take;
                } catch (RuntimeException ignored) {
                }
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                ItemStack updated = item.clone();
                int nested = removeExactFromBundle(updated, prototype, amount - removed, useShulkers, true, bundleDepth);
                if (nested > 0) {
                    try {
                        inventory.setItem(slot, updated);
                        removed += nested;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        // If nothing was removed, the box meta is not rewritten.
        if (removed <= 0) return removed;
        try {
            blockMeta.setBlockState(shulker);
            // If setItemMeta reports failure, 0 is returned even though items were taken from the
            // state copy.
            return boxItem.setItemMeta(blockMeta) ? removed : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private int removeExactFromStorage(ItemStack[] storage, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null || amount <= 0) return 0;
        int removed = 0;
        for (int slot = 0; slot < storage.length && removed < amount; slot++) {
            ItemStack item = storage[slot];
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                int take = Math.min(item.getAmount(), amount - removed);
                int left = item.getAmount() - take;
                if (left <= 0) storage[slot] = null;
                else item.setAmount(left);
                removed += take;
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                removed += removeExactFromBundle(item, prototype, amount - removed, useShulkers, true, bundleDepth);
            } else if (useShulkers && isShulkerBoxItem(item)) {
                removed += removeExactFromShulker(item, prototype, amount - removed, true, useBundles, bundleDepth);
            }
        }
        return removed;
    }

    /**
     * Storage is used first, then the flat merchant inputs. Both arrays may be partly drained even
     * when this returns false.
     */
    private boolean removeExactRequirement(ItemStack[] storage, ItemStack[] merchantInputs, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        int removed = removeExactFromStorage(storage, prototype, amount, useShulkers, useBundles, bundleDepth);
        if (removed < amount) {
            removed += removeExactFromStorage(merchantInputs, prototype, amount - removed, false, false, 0);
        }
        return removed == amount;
    }

    private record ExactTradePlan(int trades, ItemStack[] storage, ItemStack[] merchantInputs) {
    }

    private ExactTradePlan planExactTradeBatch(ItemStack[] originalStorage, ItemStack[] originalMerchantInputs, ItemStack firstIngredient, int per1, ItemStack secondIngredient, int per2, int tradeCount, boolean sameIngredient, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (tradeCount <= 0) return null;
        // All removals run on copies. The originals are untouched until a successful plan's arrays
        // are applied by the caller.
        ItemStack[] storage = deepCloneStorageContents(originalStorage, useShulkers, useBundles, bundleDepth);
        ItemStack[] merchantInputs = cloneItems(originalMerchantInputs);
        if (sameIngredient) {
            // When both ingredients are the same item, they are removed as one total. For example,
            // 3 trades with per1 2 and per2 1 need 9 items.
            if (!removeExactRequirement(storage, merchantInputs, firstIngredient, tradeCount * (per1 + per2), useShulkers, useBundles, bundleDepth)) return null;
        } else {
            if (!removeExactRequirement(storage, merchantInputs, firstIngredient, tradeCount * per1, useShulkers, useBundles, bundleDepth)) return null;
            // A null second ingredient means only the first one is charged.
            if (secondIngredient != null && !removeExactRequirement(storage, merchantInputs, secondIngredient, tradeCount * per2, useShulkers, useBundles, bundleDepth)) return null;
        }
        return new ExactTradePlan(tradeCount, storage, merchantInputs);
    }

    /**
     * Returns the plan for the most trades, up to upperBound, whose whole cost can be removed, or
     * null if not even one trade fits. Without joint verification, upperBound is tried once
     * directly and the search covers only 1 to upperBound - 1.
     */
    private ExactTradePlan findLargestExactTradePlan(ItemStack[] originalStorage, ItemStack[] originalMerchantInputs, ItemStack firstIngredient, int per1, ItemStack secondIngredient, int per2, int upperBound, boolean sameIngredient, boolean verifyJointly, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (upperBound <= 0) return null;
        if (!verifyJointly) {
            ExactTradePlan direct = planExactTradeBatch(originalStorage, originalMerchantInputs, firstIngredient, per1, secondIngredient, per2, upperBound, sameIngredient, useShulkers, useBundles, bundleDepth);
            if (direct != null) return direct;
        }
        // Binary search for the largest trade count that can still be fully paid
        int low = 1;
        int high = verifyJointly ? upperBound : upperBound - 1;
        ExactTradePlan best = null;
        // The binary search assumes that if n trades can be paid, every smaller count can be too.
        while (low <= high) {
            // Unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            ExactTradePlan candidate = planExactTradeBatch(originalStorage, originalMerchantInputs, firstIngredient, per1, secondIngredient, per2, middle, sameIngredient, useShulkers, useBundles, bundleDepth);
            if (candidate != null) {
                best = candidate;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return best;
    }

    private record FlatCraftPlan(int crafts, int[] slotConsumption) {
    }

    /**
     * Reports whether any top-level slot holds a container that the enabled flags would let the
     * search open.
     */
    private boolean hasAccessibleContainers(ItemStack[] storage, boolean useShulkers, boolean useBundles) {
        if (storage == null || (!useShulkers && !useBundles)) return false;
        for (ItemStack item : storage) {
            if (isEmpty(item)) continue;
            if (useBundles && isBundleItem(item)) return true;
            if (useShulkers && isShulkerBoxItem(item)) return true;
        }
        return false;
    }

    private boolean matchesChoice(RecipeChoice choice, ItemStack item) {
        if (choice == null || isEmpty(item)) return false;
        try {
            return choice.test(item);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

  private FlatCraftPlan planFlatCrafts(ItemStack[] matrix, ItemStack[] storage,
      List<RecipeChoice> needs, int maxCrafts) {
    int matrixLength = matrix == null ? 0 : matrix.length;
    int storageLength = storage == null ? 0 : storage.length;
    int slotCount = matrixLength + storageLength;
    // Each combined slot is one bit of a long, so more than 64 matrix plus storage slots cannot be
    // planned here; null tells the caller to fall back to the step-by-step consumer.
    if (slotCount > 64 || needs == null || needs.isEmpty() || maxCrafts <= 0) {
      return null;
    }

    long[] masks = new long[needs.size()];
    for (int needIndex = 0; needIndex < needs.size(); needIndex++) {
      RecipeChoice choice = needs.get(needIndex);
      long mask = 0L;
      for (int slot = 0; slot < slotCount; slot++) {
        ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
        if (matchesChoice(choice, item)) {
          mask |= 1L << slot;
        }
      }
      // A single ingredient with no matching slot makes any craft impossible, so an all-zero plan
      // is returned at once instead of null.
      if (mask == 0L) {
        return new FlatCraftPlan(0, new int[slotCount]);
      }
      masks[needIndex] = mask;
    }

    // Needs with the same set of eligible slots are merged into one group whose per-craft demand
    // counts them all; for example, four planks needs with the same mask give one group with
    // demand 4.
    long[] groupMasks = new long[masks.length];
    int[] groupDemandPerCraft = new int[masks.length];
    int groupCount = 0;
    for (long mask : masks) {
      int group = -1;
      for (int i = 0; i < groupCount; i++) {
        if (groupMasks[i] == mask) {
          group = i;
          break;
        }
      }
      if (group < 0) {
        group = groupCount++;
        groupMasks[group] = mask;
      }
      groupDemandPerCraft[group]++;
    }

    // Disjoint groups cannot compete for a slot, so each group can be sized on its own; once any
    // two masks share a slot the subset check and max-flow are needed.
    boolean overlappingGroups = false;
    for (int left = 0; left < groupCount && !overlappingGroups; left++) {
      for (int right = left + 1; right < groupCount; right++) {
        if ((groupMasks[left] & groupMasks[right]) != 0L) {
          overlappingGroups = true;
          break;
        }
      }
    }

    if (!overlappingGroups) {
      int crafts = maxCrafts;
      for (int group = 0; group < groupCount; group++) {
        long available = 0L;
        for (long eligibleSlots = groupMasks[group]; eligibleSlots != 0L; eligibleSlots &= eligibleSlots - 1L) {
          int slot = Long.numberOfTrailingZeros(eligibleSlots);
          ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
          available += item.getAmount();
        }
        // The sum is kept in a long so many large stacks cannot overflow, and it is clamped before
        // narrowing; for example, 130 available with demand 4 allows 32 crafts.
        crafts = Math.min(crafts, (int) Math.min(Integer.MAX_VALUE,
            available / groupDemandPerCraft[group]));
        if (crafts <= 0) {
          return new FlatCraftPlan(0, new int[slotCount]);
        }
      }

      int[] consumption = new int[slotCount];
      for (int group = 0; group < groupCount; group++) {
        // Slots are drained lowest index first, so matrix slots are used before storage slots;
        // required never exceeds the group's available total, so the loop ends before the mask
        // runs out.
        int required = crafts * groupDemandPerCraft[group];
        long eligibleSlots = groupMasks[group];
        while (required > 0) {
          int slot = Long.numberOfTrailingZeros(eligibleSlots);
          ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
          int take = Math.min(required, item.getAmount());
          // Plain assignment is enough because in the disjoint case each slot belongs to one group
          // only.
          consumption[slot] = take;
          required -= take;
          eligibleSlots &= eligibleSlots - 1L;
        }
      }
      return new FlatCraftPlan(crafts, consumption);
    }

    // Overlapping groups: every union of groups must be able to cover its combined demand.
    int crafts = maxCrafts;
    // Every nonempty union of groups is checked (Hall's condition), so work is 2^groupCount; needs
    // come from a grid of at most 9 slots, so groupCount is at most 9 and at most 511 subsets are
    // scanned.
    int subsetCount = 1 << groupCount;
    for (int subset = 1; subset < subsetCount; subset++) {
      long eligibleSlots = 0L;
      int demandPerCraft = 0;
      for (int group = 0; group < groupCount; group++) {
        if ((subset & (1 << group)) != 0) {
          eligibleSlots |= groupMasks[group];
          demandPerCraft += groupDemandPerCraft[group];
        }
      }

      long available = 0L;
      for (; eligibleSlots != 0L; eligibleSlots &= eligibleSlots - 1L) {
        int slot = Long.numberOfTrailingZeros(eligibleSlots);
        ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
        available += item.getAmount();
      }
      crafts = Math.min(crafts, (int) Math.min(Integer.MAX_VALUE,
          available / demandPerCraft));
      if (crafts <= 0) {
        return new FlatCraftPlan(0, new int[slotCount]);
      }
    }

    int[] groupDemands = new int[groupCount];
    for (int group = 0; group < groupCount; group++) {
      groupDemands[group] = crafts * groupDemandPerCraft[group];
    }
    int[] consumption = allocateFlatCraftSlots(matrix, storage, groupMasks, groupDemands,
        groupCount, crafts * needs.size());
    // Null here means no assignment was found even though the subset check passed; the caller then
    // falls back to the step-by-step consumer.
    return consumption == null ? null : new FlatCraftPlan(crafts, consumption);
  }

  // Assigns slot amounts to ingredient groups via max-flow (source -> slots -> groups -> sink).
  private int[] allocateFlatCraftSlots(ItemStack[] matrix, ItemStack[] storage,
      long[] groupMasks, int[] groupDemands, int groupCount, int totalDemand) {
    int matrixLength = matrix == null ? 0 : matrix.length;
    int storageLength = storage == null ? 0 : storage.length;
    int slotCount = matrixLength + storageLength;
    int source = 0;
    int firstSlot = 1;
    int firstGroup = firstSlot + slotCount;
    int sink = firstGroup + groupCount;
    int nodeCount = sink + 1;
    int[][] residual = new int[nodeCount][nodeCount];

    for (int slot = 0; slot < slotCount; slot++) {
      ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
      // Source-to-slot capacity is capped at the total demand so that no edge carries more than
      // the flow can ever use.
      int capacity = Math.min(item.getAmount(), totalDemand);
      int slotNode = firstSlot + slot;
      residual[source][slotNode] = capacity;
      long slotBit = 1L << slot;
      for (int group = 0; group < groupCount; group++) {
        if ((groupMasks[group] & slotBit) != 0L) {
          // A slot-to-group edge has the same capacity as the slot, so how much of that slot is
          // split across the groups is decided by the flow, not set ahead.
          residual[slotNode][firstGroup + group] = capacity;
        }
      }
    }
    for (int group = 0; group < groupCount; group++) {
      residual[firstGroup + group][sink] = groupDemands[group];
    }

    int[] parent = new int[nodeCount];
    int[] queue = new int[nodeCount];
    int flow = 0;
    while (flow < totalDemand) {
      Arrays.fill(parent, -1);
      int head = 0;
      int tail = 0;
      queue[tail++] = source;
      parent[source] = source;
      // This is a breadth-first search for an augmenting path (Edmonds-Karp); it stops once the
      // sink is reached, and the inner break only cuts the scan from the current node.
      while (head < tail && parent[sink] < 0) {
        int from = queue[head++];
        for (int to = 0; to < nodeCount; to++) {
          if (parent[to] < 0 && residual[from][to] > 0) {
            parent[to] = from;
            queue[tail++] = to;
            if (to == sink) {
              break;
            }
          }
        }
      }
      if (parent[sink] < 0) {
        break;
      }

      int pushed = totalDemand - flow;
      for (int node = sink; node != source; node = parent[node]) {
        pushed = Math.min(pushed, residual[parent[node]][node]);
      }
      for (int node = sink; node != source; node = parent[node]) {
        int from = parent[node];
        residual[from][node] -= pushed;
        // The reverse edge lets a later path take back units that were given to another group,
        // which is what allows overlapping groups to be reassigned.
        residual[node][from] += pushed;
      }
      flow += pushed;
    }
    if (flow != totalDemand) {
      return null;
    }

    int[] consumption = new int[slotCount];
    for (int slot = 0; slot < slotCount; slot++) {
      int slotNode = firstSlot + slot;
      ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
      int capacity = Math.min(item.getAmount(), totalDemand);
      // Whatever left the source edge is what this slot supplies, because each slot node has the
      // source as its only inflow.
      consumption[slot] = capacity - residual[source][slotNode];
    }
    return consumption;
  }

  private boolean applyFlatCraftPlan(ItemStack[] matrix, ItemStack[] storage, FlatCraftPlan plan,
      Int2IntOpenHashMap remainingItems) {
    if (plan == null || plan.crafts() <= 0) {
      return false;
    }

    int matrixLength = matrix == null ? 0 : matrix.length;
    int[] consumption = plan.slotConsumption();
    for (int combinedSlot = 0; combinedSlot < consumption.length; combinedSlot++) {
      int take = consumption[combinedSlot];
      if (take <= 0) {
        continue;
      }
      ItemStack[] owner = combinedSlot < matrixLength ? matrix : storage;
      int slot = combinedSlot < matrixLength ? combinedSlot : combinedSlot - matrixLength;
      ItemStack item = owner[slot];
      // The plan was made against a snapshot, so a slot that has since shrunk makes the whole
      // apply fail instead of taking a partial amount.
      if (isEmpty(item) || item.getAmount() < take) {
        return false;
      }
      // Remainders are counted per consumed unit and keyed by material ordinal; the caller hands
      // them back only after a successful commit.
      addCraftingRemainingItem(item.getType(), take, remainingItems);
      int left = item.getAmount() - take;
      if (left <= 0) {
        owner[slot] = null;
      } else {
        item.setAmount(left);
      }
    }
    return true;
  }

  private void tryBulkCraftNow(Player player, Recipe recipe, InventoryType viewType) {
    if (!bulkCrafting) {
      return;
    }
    if (player == null) {
      return;
    }
    if (recipe == null) {
      return;
    }
    CraftingInventory crafting;
    try {
      InventoryView openView = player.getOpenInventory();
      // The view must still be the same kind of crafting screen that triggered the craft;
      // inventory API errors are treated as the view not being available.
      if (openView == null || openView.getType() != viewType) {
        return;
      }
      if (!(openView.getTopInventory() instanceof CraftingInventory found)) {
        return;
      }
      crafting = found;
    } catch (RuntimeException e) {
      return;
    }
    List<RecipeChoice> needs = buildNeeds(recipe, viewType);
    if (needs == null || needs.isEmpty()) {
      return;
    }
    // The ingredient order affects the step-by-step consumer, which takes choices greedily.
    needs = orderRecipeChoices(needs);

    ItemStack resultProto;
    try {
      resultProto = recipe.getResult();
    } catch (RuntimeException e) {
      return;
    }
    if (isEmpty(resultProto)) {
      return;
    }

    final int maxCrafts = BULK_CRAFT_MAX_CRAFTS;
    final boolean useShulkers = bulkCraftingUseShulkers;
    final boolean useBundles = bulkCraftingUseBundles;
    final int bundleDepth = bulkCraftingBundleMaxDepth;

    PlayerInventory inv = player.getInventory();

    // Snapshots are taken before any change so the commit can roll back to exactly this state.
    ItemStack[] originalMatrix = cloneItems(crafting.getMatrix());
    if (!matrixLooksCompatibleWithRecipe(originalMatrix, recipe, viewType)) {
      // Matrix no longer matches the recipe.
      return;
    }

    ItemStack[] liveStorage = inv.getStorageContents();
    boolean hasDeepContainers = hasAccessibleContainers(liveStorage, useShulkers, useBundles);
    ItemStack[] originalStorage = hasDeepContainers
        ? deepCloneStorageContents(liveStorage, useShulkers, useBundles, bundleDepth)
        : cloneItems(liveStorage);
    ItemStack currentResult = crafting.getResult();
    ItemStack originalResult = isEmpty(currentResult) ? null : currentResult.clone();

    Int2IntOpenHashMap remainingItems = new Int2IntOpenHashMap();

    int crafts;
    ItemStack[] matrix;
    ItemStack[] storage;

    // The flat planner cannot see inside shulkers or bundles, so containers in storage always use
    // the probe-then-commit path.
    FlatCraftPlan flatPlan = hasDeepContainers ? null
        : planFlatCrafts(originalMatrix, originalStorage, needs, maxCrafts);
    if (flatPlan != null) {
      crafts = flatPlan.crafts();
      if (crafts <= 0) {
        return;
      }
      matrix = cloneItems(originalMatrix);
      storage = cloneItems(originalStorage);
      if (!applyFlatCraftPlan(matrix, storage, flatPlan, remainingItems)) {
        return;
      }
    } else {
      // The dry run works on throwaway copies to find the craft count, then the real run repeats
      // it on fresh copies, capped at that count, while recording remainders.
      ItemStack[] probeMatrix = cloneItems(originalMatrix);
      ItemStack[] probeStorage = deepCloneStorageContents(originalStorage,
          useShulkers, useBundles, bundleDepth);
      crafts = consumeBulkCrafts(probeMatrix, probeStorage, needs,
          useShulkers, useBundles, bundleDepth, maxCrafts, null);
      if (crafts <= 0) {
        return;
      }
      matrix = cloneItems(originalMatrix);
      storage = deepCloneStorageContents(originalStorage,
          useShulkers, useBundles, bundleDepth);
      int committedCrafts = consumeBulkCrafts(matrix, storage, needs,
          useShulkers, useBundles, bundleDepth, crafts, remainingItems);
      // A mismatch between the dry run and the real run aborts before anything is written to the
      // live inventories.
      if (committedCrafts != crafts) {
        return;
      }
    }

    try {
      // Matrix, storage and result are written as one unit; if any write throws, all three are put
      // back, and rollback errors are attached to the first exception.
      crafting.setMatrix(matrix);
      inv.setStorageContents(storage);
      crafting.setResult(null);
    } catch (RuntimeException ex) {
      RuntimeException rollbackFailure = null;
      try {
        crafting.setMatrix(originalMatrix);
      } catch (RuntimeException rollbackEx) {
        rollbackFailure = rollbackEx;
      }
      try {
        inv.setStorageContents(originalStorage);
      } catch (RuntimeException rollbackEx) {
        if (rollbackFailure == null) {
          rollbackFailure = rollbackEx;
        } else {
          rollbackFailure.addSuppressed(rollbackEx);
        }
      }
      try {
        crafting.setResult(originalResult);
      } catch (RuntimeException rollbackEx) {
        if (rollbackFailure == null) {
          rollbackFailure = rollbackEx;
        } else {
          rollbackFailure.addSuppressed(rollbackEx);
        }
      }
      if (rollbackFailure != null) {
        ex.addSuppressed(rollbackFailure);
      }
      getLogger().log(Level.WARNING,
          "Bulk-craft inventory commit failed and was rolled back.", ex);
      return;
    }

    int perCraft = Math.max(1, resultProto.getAmount());
    // Results are handed out only after the commit succeeds; for example, 64 crafts of a recipe
    // yielding 4 give 256 items.
    int totalResult = crafts * perCraft;
    giveOrDropStackedAtFeet(player, resultProto.clone(), totalResult);

    // Hand back the crafting remainders of the consumed ingredients.
    for (Int2IntMap.Entry ent : remainingItems.int2IntEntrySet()) {
      int ordinal = ent.getIntKey();
      // An ordinal outside the cached material table is skipped instead of throwing.
      if (ordinal < 0 || ordinal >= MATERIAL_COUNT) {
        continue;
      }
      Material m = MATERIALS[ordinal];
      int amt = ent.getIntValue();
      if (amt <= 0) {
        continue;
      }
      giveOrDropStackedAtFeet(player, new ItemStack(m, 1), amt);
    }

    try {
      player.updateInventory();
    } catch (RuntimeException ignored) {
    }
  }

  // Drop on top of the block under the player's feet; if that block is air, use the feet block.
  private Location getFeetDropLocation(Player p) {
    if (p == null)
      return null;
    Location l = p.getLocation();
    if (l == null)
      return null;

    Block feet = l.getBlock();
    Block base = feet == null ? null : feet.getRelative(BlockFace.DOWN);
    // A floor of air falls back to the feet block so the item is not dropped into the gap below.
    if (base == null || base.getType().isAir())
      base = feet;
    if (base == null)
      return l;

    // center X/Z, just above the base block
    return base.getLocation().add(0.5, 1.1, 0.5);
  }

  private void dropItemNeatly(World w, Location loc, ItemStack st) {
    if (w == null || loc == null)
      return;
    if (isEmpty(st))
      return;
    try {
      Item ent = w.dropItem(loc, st);
      // Zeroing the velocity stops the item from scattering; if that fails, a natural drop is
      // attempted, and only if both fail is the stack logged and lost.
      ent.setVelocity(new Vector(0.0, 0.0, 0.0));
    } catch (RuntimeException firstFailure) {
      try {
        w.dropItemNaturally(loc, st);
      } catch (RuntimeException secondFailure) {
        firstFailure.addSuppressed(secondFailure);
        getLogger().log(Level.WARNING,
            "Could not drop an overflow item stack.", firstFailure);
      }
    }
  }

  // Never throw items on the ground unless the player inventory is full.
  private void giveOrDropStackedAtFeet(Player player, ItemStack proto, int totalAmount) {
    if (player == null)
      return;
    if (isEmpty(proto))
      return;
    if (totalAmount <= 0)
      return;

    Location dropLoc = getFeetDropLocation(player);
    if (dropLoc == null)
      dropLoc = player.getLocation();

    ItemStack one = proto.clone();
    one.setAmount(1);
    // Items are handed out in chunks of at most the max stack size, because addItem is given one
    // stack at a time.
    int max = one.getMaxStackSize();

    int remaining = totalAmount;
    World world = player.getWorld();
    boolean inventoryFull = false;

    while (remaining > 0) {
      int take = Math.min(max, remaining);
      ItemStack stack = one.clone();
      stack.setAmount(take);

      if (inventoryFull) {
        dropItemNeatly(world, dropLoc, stack);
        remaining -= take;
        continue;
      }

      Map<Integer, ItemStack> left;
      try {
        left = player.getInventory().addItem(stack);
      } catch (RuntimeException ex) {
        // An addItem failure is treated as if nothing fit, so the chunk is dropped instead of
        // lost.
        left = Map.of(0, stack);
        getLogger().log(Level.WARNING,
            "Could not add a bulk-craft result to the player inventory; dropping it instead.",
            ex);
      }
      if (left != null && !left.isEmpty()) {
        // Once anything is left over, every later chunk is dropped without trying the inventory
        // again.
        inventoryFull = true;
        for (ItemStack leftover : left.values()) {
          if (isEmpty(leftover))
            continue;
          dropItemNeatly(world, dropLoc, leftover);
        }
      }

      remaining -= take;
    }
  }

  private boolean matrixHasAnyFullStack(ItemStack[] matrix) {
    if (matrix == null)
      return false;
    for (ItemStack it : matrix) {
      if (isEmpty(it))
        continue;
      // Returns true when any occupied slot is at or above its max stack size.
      if (it.getAmount() >= it.getMaxStackSize())
        return true;
    }
    return false;
  }

  private boolean matrixLooksCompatibleWithRecipe(ItemStack[] matrix, Recipe recipe, InventoryType viewType) {
    if (matrix == null)
      return false;
    List<RecipeChoice> needs = buildNeeds(recipe, viewType);
    if (needs == null || needs.isEmpty())
      return false;

    // Every occupied matrix slot must match at least one ingredient choice; a choice that throws
    // in test counts as no match.
    for (ItemStack it : matrix) {
      if (isEmpty(it))
        continue;
      boolean ok = false;
      for (RecipeChoice c : needs) {
        try {
          if (c != null && c.test(it)) {
            ok = true;
            break;
          }
        } catch (RuntimeException ignored) {
        }
      }
      if (!ok)
        return false;
    }
    return true;
  }

  private List<RecipeChoice> buildNeeds(Recipe recipe, InventoryType viewType) {
    if (recipe == null)
      return null;

    // Any view other than a workbench is treated as the 2x2 grid.
    final int gridSize = viewType == InventoryType.WORKBENCH ? 3 : 2;
    final int maxSlots = gridSize * gridSize;

    if (recipe instanceof ShapelessRecipe sl) {
      List<RecipeChoice> list;
      try {
        list = sl.getChoiceList();
      } catch (RuntimeException ex) {
        return null;
      }
      if (list == null)
        return null;
      // A shapeless recipe with more ingredients than the grid has slots cannot be crafted here,
      // so null is returned.
      if (list.size() > maxSlots)
        return null;
      List<RecipeChoice> out = new ArrayList<>(list.size());
      for (RecipeChoice c : list) {
        if (c != null)
          out.add(c);
      }
      return out;
    }

    if (recipe instanceof ShapedRecipe sr) {
      String[] shape;
      Map<Character, RecipeChoice> map;
      try {
        shape = sr.getShape();
        map = sr.getChoiceMap();
      } catch (RuntimeException ex) {
        return null;
      }
      if (shape == null || map == null)
        return null;

      // Only the bounding box of non-space cells is checked against the grid, so a shape padded
      // with spaces still fits.
      int minRow = 999, maxRow = -1, minCol = 999, maxCol = -1;
      for (int r = 0; r < shape.length; r++) {
        String row = shape[r];
        if (row == null)
          continue;
        for (int c = 0; c < row.length(); c++) {
          char ch = row.charAt(c);
          if (ch == ' ')
            continue;
          minRow = Math.min(minRow, r);
          maxRow = Math.max(maxRow, r);
          minCol = Math.min(minCol, c);
          maxCol = Math.max(maxCol, c);
        }
      }
      if (maxRow >= 0) {
        int h = maxRow - minRow + 1;
        int w = maxCol - minCol + 1;
        if (h > gridSize || w > gridSize)
          return null;
      }

      List<RecipeChoice> out = new ArrayList<>(9);
      for (String row : shape) {
        if (row == null)
          continue;
        for (int c = 0; c < row.length(); c++) {
          char ch = row.charAt(c);
          if (ch == ' ')
            continue;
          RecipeChoice choice = map.get(ch);
          // A symbol with no choice in the map is an empty cell, as the server leaves them in
          // its own recipes.
          if (choice == null)
            continue;
          out.add(choice);
        }
      }

      if (out.size() > maxSlots)
        return null;
      return out;
    }

    return null;
  }

  /**
   * Adds totalAmount of proto to the player in stacks no larger than the max stack size, and drops
   * whatever doesn't fit. Example: 70 of a 64-stack item becomes 64 + 6.
   */
  private void giveOrDropStacked(Player player, ItemStack proto, int totalAmount) {
    if (player == null) {
      return;
    }
    if (isEmpty(proto)) {
      return;
    }
    if (totalAmount <= 0) {
      return;
    }

    ItemStack one = proto.clone();
    one.setAmount(1);
    int max = one.getMaxStackSize();
    int remaining = totalAmount;

    World world = player.getWorld();
    Location dropLocation = null;
    boolean inventoryFull = false;

    while (remaining > 0) {
      int take = Math.min(max, remaining);
      ItemStack stack = one.clone();
      stack.setAmount(take);

      // After the first time the inventory is full, later stacks skip addItem and are dropped at
      // the same spot.
      if (inventoryFull) {
        dropItemNeatly(world, dropLocation, stack);
        remaining -= take;
        continue;
      }

      Map<Integer, ItemStack> left;
      try {
        left = player.getInventory().addItem(stack);
      } catch (RuntimeException ex) {
        // If addItem throws, the whole stack is treated as leftover so the items are dropped
        // instead of lost.
        left = Map.of(0, stack);
        getLogger().log(Level.WARNING, "Could not add an item to the player inventory; dropping it instead.", ex);
      }

      if (left != null && !left.isEmpty()) {
        inventoryFull = true;
        dropLocation = player.getLocation();
        for (ItemStack leftover : left.values()) {
          if (isEmpty(leftover)) {
            continue;
          }
          dropItemNeatly(world, dropLocation, leftover);
        }
      }

      remaining -= take;
    }
  }

  /**
   * Makes a deep copy with nulls kept in place. A null input gives an empty array.
   */
  private ItemStack[] cloneItems(ItemStack[] in) {
    if (in == null) {
      return new ItemStack[0];
    }
    ItemStack[] out = new ItemStack[in.length];
    for (int i = 0; i < in.length; i++) {
      ItemStack it = in[i];
      out[i] = it == null ? null : it.clone();
    }
    return out;
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onSeaPickleFastPlace(PlayerInteractEvent e) {
    if (!seaPicklesFastPlace) {
      return;
    }
    if (e == null) {
      return;
    }
    if (e.getAction() != Action.RIGHT_CLICK_BLOCK) {
      return;
    }

    EquipmentSlot hand = e.getHand();
    if (hand == null) {
      return;
    }

    Player p = e.getPlayer();
    if (p == null) {
      return;
    }
    if (p.getGameMode() == GameMode.SPECTATOR) {
      return;
    }

    // Only one hand acts when the main hand already holds pickles, so a single click never
    // schedules a fill twice.
    if (hand == EquipmentSlot.OFF_HAND) {
      ItemStack mainHand = p.getInventory().getItemInMainHand();
      if (!isEmpty(mainHand)) {
        if (mainHand.getType() == Material.SEA_PICKLE) {
          return;
        }
      }
    }

    ItemStack held = e.getItem();
    if (isEmpty(held)) {
      return;
    }
    if (held.getType() != Material.SEA_PICKLE) {
      return;
    }

    Block clicked = e.getClickedBlock();
    if (clicked == null) {
      return;
    }

    BlockFace face = e.getBlockFace();
    if (face == null) {
      face = BlockFace.UP;
    }

    boolean creative = (p.getGameMode() == GameMode.CREATIVE);
    boolean useShulkers = seaPicklesFastPlaceUseShulkers;
    boolean useBundles = seaPicklesFastPlaceUseBundles;
    int bundleDepth = seaPicklesFastPlaceBundleMaxDepth;

    Block target;
    if (clicked.getType() == Material.SEA_PICKLE) {
      target = clicked;
    } else if (isSeaPickleWaterSpace(clicked)) {
      target = clicked;

      BlockData clickedData;
      try {
        clickedData = clicked.getBlockData();
      } catch (RuntimeException ignored) {
        clickedData = null;
      }

      // Clicking the top half of tall seagrass points the target at the lower half, where the
      // pickle goes.
      if (clickedData instanceof Bisected bi) {
        if (bi.getHalf() == Bisected.Half.TOP) {
          Block down = clicked.getRelative(BlockFace.DOWN);
          if (down != null) {
            target = down;
          }
        }
      }
    } else {
      target = clicked.getRelative(face);
    }

    if (target == null) {
      return;
    }

    if (target.getType() == Material.SEA_PICKLE) {
      if (getSeaPickleCount(target) >= SEA_PICKLE_MAX) {
        return;
      }
    } else if (!isSeaPickleWaterSpace(target)) {
      return;
    }

    // A survival player needs at least 2 pickles in total: 1 that vanilla places on this click and
    // at least 1 more for the fast fill. A hand stack of 1 passes only if inventory, bundles or
    // shulkers supply the rest.
    if (!creative) {
      if (held.getAmount() < 2) {
        int upTo2 = countMaterialInInventoryAndShulkersUpTo(
            p.getInventory(), Material.SEA_PICKLE, 2, useShulkers, useBundles, bundleDepth);
        if (upTo2 < 2) {
          return;
        }
      }
    }

    UUID wid = target.getWorld().getUID();
    int tx = target.getX();
    int ty = target.getY();
    int tz = target.getZ();

    // Scheduled one tick later, after the vanilla placement from this click has run, so the
    // follow-up sees the block the click produced. The region is chosen by chunk coordinates
    // (block >> 4), e.g. x = 37 gives chunk 2 and x = -1 gives chunk -1.
    Bukkit.getRegionScheduler().runDelayed(
        this,
        target.getWorld(),
        (tx >> 4),
        (tz >> 4),
        task -> seaPickleFastPlaceRegionStep(p, wid, tx, ty, tz),
        1L);
  }

  /**
   * Runs on the target's region. It continues only if the vanilla click really left a pickle block
   * that holds fewer than 4.
   */
  private void seaPickleFastPlaceRegionStep(Player player, UUID worldId, int x, int y, int z) {
    if (!seaPicklesFastPlace) {
      return;
    }
    if (player == null) {
      return;
    }
    if (worldId == null) {
      return;
    }

    World w = Bukkit.getWorld(worldId);
    if (w == null) {
      return;
    }

    int cx = (x >> 4);
    int cz = (z >> 4);
    // Block checks are only made in loaded chunks, so a block read here never loads a chunk.
    if (!w.isChunkLoaded(cx, cz)) {
      return;
    }

    Block b = w.getBlockAt(x, y, z);
    if (b.getType() != Material.SEA_PICKLE) {
      return;
    }

    int basePickles = getSeaPickleCount(b);
    if (basePickles >= SEA_PICKLE_MAX) {
      return;
    }

    // Counting and removing inventory items runs on the player's own scheduler. The block step is
    // scheduled back onto the region afterwards.
    player.getScheduler().run(
        this,
        task -> seaPickleFastPlacePlayerStep(player, worldId, x, y, z, basePickles),
        null);
  }

  private void seaPickleFastPlacePlayerStep(Player p, UUID worldId, int x, int y, int z, int basePickles) {
    if (!seaPicklesFastPlace) {
      return;
    }
    if (p == null) {
      return;
    }
    if (worldId == null) {
      return;
    }
    if (p.getGameMode() == GameMode.SPECTATOR) {
      return;
    }

    boolean creative = (p.getGameMode() == GameMode.CREATIVE);
    boolean useShulkers = seaPicklesFastPlaceUseShulkers;
    boolean useBundles = seaPicklesFastPlaceUseBundles;
    int bundleDepth = seaPicklesFastPlaceBundleMaxDepth;

    // Only enough pickles to reach the cap of 4 are asked for. With 1 already placed, useful is 3
    // and the count stops once it reaches 3.
    int useful = SEA_PICKLE_MAX - basePickles;
    int available = creative
        ? useful
        : countMaterialInInventoryAndShulkersUpTo(
            p.getInventory(), Material.SEA_PICKLE, useful, useShulkers, useBundles, bundleDepth);
    int desired = Math.min(SEA_PICKLE_MAX, basePickles + available);
    int toAdd = desired - basePickles;

    if (toAdd <= 0) {
      return;
    }

    if (!creative) {
      if (available < toAdd) {
        return;
      }

      boolean removed = removeMaterialFromInventoryAndShulkers(
          p.getInventory(), Material.SEA_PICKLE, toAdd, useShulkers, useBundles, bundleDepth);
      if (!removed) {
        return;
      }

      try {
        p.updateInventory();
      } catch (RuntimeException ignored) {
      }
    }

    // At this point the items have already been removed, so a world that disappeared must return
    // them before giving up.
    World w = Bukkit.getWorld(worldId);
    if (w == null) {
      if (!creative) {
        refundSeaPickles(p, toAdd);
      }
      return;
    }

    // Creative players lose nothing, so the final step gets 0 and no refund can ever happen for
    // them.
    int removedAmount = creative ? 0 : toAdd;

    Bukkit.getRegionScheduler().run(
        this,
        w,
        (x >> 4),
        (z >> 4),
        task -> seaPickleFastPlaceFinalStep(p, worldId, x, y, z, desired, removedAmount));
  }

  /**
   * A pickle can go into plain water, water plants, a bubble column, or a passable block that can
   * be waterlogged and is currently waterlogged.
   */
  private boolean isSeaPickleWaterSpace(Block b) {
    if (b == null) {
      return false;
    }

    Material t = b.getType();

    if (t == Material.WATER) {
      return true;
    }
    if (t == Material.BUBBLE_COLUMN) {
      return true;
    }
    if (t == Material.SEAGRASS) {
      return true;
    }
    if (t == Material.TALL_SEAGRASS) {
      return true;
    }
    if (t == Material.KELP) {
      return true;
    }
    if (t == Material.KELP_PLANT) {
      return true;
    }

    try {
      if (!b.isPassable()) {
        return false;
      }

      // materialTraits is indexed by Material ordinal.
      if (!materialTraits.waterloggable()[t.ordinal()]) {
        return false;
      }

      BlockData bd = b.getBlockData();
      if (bd instanceof Waterlogged wl) {
        if (wl.isWaterlogged()) {
          return true;
        }
      }

      return false;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private boolean isShulkerBoxItem(ItemStack it) {
    if (isEmpty(it)) {
      return false;
    }
    return materialTraits.shulkerItems()[it.getType().ordinal()];
  }

  private int countMaterialInBundleItemUpTo(ItemStack bundleItem, Material type, int limit,
      boolean includeShulkers, boolean includeBundles, int bundleDepth) {
    if (limit <= 0) {
      return 0;
    }
    if (!includeBundles || bundleDepth <= 0) {
      return 0;
    }
    if (!isBundleItem(bundleItem)) {
      return 0;
    }

    BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
    if (bm == null) {
      return 0;
    }

    List<ItemStack> items;
    try {
      items = bm.getItems();
    } catch (RuntimeException e) {
      return 0;
    }
    if (items == null) {
      return 0;
    }
    if (items.isEmpty()) {
      return 0;
    }

    int total = 0;

    for (ItemStack it : items) {
      if (isEmpty(it)) {
        continue;
      }

      if (it.getType() == type) {
        total += it.getAmount();
        if (total >= limit) {
          return total;
        }
      }

      // Each level of bundle nesting uses up one unit of depth. A depth of 1 looks only inside the
      // top bundle.
      if (includeBundles && bundleDepth > 1 && isBundleItem(it)) {
        total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles,
            bundleDepth - 1);
        if (total >= limit) {
          return total;
        }
      }

      if (includeShulkers && isShulkerBoxItem(it)) {
        total += countMaterialInShulkerItemUpTo(it, type, limit - total, includeShulkers, includeBundles,
            bundleDepth);
        if (total >= limit) {
          return total;
        }
      }
    }

    return total;
  }

  private int countMaterialInShulkerItemUpTo(ItemStack boxItem, Material type, int limit, boolean includeShulkers,
      boolean includeBundles, int bundleDepth) {
    if (limit <= 0) {
      return 0;
    }
    if (!includeShulkers) {
      return 0;
    }
    if (!isShulkerBoxItem(boxItem)) {
      return 0;
    }

    if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) {
      return 0;
    }

    if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) {
      return 0;
    }

    Inventory inv = shulker.getInventory();
    int total = 0;

    for (int slot = 0; slot < inv.getSize(); slot++) {
      ItemStack it;
      try {
        it = inv.getItem(slot);
      } catch (RuntimeException e) {
        continue;
      }
      if (isEmpty(it)) {
        continue;
      }

      if (it.getType() == type) {
        total += it.getAmount();
        if (total >= limit) {
          return total;
        }
      }

      // A shulker inside a bundle does not use up bundle depth. The bundles inside it are counted
      // with the same depth that was passed in.
      if (includeBundles && bundleDepth > 0 && isBundleItem(it)) {
        total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
        if (total >= limit) {
          return total;
        }
      }
    }

    return total;
  }

  /**
   * Stops counting once the limit is reached, so the result can be larger than the limit but not
   * by more than one stack. It is not a full total.
   */
  private int countMaterialInInventoryAndShulkersUpTo(PlayerInventory inv, Material type, int limit,
      boolean includeShulkers, boolean includeBundles, int bundleDepth) {
    if (inv == null) {
      return 0;
    }
    if (type == null) {
      return 0;
    }
    if (limit <= 0) {
      return 0;
    }

    int total = 0;

    int size;
    try {
      size = inv.getSize();
    } catch (RuntimeException e) {
      return 0;
    }

    for (int slot = 0; slot < size; slot++) {
      ItemStack it;
      try {
        it = inv.getItem(slot);
      } catch (RuntimeException e) {
        continue;
      }
      if (isEmpty(it)) {
        continue;
      }

      // Matching stacks are never also checked as containers.
      if (it.getType() == type) {
        total += it.getAmount();
        if (total >= limit) {
          return total;
        }
        continue;
      }

      if (includeBundles && bundleDepth > 0) {
        if (isBundleItem(it)) {
          total += countMaterialInBundleItemUpTo(it, type, limit - total, includeShulkers, includeBundles,
              bundleDepth);
          if (total >= limit) {
            return total;
          }
        }
      }

      if (includeShulkers && isShulkerBoxItem(it)) {
        total += countMaterialInShulkerItemUpTo(it, type, limit - total, includeShulkers, includeBundles, bundleDepth);
        if (total >= limit) {
          return total;
        }
      }
    }

    return total;
  }

  private int removeMaterialFromBundleItem(ItemStack bundleItem, Material type, int amount, boolean includeShulkers,
      boolean includeBundles, int bundleDepth) {
    if (amount <= 0) {
      return 0;
    }
    if (!includeBundles || bundleDepth <= 0) {
      return 0;
    }
    if (!isBundleItem(bundleItem)) {
      return 0;
    }

    BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
    if (bm == null) {
      return 0;
    }

    List<ItemStack> items;
    try {
      items = mutableBundleItems(bm);
    } catch (RuntimeException e) {
      return 0;
    }
    if (items == null) {
      return 0;
    }
    if (items.isEmpty()) {
      return 0;
    }

    int removed = 0;

    for (int i = 0; i < items.size() && removed < amount; i++) {
      ItemStack inside = items.get(i);
      if (isEmpty(inside)) {
        continue;
      }

      if (inside.getType() == type) {
        int take = Math.min(inside.getAmount(), amount - removed);
        int leftAmt = inside.getAmount() - take;
        removed += take;

        // Removing the list entry means the index must step back, or the next item would be
        // skipped.
        if (leftAmt <= 0) {
          items.remove(i);
          i--;
        } else {
          ItemStack reduced = inside.clone();
          reduced.setAmount(leftAmt);
          items.set(i, reduced);
        }
        continue;
      }

      if (includeBundles && bundleDepth > 1 && isBundleItem(inside)) {
        // Nested containers are edited on a clone, and the clone only replaces the original in the
        // list when something was taken from it.
        ItemStack updatedInside = inside.clone();
        int r = removeMaterialFromBundleItem(updatedInside, type, amount - removed, includeShulkers, includeBundles,
            bundleDepth - 1);
        if (r > 0) {
          removed += r;
          items.set(i, updatedInside);
        }
        continue;
      }

      if (includeShulkers && isShulkerBoxItem(inside)) {
        ItemStack updatedInside = inside.clone();
        int r = removeMaterialFromShulkerItem(updatedInside, type, amount - removed, includeShulkers, includeBundles,
            bundleDepth);
        if (r > 0) {
          removed += r;
          items.set(i, updatedInside);
        }
      }
    }

    if (removed > 0) {
      // If the new contents can't be written to the bundle, the function reports nothing removed,
      // even though nested clones may have been counted.
      if (!commitBundleItems(bundleItem, bm, items)) {
        return 0;
      }
    }

    return removed;
  }

  private int removeMaterialFromShulkerItem(ItemStack boxItem, Material type, int amount, boolean includeShulkers,
      boolean includeBundles, int bundleDepth) {
    if (amount <= 0) {
      return 0;
    }
    if (!includeShulkers) {
      return 0;
    }
    if (!isShulkerBoxItem(boxItem)) {
      return 0;
    }

    if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) {
      return 0;
    }

    if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) {
      return 0;
    }

    Inventory shInv = shulker.getInventory();
    int left = removeFromAnyInventory(shInv, type, amount);

    if (left > 0 && includeBundles && bundleDepth > 0) {
      for (int slot = 0; slot < shInv.getSize() && left > 0; slot++) {
        ItemStack it = shInv.getItem(slot);
        if (isBundleItem(it)) {
          ItemStack updated = it.clone();
          int r = removeMaterialFromBundleItem(updated, type, left, includeShulkers, includeBundles, bundleDepth);

          if (r > 0) {
            try {
              shInv.setItem(slot, updated);
              left -= r;
            } catch (RuntimeException ignored) {
            }
          }
        }
      }
    }

    int removed = amount - left;
    if (removed <= 0) {
      return 0;
    }

    try {
      // The changed shulker state must go back into the meta and the meta back into the item, or
      // the removal never reaches the item.
      bsm.setBlockState(shulker);
      if (!boxItem.setItemMeta(bsm)) {
        return 0;
      }
    } catch (RuntimeException e) {
      return 0;
    }

    return removed;
  }

  private boolean removeMaterialFromInventoryAndShulkers(PlayerInventory inv, Material type, int amount,
      boolean includeShulkers, boolean includeBundles, int bundleDepth) {
    if (inv == null) {
      return false;
    }
    if (type == null) {
      return false;
    }
    if (amount <= 0) {
      return true;
    }

    // Removal starts only once the full amount is known to exist, so a removal that falls short is
    // not normally left half done. Removal order is loose stacks, then bundles, then shulker
    // boxes.
    int have = countMaterialInInventoryAndShulkersUpTo(inv, type, amount, includeShulkers, includeBundles, bundleDepth);
    if (have < amount) {
      return false;
    }

    int left = removeFromPlayerSlots(inv, type, amount);
    if (left <= 0) {
      return true;
    }

    if (includeBundles && bundleDepth > 0) {
      for (int slot = 0; slot < inv.getSize() && left > 0; slot++) {
        ItemStack it = inv.getItem(slot);
        if (isBundleItem(it)) {
          // The bundle item is changed in place and written back into its slot so the inventory
          // holds the new contents.
          int r = removeMaterialFromBundleItem(it, type, left, includeShulkers, includeBundles, bundleDepth);
          if (r > 0) {
            left -= r;

            try {
              inv.setItem(slot, it);
            } catch (RuntimeException ignored) {
            }
          }
        }
      }

      if (left <= 0) {
        return true;
      }
    }

    if (includeShulkers) {
      for (int slot = 0; slot < inv.getSize() && left > 0; slot++) {
        ItemStack boxItem = inv.getItem(slot);
        if (isShulkerBoxItem(boxItem)) {
          // The shulker item is changed in place through its meta, then put back into the slot.
          int r = removeMaterialFromShulkerItem(boxItem, type, left, includeShulkers, includeBundles, bundleDepth);
          if (r > 0) {
            left -= r;

            try {
              inv.setItem(slot, boxItem);
            } catch (RuntimeException ignored) {
            }
          }
        }
      }
    }

    return left <= 0;
  }

  /**
   * Returns how many are still needed. If the size can't be read, nothing is removed.
   */
  private int removeFromPlayerSlots(PlayerInventory inv, Material type, int amount) {
    int left = amount;

    int size;
    try {
      size = inv.getSize();
    } catch (RuntimeException e) {
      return left;
    }

    for (int i = 0; i < size && left > 0; i++) {
      ItemStack it = inv.getItem(i);
      if (isEmpty(it)) {
        continue;
      }
      if (it.getType() != type) {
        continue;
      }

      int amt = it.getAmount();
      int take = Math.min(amt, left);
      int newAmt = amt - take;

      left -= take;

      if (newAmt <= 0) {
        inv.setItem(i, null);
      } else {
        ItemStack newStack = it.clone();
        newStack.setAmount(newAmt);
        inv.setItem(i, newStack);
      }
    }

    return left;
  }

  private int removeFromAnyInventory(Inventory inv, Material type, int amount) {
    if (inv == null) {
      return amount;
    }

    int left = amount;

    for (int i = 0; i < inv.getSize() && left > 0; i++) {
      ItemStack it = inv.getItem(i);
      if (isEmpty(it)) {
        continue;
      }
      if (it.getType() != type) {
        continue;
      }

      int amt = it.getAmount();
      int take = Math.min(amt, left);
      int newAmt = amt - take;

      left -= take;

      if (newAmt <= 0) {
        inv.setItem(i, null);
      } else {
        ItemStack newStack = it.clone();
        newStack.setAmount(newAmt);
        inv.setItem(i, newStack);
      }
    }

    return left;
  }

  /**
   * Every way out before the pickles are placed refunds removedAmount, so survival players never
   * lose pickles that were not placed.
   */
  private void seaPickleFastPlaceFinalStep(Player player, UUID worldId, int x, int y, int z,
      int desired, int removedAmount) {
    if (player == null) {
      return;
    }
    if (worldId == null) {
      return;
    }

    if (!seaPicklesFastPlace) {
      if (removedAmount > 0) {
        refundSeaPickles(player, removedAmount);
      }
      return;
    }

    World w = Bukkit.getWorld(worldId);
    if (w == null) {
      if (removedAmount > 0) {
        refundSeaPickles(player, removedAmount);
      }
      return;
    }

    int cx = (x >> 4);
    int cz = (z >> 4);
    if (!w.isChunkLoaded(cx, cz)) {
      if (removedAmount > 0) {
        refundSeaPickles(player, removedAmount);
      }
      return;
    }

    Block b = w.getBlockAt(x, y, z);
    if (b.getType() != Material.SEA_PICKLE) {
      if (removedAmount > 0) {
        refundSeaPickles(player, removedAmount);
      }
      return;
    }

    int nowPickles = getSeaPickleCount(b);
    // The block may have grown since the pickles were taken. If it already holds the target count,
    // nothing is placed and everything taken from the inventory is returned.
    if (nowPickles >= desired) {
      if (removedAmount > 0) {
        refundSeaPickles(player, removedAmount);
      }
      return;
    }

    int delta = desired - nowPickles;
    if (delta <= 0) {
      if (removedAmount > 0) {
        refundSeaPickles(player, removedAmount);
      }
      return;
    }

    setSeaPickleCount(b, desired);

    // The final count is set to desired rather than nowPickles + removedAmount, so anything taken
    // but not needed is given back. Example: base 1, desired 4, removed 3, but the block now holds
    // 2; delta is 2 and 1 pickle is refunded.
    int refund = removedAmount - delta;
    if (refund > 0) {
      refundSeaPickles(player, refund);
    }
  }

    private int getSeaPickleCount(Block b) {
        if (b == null) return 0;
        if (b.getType() != Material.SEA_PICKLE) return 0;

        try {
            BlockData bd = b.getBlockData();
            // Block data that is not SeaPickle, or any read failure, counts as one pickle.
            // Otherwise the count is clamped to 1 to 4.
            if (!(bd instanceof SeaPickle sp)) return 1;
            int c = sp.getPickles();
            if (c < 1) c = 1;
            if (c > SEA_PICKLE_MAX) c = SEA_PICKLE_MAX;
            return c;
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    private void setSeaPickleCount(Block b, int count) {
        if (b == null) return;
        if (b.getType() != Material.SEA_PICKLE) return;
        if (count < 1) count = 1;
        if (count > SEA_PICKLE_MAX) count = SEA_PICKLE_MAX;
        try {
            BlockData bd = b.getBlockData();
            if (!(bd instanceof SeaPickle sp)) return;
            // Skips the write when the count is unchanged. Physics is disabled on the set.
            if (sp.getPickles() == count) return;
            sp.setPickles(count);
            b.setBlockData(sp, false);
        } catch (RuntimeException ignored) {
        }
    }

    private void refundSeaPickles(Player p, int amount) {
        if (amount <= 0) return;
        if (p == null) return;

        // The refund runs on the player's scheduler, so the inventory is touched on the player's
        // region thread. Creative players get nothing back.
        p.getScheduler().run(this, task -> {
            if (p.getGameMode() == GameMode.CREATIVE) return;
            giveOrDropStacked(p, new ItemStack(Material.SEA_PICKLE, 1), amount);
        }, null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTradeSelectVillagerBulkTrade(TradeSelectEvent e) {
        if (!villagersBulkTrading) return;
        if (e == null) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        MerchantInventory mi = e.getInventory();
        if (mi == null) return;

        Merchant merchant = e.getMerchant();
        if (!(merchant instanceof AbstractVillager)) return;

        int index = e.getIndex();
        long mk = merchantKey(merchant);

        UUID pid = p.getUniqueId();
        long now = System.nanoTime();

        VillagerTradeClickState prev = villagerTradeClicks.get(pid);
        boolean isDoubleClick = false;
        // A double click means the same player selected the same trade index on the same merchant
        // within the configured window. Any other selection only records the click and returns.
        if (prev != null
                && prev.merchantKey() == mk
                && prev.index() == index
                && (now - prev.timeNanos()) <= villagersBulkTradingDoubleClickNanos) {
            isDoubleClick = true;
        }

        // The state is overwritten on every selection, so a third quick click pairs with the
        // second and can trigger another bulk trade.
        villagerTradeClicks.put(pid, new VillagerTradeClickState(mk, index, now));
        if (!isDoubleClick) return;

        // The bulk trade runs one tick later on the player's scheduler, after the vanilla
        // selection has filled the merchant slots. Every condition is therefore checked again
        // inside tryBulkTradeNow.
        p.getScheduler().runDelayed(this, task -> tryBulkTradeNow(p, mk, index), null, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMerchantCloseClearBulkTradeState(InventoryCloseEvent e) {
        if (e == null) return;
        if (!(e.getPlayer() instanceof Player p)) return;

        UUID playerId = p.getUniqueId();
        // Bundle state is cleared on every inventory close, but click state is cleared only when a
        // merchant window closes.
        bundlePlayerStates.remove(playerId);

        Inventory inv = e.getInventory();
        if (inv == null) return;
        if (inv.getType() != InventoryType.MERCHANT) return;

        villagerTradeClicks.remove(p.getUniqueId());
    }

    private void tryBulkTradeNow(Player p, long expectedMerchantKey, int tradeIndex) {
        if (!villagersBulkTrading) return;
        if (p == null) return;
        if (p.getOpenInventory() == null) return;
        if (p.getOpenInventory().getType() != InventoryType.MERCHANT) return;

        Inventory top = p.getOpenInventory().getTopInventory();
        if (!(top instanceof MerchantInventory mi)) return;

        Merchant merchant = mi.getMerchant();
        if (!(merchant instanceof AbstractVillager av)) return;

        // The villager must belong to the current region thread (Folia).
        if (!Bukkit.isOwnedByCurrentRegion(av)) return;

        long mk = merchantKey(merchant);
        if (mk != expectedMerchantKey) return;

        int selectedIndex;
        try {
            selectedIndex = mi.getSelectedRecipeIndex();
        } catch (RuntimeException ignored) {
            selectedIndex = tradeIndex;
        }

        // If the selected index cannot be read, the clicked index is assumed, so this check only
        // rejects a selection that really changed.
        if (selectedIndex != tradeIndex) return;

        MerchantRecipe recipe;
        try {
            recipe = mi.getSelectedRecipe();
        } catch (RuntimeException ignored) {
            recipe = null;
        }

        if (recipe == null) return;

        // Do not trust a potentially stale MerchantInventory snapshot. For villagers,
        // the current offer must still be the one stored at the clicked index.
        MerchantRecipe indexedRecipe;
        try {
            indexedRecipe = merchant.getRecipe(tradeIndex);
        } catch (RuntimeException ignored) {
            return;
        }
        if (!isSameMerchantOffer(recipe, indexedRecipe)) return;
        // From here on the offer stored on the merchant is used instead of the inventory's copy,
        // so the uses written back apply to the live offer.
        recipe = indexedRecipe;

        // Repair legacy villager rewards only after the exact clicked offer is known.
        if (isLegacyVillagerTradeRepairPending(av)
                && repairLegacyVillagerTradeRewards(av, recipe)) {
            try {
                merchant.setRecipe(tradeIndex, recipe);
            } catch (RuntimeException ex) {
                getLogger().log(Level.WARNING, "Could not repair legacy villager trade rewards.", ex);
                return;
            }
        }

        ItemStack resultProto;
        try {
            resultProto = recipe.getResult();
        } catch (RuntimeException ignored) {
            return;
        }

        if (isEmpty(resultProto)) return;

        ItemStack slot0 = safeGet(mi, 0);
        ItemStack slot1 = safeGet(mi, 1);
        ItemStack slot2 = safeGet(mi, 2); // result slot

        // An empty result slot means the vanilla trade is not currently satisfiable, so nothing is
        // bulk traded.
        if (isEmpty(slot2)) return;

        boolean hasFull = false;
        if (!isEmpty(slot0) && slot0.getAmount() >= slot0.getMaxStackSize()) hasFull = true;
        if (!isEmpty(slot1) && slot1.getAmount() >= slot1.getMaxStackSize()) hasFull = true;
        // Bulk trading only starts when at least one input slot holds a full stack. This stops a
        // normal double click with partial stacks from trading everything.
        if (!hasFull) return;

        // Ingredient 1
        ItemStack ing1Adj;
        try {
            ing1Adj = recipe.getAdjustedIngredient1();
        } catch (RuntimeException ignored) {
            ing1Adj = null;
        }

        if (isEmpty(ing1Adj)) return;

        // The adjusted first ingredient already includes price changes such as discounts or
        // demand, so per1 is the real per-trade cost. The second ingredient has no adjusted form
        // here and uses its listed amount.
        int per1 = Math.max(1, ing1Adj.getAmount());
        ItemStack firstIngredient = ing1Adj.clone();
        firstIngredient.setAmount(1);

        // Ingredient 2 (optional)
        ItemStack ing2 = null;
        try {
            List<ItemStack> ings = recipe.getIngredients();
            if (ings != null && ings.size() >= 2) {
                ItemStack maybe = ings.get(1);
                if (!isEmpty(maybe) && !maybe.getType().isAir() && maybe.getAmount() > 0) {
                    ing2 = maybe;
                }
            }
        } catch (RuntimeException ignored) {
            ing2 = null;
        }

        int per2 = 0;
        ItemStack secondIngredient = null;
        if (ing2 != null) {
            per2 = Math.max(1, ing2.getAmount());
            secondIngredient = ing2.clone();
            secondIngredient.setAmount(1);
        }

        PlayerInventory pinv = p.getInventory();
        boolean useShulkers = villagersBulkTradingUseShulkers;
        boolean useBundles = villagersBulkTradingUseBundles;
        int bundleDepth = villagersBulkTradingBundleMaxDepth;

        int maxUses;
        int uses;
        try {
            maxUses = recipe.getMaxUses();
            uses = recipe.getUses();
        } catch (RuntimeException ignored) {
            // If uses cannot be read, the offer is treated as unlimited. The 4096 cap below still
            // bounds the work.
            maxUses = Integer.MAX_VALUE;
            uses = 0;
        }

        long usesLeft = (long) maxUses - uses;
        if (usesLeft <= 0) return;

        // Capping at 4096 keeps maxTrades * perTrade within int range for normal stack amounts.
        // For example, 4096 * 64 = 262144.
        int maxTrades = (int) Math.min(usesLeft, BULK_TRADE_MAX_TRADES);
        if (maxTrades <= 0) return;

        // Mutate only inventory CLONES while planning. The live inventory is replaced afterwards,
        // with a rollback if the commit fails.
        ItemStack[] originalStorage = deepCloneStorageContents(pinv.getStorageContents(), useShulkers, useBundles, bundleDepth);
        ItemStack[] originalMerchantInputs = cloneItems(new ItemStack[]{slot0, slot1});
        MerchantRecipe originalRecipe;
        try {
            originalRecipe = snapshotMerchantRecipe(recipe);
        } catch (RuntimeException ignored) {
            return;
        }

        // When both ingredients are the same item, they draw from one shared pool. Counting them
        // separately would count the same items twice.
        boolean sameIngredient = secondIngredient != null && isSimilarSafe(firstIngredient, secondIngredient);

        int tradeCount;
        if (sameIngredient) {
            int perTrade = per1 + per2;
            int available = countExactAvailableUpTo(
                    originalStorage,
                    originalMerchantInputs,
                    firstIngredient,
                    maxTrades * perTrade,
                    useShulkers,
                    useBundles,
                    bundleDepth
            );
            // Example: 20 + 12 per trade with 100 matching items gives 100 / 32 = 3 trades.
            tradeCount = Math.min(maxTrades, available / perTrade);
        } else {
            int firstAvailable = countExactAvailableUpTo(
                    originalStorage,
                    originalMerchantInputs,
                    firstIngredient,
                    maxTrades * per1,
                    useShulkers,
                    useBundles,
                    bundleDepth
            );
            tradeCount = Math.min(maxTrades, firstAvailable / per1);
            // The second ingredient is only counted up to the amount the first ingredient already
            // allows, which keeps the count small.
            if (secondIngredient != null && tradeCount > 0) {
                int secondAvailable = countExactAvailableUpTo(
                        originalStorage,
                        originalMerchantInputs,
                        secondIngredient,
                        tradeCount * per2,
                        useShulkers,
                        useBundles,
                        bundleDepth
                );
                tradeCount = Math.min(tradeCount, secondAvailable / per2);
            }
        }

        if (tradeCount <= 0) return;

        // The cost is marked as involving containers only if an ingredient is itself a bundle or
        // shulker and the inventory holds containers that could be opened. Consuming such an
        // ingredient can change what the containers hold, so the plan search handles that case
        // separately.
        boolean containerCost = secondIngredient != null
                && hasAccessibleContainers(originalStorage, useShulkers, useBundles)
                && ((useBundles && (isBundleItem(firstIngredient) || isBundleItem(secondIngredient)))
                || (useShulkers && (isShulkerBoxItem(firstIngredient) || isShulkerBoxItem(secondIngredient))));

        ExactTradePlan exactPlan = findLargestExactTradePlan(
                originalStorage,
                originalMerchantInputs,
                firstIngredient,
                per1,
                secondIngredient,
                per2,
                tradeCount,
                sameIngredient,
                !sameIngredient && containerCost,
                useShulkers,
                useBundles,
                bundleDepth
        );
        if (exactPlan == null) return;

        // The exact plan can settle on fewer trades than the count estimate, for example when a
        // container ingredient overlaps with the storage that was searched.
        tradeCount = exactPlan.trades();
        ItemStack[] updatedStorage = exactPlan.storage();
        ItemStack[] updatedMerchantInputs = exactPlan.merchantInputs();

        MerchantRecipe updatedRecipe;
        try {
            updatedRecipe = snapshotMerchantRecipe(recipe);
        } catch (RuntimeException ignored) {
            return;
        }
        // Uses are taken from the same snapshot the count was based on, so they do not build on a
        // second read of the offer.
        updatedRecipe.setUses(uses + tradeCount);

        // Commit order is storage, then merchant input slots, then recipe uses. If any step
        // throws, all three are restored from the snapshots taken before planning, so items are
        // never taken without the recipe uses also changing.
        try {
            pinv.setStorageContents(updatedStorage);
            mi.setItem(0, updatedMerchantInputs[0]);
            mi.setItem(1, updatedMerchantInputs[1]);
            merchant.setRecipe(tradeIndex, updatedRecipe);
        } catch (RuntimeException ex) {
            RuntimeException rollbackFailure = null;
            try {
                pinv.setStorageContents(originalStorage);
            } catch (RuntimeException rollbackEx) {
                rollbackFailure = rollbackEx;
            }
            try {
                mi.setItem(0, originalMerchantInputs[0]);
                mi.setItem(1, originalMerchantInputs[1]);
            } catch (RuntimeException rollbackEx) {
                // The first rollback failure is kept as the primary one, and later failures are
                // attached to it as suppressed, so the logged exception carries every failure.
                rollbackFailure = rollbackFailure == null ? rollbackEx : rollbackFailure;
                if (rollbackFailure != rollbackEx) rollbackFailure.addSuppressed(rollbackEx);
            }
            try {
                merchant.setRecipe(tradeIndex, originalRecipe);
            } catch (RuntimeException rollbackEx) {
                rollbackFailure = rollbackFailure == null ? rollbackEx : rollbackFailure;
                if (rollbackFailure != rollbackEx) rollbackFailure.addSuppressed(rollbackEx);
            }
            if (rollbackFailure != null) ex.addSuppressed(rollbackFailure);

            getLogger().log(Level.WARNING, "Bulk-trade commit failed and was rolled back.", ex);
            return;
        }

        long trades = tradeCount;
        recipe = updatedRecipe;

        // Apply villager XP (so the merchant can level up naturally) for all traded uses
        applyVillagerXpAndLevelForBulkTrades(av, recipe, trades, p, mk);
        // Player XP is rolled only for the trades actually committed, and only after the commit
        // succeeded.
        dropPlayerXpForBulkTrades(av, recipe, tradeCount);

        // Output
        int perOut = Math.max(1, resultProto.getAmount());
        // A long is used so that trades times result amount cannot overflow before being clamped
        // to int.
        long totalOutL = trades * perOut;

        if (totalOutL <= 0) return;

        int totalOut = totalOutL > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) totalOutL;

        int maxStack = resultProto.getMaxStackSize();
        int give = totalOut;
        int forceDrop = 0;

        // With this option, only one max stack goes to the inventory and the rest is dropped at
        // the player. Example: 9 trades of 12 with a max stack of 64 gives 64 to the inventory and
        // 44 dropped.
        if (villagersBulkTradingDropOver64 && totalOut > maxStack) {
            give = maxStack;
            forceDrop = totalOut - maxStack;
        }

        if (give > 0) {
            giveOrDropStacked(p, resultProto.clone(), give);
        }

        if (forceDrop > 0) {
            dropItemStackedAt(p.getWorld(), p.getLocation(), resultProto, forceDrop);
        }

        try {
            p.updateInventory();
        } catch (RuntimeException ignored) {
        }
    }

    private void dropPlayerXpForBulkTrades(AbstractVillager merchant, MerchantRecipe recipe, int trades) {
        if (merchant == null || recipe == null || trades <= 0) return;

        try {
            if (!recipe.hasExperienceReward()) return;

            int amount = rollVillagerTradePlayerXp(trades);
            if (amount <= 0) return;

            Location location = merchant.getLocation().add(0.0, 0.5, 0.0);
            // A single orb with experience 1 and count amount is spawned, so the XP is picked up
            // one point at a time.
            merchant.getWorld().spawn(location, ExperienceOrb.class, orb -> {
                orb.setExperience(1);
                orb.setCount(amount);
            });
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Could not drop bulk-trade XP as one-point pickups.", ex);
        }
    }

    private static int rollVillagerTradePlayerXp(int trades) {
        if (trades <= 0) return 0;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Each trade gives a base of 3 plus 0 to 3 extra, so 3 to 6 XP per trade. Example: 10
        // trades gives 30 to 60 XP.
        long amount = 3L * trades;

        // Each trade awards 3-6 XP to the player.
        for (int i = 0; i < trades; i++) {
            amount += random.nextInt(4);
        }

        return amount > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) amount;
    }

    private void applyVillagerXpAndLevelForBulkTrades(AbstractVillager av, MerchantRecipe recipe, long trades, Player player, long expectedMerchantKey) {
        if (av == null) return;
        if (recipe == null) return;
        if (trades <= 0) return;

        if (!(av instanceof Villager v)) return;

        int perTradeXp = 0;
        try {
            perTradeXp = recipe.getVillagerExperience();
        } catch (RuntimeException ignored) {
            perTradeXp = 0;
        }

        if (perTradeXp <= 0) return;

        long gainL = trades * perTradeXp;
        if (gainL <= 0) return;

        int xpGain = gainL > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) gainL;
        if (xpGain <= 0) return;

        // Villager state may only be changed on the region thread that owns the villager. When the
        // current thread does not own it, the change is handed to the villager's own scheduler.
        if (Bukkit.isOwnedByCurrentRegion(v)) {
            doApplyVillagerXpAndLevel(v, xpGain, player, expectedMerchantKey);
            return;
        }

        v.getScheduler().run(this, task -> doApplyVillagerXpAndLevel(v, xpGain, player, expectedMerchantKey), null);
    }

    private void doApplyVillagerXpAndLevel(Villager v, int xpGain, Player player, long expectedMerchantKey) {
        if (v == null) return;
        try {
            if (!v.isValid()) return;
        } catch (RuntimeException ignored) {
            return;
        }

        int oldXp;
        int oldLevel;
        try {
            oldXp = v.getVillagerExperience();
            oldLevel = v.getVillagerLevel();
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Could not read villager level while applying bulk-trade XP.", ex);
            return;
        }

        if (oldXp < 0) oldXp = 0;
        if (oldLevel < 1) oldLevel = 1;
        if (oldLevel > 5) oldLevel = 5;

        // A master villager's XP is left unchanged.
        if (oldLevel >= 5) return; // keine XP-Änderung mehr bei Master

        long newXpL = (long) oldXp + xpGain;
        int newXp = newXpL > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) newXpL;

        int targetLevel = villagerLevelForXp(newXp);
        // The level never drops, even when the thresholds below would give a lower level than the
        // current one.
        if (targetLevel < oldLevel) targetLevel = oldLevel;
        if (targetLevel > 5) targetLevel = 5;

        try {
            v.setVillagerExperience(newXp);
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Could not apply bulk-trade XP to villager.", ex);
            return;
        }

        boolean leveledUp = false;
        if (targetLevel > oldLevel) {
            int diff = targetLevel - oldLevel;
            try {
                leveledUp = v.increaseLevel(diff);
            } catch (RuntimeException ex) {
                getLogger().log(Level.WARNING, "Could not level villager after a bulk trade.", ex);
                return;
            }
        }

        int newLevelActual = oldLevel;
        try {
            newLevelActual = v.getVillagerLevel();
        } catch (RuntimeException ignored) {
            newLevelActual = oldLevel;
        }
        // The level is read back because increaseLevel's return value alone may not reflect the
        // real change.
        if (newLevelActual > oldLevel) leveledUp = true;

        if (leveledUp) {
            // kleine Sound/Particle-Effekte
            try {
                v.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, v.getLocation().add(0.0, 1.0, 0.0), 12, 0.35, 0.35, 0.35, 0.0);
            } catch (RuntimeException ignored) {
            }
            try {
                v.getWorld().playSound(v.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, SoundCategory.NEUTRAL, 0.7f, 1.4f);
            } catch (RuntimeException ignored) {
            }

            // Damit freigeschaltete Trades direkt in der offenen GUI auftauchen: View 1 Tick später neu bauen.
            if (player != null) {
                // Runs on the player's scheduler, and the region ownership check in
                // tryRefreshMerchantView then skips the refresh if the villager is not on that
                // thread.
                player.getScheduler().runDelayed(this, task -> tryRefreshMerchantView(player, v, expectedMerchantKey), null, 1L);
            }
        }
    }

    /**
     * Thresholds for total villager XP: 10, 70, 150 and 250 for levels 2 to 5. Example: 160 XP
     * gives level 4.
     */
    private int villagerLevelForXp(int totalXp) {
        if (totalXp < 0) totalXp = 0;
        if (totalXp >= 250) return 5; // Master
        if (totalXp >= 150) return 4; // Expert
        if (totalXp >= 70) return 3;  // Journeyman
        if (totalXp >= 10) return 2;  // Apprentice
        return 1; // Novice
    }

    private void tryRefreshMerchantView(Player p, Merchant merchant, long expectedMerchantKey) {
        if (p == null || merchant == null) return;

        // Do not touch merchant entity state from the player region. It may belong to another
        // region and its recipe/level read would become unsafe on Folia.
        if (merchant instanceof Entity entity && !Bukkit.isOwnedByCurrentRegion(entity)) return;

        InventoryView openView;
        try {
            openView = p.getOpenInventory();
        } catch (RuntimeException ignored) {
            return;
        }
        if (openView == null) return;

        try {
            if (openView.getType() != InventoryType.MERCHANT) return;
        } catch (RuntimeException ignored) {
            return;
        }

        Inventory top;
        try {
            top = openView.getTopInventory();
        } catch (RuntimeException ignored) {
            return;
        }
        if (!(top instanceof MerchantInventory mi)) return;

        Merchant openMerchant;
        try {
            openMerchant = mi.getMerchant();
        } catch (RuntimeException e) {
            return;
        }
        if (openMerchant == null) return;
        // The view is only rebuilt if the player still has this same merchant open, so a window
        // opened in the meantime is not replaced.
        if (merchantKey(openMerchant) != expectedMerchantKey) return;

        try {
            InventoryView newView = ((MerchantInventoryViewBuilder) MenuType.MERCHANT.builder())
                    .merchant(merchant)
                    .checkReachable(false)
                    .build(p);
            p.openInventory(newView);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Entity merchants are keyed by their UUID halves XORed together, which stays stable across
     * calls. Any other merchant is keyed by identity hash, so it only matches the same object
     * instance.
     */
    private long merchantKey(Merchant m) {
        if (m instanceof Entity ent) {
            UUID id = ent.getUniqueId();
            return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        }
        return System.identityHashCode(m);
    }

    /**
     * Compares every trade field, including uses, demand and special price, so two offers that
     * differ only in stock count as different. Any runtime failure while reading an offer counts
     * as "not the same".
     */
    private static boolean isSameMerchantOffer(MerchantRecipe left, MerchantRecipe right) {
        if (left == right) return true;
        if (left == null || right == null) return false;

        try {
            return left.getResult().equals(right.getResult())
                    && left.getIngredients().equals(right.getIngredients())
                    && left.getUses() == right.getUses()
                    && left.getMaxUses() == right.getMaxUses()
                    && left.hasExperienceReward() == right.hasExperienceReward()
                    && left.getVillagerExperience() == right.getVillagerExperience()
                    && Float.compare(left.getPriceMultiplier(), right.getPriceMultiplier()) == 0
                    && left.getDemand() == right.getDemand()
                    && left.getSpecialPrice() == right.getSpecialPrice()
                    && left.shouldIgnoreDiscounts() == right.shouldIgnoreDiscounts();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Copies the current field values into a new recipe so later changes to the live offer do not
     * affect the copy. Ingredients are set separately because the constructor does not take them.
     */
    private static MerchantRecipe snapshotMerchantRecipe(MerchantRecipe recipe) {
        if (recipe == null) throw new IllegalArgumentException("recipe");

        MerchantRecipe snapshot = new MerchantRecipe(recipe.getResult(), recipe.getUses(), recipe.getMaxUses(),
                recipe.hasExperienceReward(), recipe.getVillagerExperience(), recipe.getPriceMultiplier(),
                recipe.getDemand(), recipe.getSpecialPrice(), recipe.shouldIgnoreDiscounts());
        snapshot.setIngredients(recipe.getIngredients());
        return snapshot;
    }

    /**
     * Returns null instead of throwing, so callers treat an unreadable slot the same as an empty
     * one.
     */
    private ItemStack safeGet(MerchantInventory mi, int slot) {
        try {
            return mi.getItem(slot);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Splits totalAmount into stacks no larger than the item's max stack size. For example, 130 of
     * a 64-stack item drops 64, 64 and 2. Nothing is dropped for a missing world or location, an
     * empty prototype, or a total of zero or less.
     */
    private void dropItemStackedAt(World w, Location loc, ItemStack proto, int totalAmount) {
        if (w == null || loc == null) return;
        if (isEmpty(proto)) return;
        if (totalAmount <= 0) return;

        ItemStack one = proto.clone();
        // The prototype's own amount is ignored; only totalAmount decides the count.
        one.setAmount(1);
        int max = one.getMaxStackSize();

        int remaining = totalAmount;
        while (remaining > 0) {
            int take = Math.min(max, remaining);
            ItemStack st = one.clone();
            st.setAmount(take);

            try {
                // If the natural drop fails, the item is placed with zero velocity. If that also
                // fails, both errors are logged together and the loop moves on to the next stack.
                w.dropItemNaturally(loc, st);
            } catch (RuntimeException firstFailure) {
                try {
                    Item dropped = w.dropItem(loc, st);
                    dropped.setVelocity(new Vector(0, 0, 0));
                } catch (RuntimeException secondFailure) {
                    firstFailure.addSuppressed(secondFailure);
                    getLogger().log(Level.WARNING, "Could not drop a stacked item result.", firstFailure);
                }
            }

            remaining -= take;
        }
    }

    /**
     * Sets the anvil output only when one slot holds an elytra and the other a netherite
     * chestplate, in either order. Any other input leaves the vanilla result unchanged.
     */
    private void trySetArmoredElytraAnvilResult(PrepareAnvilEvent e, AnvilView view) {
        if (e == null || view == null) return;

        AnvilInventory top;
        try {
            top = view.getTopInventory();
        } catch (RuntimeException ex) {
            return;
        }
        if (top == null) return;

        ItemStack firstInput = null;
        ItemStack secondInput = null;

        // Each slot is read on its own, so a failure on one slot leaves it null and the method
        // returns early.
        try { firstInput = top.getItem(0); } catch (RuntimeException ignored) {}
        try { secondInput = top.getItem(1); } catch (RuntimeException ignored) {}

        if (isEmpty(firstInput) || isEmpty(secondInput)) return;

        ItemStack elytra;
        ItemStack chest;

        if (firstInput.getType() == Material.ELYTRA && secondInput.getType() == Material.NETHERITE_CHESTPLATE) {
            elytra = firstInput;
            chest = secondInput;
        } else if (secondInput.getType() == Material.ELYTRA && firstInput.getType() == Material.NETHERITE_CHESTPLATE) {
            elytra = secondInput;
            chest = firstInput;
        } else {
            return;
        }

        String rename = null;
        try { rename = view.getRenameText(); } catch (RuntimeException ignored) {}

        ItemStack result = buildArmoredElytraResult(elytra, chest, rename);
        if (isEmpty(result)) return;

        // Also sets fire resistance, so the result does not burn when dropped.
        markArmoredElytra(result);

        e.setResult(result);

        // A cost of 39 levels with one item consumed from the second slot.
        try { view.setRepairCost(39); } catch (RuntimeException ignored) {}
        try { view.setRepairItemCountCost(1); } catch (RuntimeException ignored) {}
    }

    /**
     * Starts from a single copy of the elytra. Enchantments are merged, and where both items have
     * the same enchantment the higher level wins; for example, Unbreaking II on the elytra plus
     * Unbreaking III on the chest gives III. The chestplate's total ADD_NUMBER armor, toughness
     * and knockback values are added for the chest slot. Returns null for wrong or empty inputs.
     */
    private ItemStack buildArmoredElytraResult(ItemStack elytraIn, ItemStack chestIn, String renameText) {
        if (isEmpty(elytraIn) || isEmpty(chestIn)) return null;
        if (elytraIn.getType() != Material.ELYTRA) return null;
        if (chestIn.getType() != Material.NETHERITE_CHESTPLATE) return null;

        ItemStack out = elytraIn.clone();
        out.setAmount(1);

        ItemMeta meta = out.getItemMeta();
        // Without meta no enchantments or attributes can be written, so the bare copy is returned.
        if (meta == null) return out;

        Map<Enchantment, Integer> merged = new HashMap<>();

        try {
            Map<Enchantment, Integer> e1 = elytraIn.getEnchantments();
            if (e1 != null) {
                for (Map.Entry<Enchantment, Integer> ent : e1.entrySet()) {
                    Enchantment ench = ent.getKey();
                    int lvl = ent.getValue() == null ? 0 : ent.getValue();
                    if (ench == null || lvl <= 0) continue;
                    merged.put(ench, lvl);
                }
            }
        } catch (RuntimeException ignored) {}

        try {
            Map<Enchantment, Integer> e2 = chestIn.getEnchantments();
            if (e2 != null) {
                for (Map.Entry<Enchantment, Integer> ent : e2.entrySet()) {
                    Enchantment ench = ent.getKey();
                    int lvl = ent.getValue() == null ? 0 : ent.getValue();
                    if (ench == null || lvl <= 0) continue;

                    Integer cur = merged.get(ench);
                    if (cur == null) merged.put(ench, lvl);
                    else if (lvl > cur) merged.put(ench, lvl);
                }
            }
        } catch (RuntimeException ignored) {}

        // Existing enchantments are cleared first so the merged map is the only source; a copy of
        // the key set is iterated because the meta is modified during the loop.
        try {
            Map<Enchantment, Integer> existing = meta.getEnchants();
            if (existing != null && !existing.isEmpty()) {
                List<Enchantment> toRemove = new ArrayList<>(existing.keySet());
                for (Enchantment ench : toRemove) {
                    if (ench == null) continue;
                    meta.removeEnchant(ench);
                }
            }
        } catch (RuntimeException ignored) {}

        for (Map.Entry<Enchantment, Integer> ent : merged.entrySet()) {
            Enchantment ench = ent.getKey();
            Integer lvl = ent.getValue();
            if (ench == null || lvl == null || lvl <= 0) continue;
            // The unsafe flag allows levels above the vanilla cap or enchantments that do not
            // normally apply to elytra.
            try { meta.addEnchant(ench, lvl, true); } catch (RuntimeException ignored) {}
        }

        double armor = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR);
        double tough = sumNetheriteChestplateAddNumber(chestIn, Attribute.ARMOR_TOUGHNESS);
        double kb = sumNetheriteChestplateAddNumber(chestIn, Attribute.KNOCKBACK_RESISTANCE);

        // Removes any earlier bonus carried over on an elytra that was already armored, so the
        // bonus is replaced rather than doubled.
        removeAttrModByKey(meta, Attribute.ARMOR, armoredElytraArmorModKey);
        removeAttrModByKey(meta, Attribute.ARMOR_TOUGHNESS, armoredElytraToughModKey);
        removeAttrModByKey(meta, Attribute.KNOCKBACK_RESISTANCE, armoredElytraKbModKey);

        try {
            // A total of zero adds no modifier, so no empty entry appears in the tooltip.
            if (armor != 0.0) {
                meta.addAttributeModifier(Attribute.ARMOR,
                        new AttributeModifier(armoredElytraArmorModKey, armor, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST));
            }
            if (tough != 0.0) {
                meta.addAttributeModifier(Attribute.ARMOR_TOUGHNESS,
                        new AttributeModifier(armoredElytraToughModKey, tough, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST));
            }
            if (kb != 0.0) {
                meta.addAttributeModifier(Attribute.KNOCKBACK_RESISTANCE,
                        new AttributeModifier(armoredElytraKbModKey, kb, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.CHEST));
            }
        } catch (RuntimeException ignored) {}

        try { meta.getPersistentDataContainer().set(armoredElytraKey, PersistentDataType.BYTE, (byte) 1); } catch (RuntimeException ignored) {}

        // Blank or whitespace-only rename text keeps the elytra's existing name.
        if (renameText != null) {
            String r = renameText.trim();
            if (!r.isEmpty()) {
                try { meta.displayName(Component.text(r)); } catch (RuntimeException ignored) {}
            }
        }

        out.setItemMeta(meta);
        return out;
    }

    /**
     * Adds up ADD_NUMBER modifiers for attr from the material's default chest modifiers and from
     * the item's own meta. Modifiers with no slot group, or with the CHEST group, are counted;
     * other operations and slots are skipped. Returns 0 for a non-netherite chestplate.
     */
    private double sumNetheriteChestplateAddNumber(ItemStack chest, Attribute attr) {
        if (isEmpty(chest) || attr == null) return 0.0;
        if (chest.getType() != Material.NETHERITE_CHESTPLATE) return 0.0;

        double total = 0.0;

        try {
            Multimap<Attribute, AttributeModifier> defs = chest.getType().getDefaultAttributeModifiers(EquipmentSlot.CHEST);
            if (defs != null) {
                Collection<AttributeModifier> mods = defs.get(attr);
                if (mods != null) {
                    for (AttributeModifier m : mods) {
                        if (m == null) continue;
                        if (m.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;

                        EquipmentSlotGroup g = null;
                        try { g = m.getSlotGroup(); } catch (RuntimeException ignored) {}
                        if (g != null && g != EquipmentSlotGroup.CHEST) continue;

                        total += m.getAmount();
                    }
                }
            }
        } catch (RuntimeException ignored) {}

        try {
            ItemMeta meta = chest.getItemMeta();
            if (meta != null) {
                Collection<AttributeModifier> mods = meta.getAttributeModifiers(attr);
                if (mods != null) {
                    for (AttributeModifier m : mods) {
                        if (m == null) continue;
                        if (m.getOperation() != AttributeModifier.Operation.ADD_NUMBER) continue;

                        EquipmentSlotGroup g = null;
                        try { g = m.getSlotGroup(); } catch (RuntimeException ignored) {}
                        if (g != null && g != EquipmentSlotGroup.CHEST) continue;

                        total += m.getAmount();
                    }
                }
            }
        } catch (RuntimeException ignored) {}

        return total;
    }

    /**
     * Removes only modifiers whose key equals the given key, leaving other modifiers on the same
     * attribute alone. A copy of the collection is iterated because removal changes the meta.
     */
    private void removeAttrModByKey(ItemMeta meta, Attribute attr, NamespacedKey key) {
        if (meta == null || attr == null || key == null) return;

        Collection<AttributeModifier> mods;
        try {
            mods = meta.getAttributeModifiers(attr);
        } catch (RuntimeException ignored) {
            return;
        }
        if (mods == null || mods.isEmpty()) return;

        for (AttributeModifier m : new ArrayList<>(mods)) {
            if (m == null) continue;

            NamespacedKey mk = null;
            try { mk = m.getKey(); } catch (RuntimeException ignored) {}

            if (!key.equals(mk)) continue;

            try { meta.removeAttributeModifier(attr, m); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Adds the marker and makes the item resist every damage type in the fire tag. Does nothing to
     * non-elytra items.
     */
    private void markArmoredElytra(ItemStack stack) {
        if (isEmpty(stack)) return;
        if (stack.getType() != Material.ELYTRA) return;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;

        try {
            meta.getPersistentDataContainer().set(armoredElytraKey, PersistentDataType.BYTE, (byte) 1);
        } catch (RuntimeException ignored) {}

        try {
            Registry<DamageType> damageTypes = RegistryAccess.registryAccess().getRegistry(RegistryKey.DAMAGE_TYPE);
            io.papermc.paper.registry.tag.Tag<DamageType> fireTypes = damageTypes.getTag(DamageTypeTagKeys.IS_FIRE);
            // If the fire tag cannot be found, fire resistance is skipped but the marker stays.
            if (fireTypes != null) meta.setDamageResistantTypes(fireTypes);
        } catch (RuntimeException ignored) {}

        stack.setItemMeta(meta);
    }

    private boolean isArmoredElytra(ItemStack stack) {
        if (isEmpty(stack)) return false;
        if (stack.getType() != Material.ELYTRA) return false;

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return false;

        try {
            return meta.getPersistentDataContainer().has(armoredElytraKey, PersistentDataType.BYTE);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Covers dropped item entities only. Fire-tagged damage is cancelled and any burning is put
     * out; other damage types, such as the void, still apply.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmoredElytraItemDamage(EntityDamageEvent e) {
        if (e == null) return;

        if (e.getEntity() instanceof Item itemEnt) {
            ItemStack st = itemEnt.getItemStack();
            if (!isArmoredElytra(st)) return;

            DamageType damageType = e.getDamageSource().getDamageType();
            Registry<DamageType> damageTypes = RegistryAccess.registryAccess().getRegistry(RegistryKey.DAMAGE_TYPE);
            io.papermc.paper.registry.tag.Tag<DamageType> fireTypes = damageTypes.getTag(DamageTypeTagKeys.IS_FIRE);

            if (fireTypes != null && fireTypes.contains(RegistryKey.DAMAGE_TYPE.typedKey(damageType.getKey()))) {
                e.setCancelled(true);
                try { itemEnt.setFireTicks(0); } catch (RuntimeException ignored) {}
            }
        }
    }

    /**
     * Stops a dropped armored elytra from catching fire at all.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onArmoredElytraCombust(EntityCombustEvent e) {
        if (e == null) return;

        if (e.getEntity() instanceof Item itemEnt) {
            ItemStack st = itemEnt.getItemStack();
            if (!isArmoredElytra(st)) return;

            e.setCancelled(true);
            try { itemEnt.setFireTicks(0); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * The argument 1 is passed to isProtectedToolNearBreaking as the near-break threshold.
     * Cancelling here stops mining from even starting with the tool.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakBlockDamage(BlockDamageEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        Player p = e.getPlayer();
        if (p == null) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isProtectedToolNearBreaking(tool, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakBlockBreak(BlockBreakEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        Player p = e.getPlayer();
        if (p == null) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isProtectedToolNearBreaking(tool, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Only the main-hand item is checked; off-hand use is not.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakAttack(EntityDamageByEntityEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        if (!(e.getDamager() instanceof Player p)) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isProtectedToolNearBreaking(tool, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * The checked item is the bow from the event, which may be in the off hand.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventNearBreakShoot(EntityShootBowEvent e) {
        if (!preventToolBreak) return;
        if (e == null) return;

        if (!(e.getEntity() instanceof Player p)) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack bow = e.getBow();
        if (isProtectedToolNearBreaking(bow, DURABILITY_WARN_REMAINING)) {
            e.setCancelled(true);
            playRepairWarn(p);
        }
    }

    /**
     * Cancels durability loss that would bring damage to max or beyond, and leaves the item at max
     * - 1, one use from breaking. For example, with max 250, current damage 249 and incoming 1,
     * the item stays at 249. Unbreakable items and items without durability are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPreventItemBreaking(PlayerItemDamageEvent e) {
        if (e == null) return;

        Player p = e.getPlayer();
        if (p == null) return;

        if (p.getGameMode() == GameMode.CREATIVE) return;
        if (p.getGameMode() == GameMode.SPECTATOR) return;

        ItemStack it = e.getItem();
        if (isEmpty(it)) return;

        ItemMeta meta = it.getItemMeta();
        if (!(meta instanceof Damageable dmg)) return;

        boolean unbreakable;
        try { unbreakable = meta.isUnbreakable(); } catch (RuntimeException ignored) { unbreakable = false; }
        if (unbreakable) return;

        int max;
        try { max = it.getType().getMaxDurability(); } catch (RuntimeException ignored) { return; }
        if (max <= 0) return;

        int cur;
        try { cur = dmg.getDamage(); } catch (RuntimeException ignored) { return; }

        int incoming = e.getDamage();
        // Negative incoming damage is treated as zero so it cannot pull the total below the
        // current damage.
        if (incoming < 0) incoming = 0;

        int after = cur + incoming;
        if (after < max) return;

        Material m = it.getType();
        boolean armor = isArmorMaterial(m);

        // Armor follows preventArmorBreak and everything else follows preventToolBreak. An
        // elytra never counts as armor here and is left to break.
        if (armor) {
            if (!preventArmorBreak) return;
        } else {
            if (!preventToolBreak) return;
            if (m == Material.ELYTRA) return;
        }

        e.setCancelled(true);

        // Clamped to zero for a max durability of 1, so the damage value is never negative.
        int targetDamage = Math.max(0, max - 1);
        setItemDamageSafe(it, targetDamage);

        playRepairWarn(p);
    }

	// Re-applies the damage with the armor temporarily removed, so nearly broken armor takes no wear.
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onArmorNearBreakLetDamageThrough(EntityDamageEvent e) {
		if (!preventArmorBreak) return;
		if (e == null) return;

		if (!(e.getEntity() instanceof Player p)) return;
		if (p.getGameMode() == GameMode.CREATIVE) return;
		if (p.getGameMode() == GameMode.SPECTATOR) return;
		if (!hasNearBreakingArmor(p)) return;

		double raw;
		try {
			raw = e.getDamage();
		} catch (RuntimeException ignored) {
			return;
		}
		if (raw <= 0.0d) return;

		DamageSource src;
		try {
			src = e.getDamageSource();
		} catch (RuntimeException ignored) {
			return;
		}
		if (src == null) return;

		UUID pid = p.getUniqueId();
		// The set marks players whose damage is being re-applied; p.damage below fires this
		// handler again, and a failed add ends that nested call so it passes through untouched.
		boolean alreadyBypassing = !armorNearBreakDamagePass.add(pid);
		if (alreadyBypassing) return;

		ItemStack[] savedArmor = null;
		try {
			// The original hit is cancelled first so the player is not damaged twice: once here
			// and once by the re-applied call.
			e.setCancelled(true);

			// Armor is copied before it is cleared so the finally block can put back the same
			// pieces even if the re-applied damage throws.
			savedArmor = cloneItems(p.getInventory().getArmorContents());
			// An empty four-slot array strips every armor piece, so the re-applied hit reaches the
			// player unreduced and no armor item loses durability.
			p.getInventory().setArmorContents(new ItemStack[4]);

			p.damage(raw, src);

			playRepairWarn(p);
		} catch (RuntimeException ignored) {
		} finally {
			// Restoring armor and clearing the pass flag happen in finally, so a failure mid-way
			// never leaves the player without armor or stuck in the pass set.
			try {
				if (savedArmor != null) {
					p.getInventory().setArmorContents(savedArmor);
					try {
						p.updateInventory();
					} catch (RuntimeException ignored) {
					}
				}
			} catch (RuntimeException ignored) {
			}
			// Removing the id last keeps the guard active for the whole nested damage call.
			armorNearBreakDamagePass.remove(pid);
		}
	}

	private boolean hasNearBreakingArmor(Player p) {
		if (p == null) return false;
		ItemStack[] armor;
		try {
			armor = p.getInventory().getArmorContents();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (armor == null) return false;

		for (ItemStack it : armor) {
			if (isEmpty(it)) continue;
			if (!isArmorMaterial(it.getType())) continue;
			// A threshold of 1 means armor with one or zero durability points left counts as near
			// breaking.
			if (isNearBreaking(it, DURABILITY_WARN_REMAINING)) return true;
		}
		return false;
	}

	private boolean isNearBreaking(ItemStack item, int remaining) {
		if (isEmpty(item)) return false;
		int max;
		try {
			max = item.getType().getMaxDurability();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (max <= 0) return false;

		ItemMeta meta = item.getItemMeta();
		if (!(meta instanceof Damageable dmg)) return false;
		try {
			if (meta.isUnbreakable()) return false;
		} catch (RuntimeException ignored) {
		}

		int cur;
		try {
			cur = dmg.getDamage();
		} catch (RuntimeException ignored) {
			return false;
		}

		// Example: max 363 and damage 362 leave 1, which meets a need of 1 and returns true.
		int left = max - cur;
		// Values of remaining below 1 are raised to 1, so an item is always flagged at its last
		// point.
		int need = Math.max(1, remaining);
		return left <= need;
	}

	private void setItemDamageSafe(ItemStack stack, int newDamage) {
		if (isEmpty(stack)) return;
		ItemMeta meta = stack.getItemMeta();
		if (!(meta instanceof Damageable dmg)) return;
		// Negative damage is clamped to 0, an undamaged item.
		if (newDamage < 0) newDamage = 0;
		try {
			dmg.setDamage(newDamage);
			stack.setItemMeta(dmg);
		} catch (RuntimeException ignored) {
		}
	}

	private boolean isArmorMaterial(Material m) {
		return m != null && ARMOR_MATERIALS[m.ordinal()];
	}

	private boolean isProtectedToolNearBreaking(ItemStack it, int remaining) {
		if (isEmpty(it)) return false;
		Material m = it.getType();
		if (m == null) return false;

		// Armor and elytra are left out here; armor is handled by the damage re-apply path.
		if (isArmorMaterial(m)) return false;
		if (m == Material.ELYTRA) return false;

		int max;
		try {
			max = m.getMaxDurability();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (max <= 0) return false;

		ItemMeta meta = it.getItemMeta();
		if (!(meta instanceof Damageable damageable)) return false;
		try {
			if (meta.isUnbreakable()) return false;
		} catch (RuntimeException ignored) {
		}

		int damage;
		try {
			damage = damageable.getDamage();
		} catch (RuntimeException ignored) {
			return false;
		}
		return (max - damage) <= Math.max(1, remaining);
	}

	private void playRepairWarn(Player p) {
		if (p == null) return;
		long now = System.nanoTime();
		UUID id = p.getUniqueId();
		DurabilityCooldown cooldown = durabilityWarnCooldown.computeIfAbsent(id, uuid -> new DurabilityCooldown());
		// Warnings are rate-limited per player to one every 1.2 seconds (1_200_000_000 ns); a
		// value of 0 means no warning has played yet.
		if (cooldown.lastWarnNanos != 0L && (now - cooldown.lastWarnNanos) < DURABILITY_WARN_COOLDOWN_NANOS) return;
		cooldown.lastWarnNanos = now;
		try {
			p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 0.9f, 1.2f);
		} catch (RuntimeException ignored) {
		}
	}

	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onInventoryTotemPreventDeath(EntityDamageEvent e) {
		if (!inventoryTotem) return;
		if (e == null) return;

		if (!(e.getEntity() instanceof Player p)) return;
		if (p.getGameMode() == GameMode.SPECTATOR) return;
		// The void and /kill pass any totem, as they do a held one.
		if (e.getCause() == EntityDamageEvent.DamageCause.VOID || e.getCause() == EntityDamageEvent.DamageCause.KILL) return;
		if (inventoryTotemSkipIfHeld && isHoldingTotem(p)) return;

		double health;
		double finalDamage;
		try {
			health = p.getHealth();
			finalDamage = e.getFinalDamage();
		} catch (RuntimeException ignored) {
			return;
		}
		if (health <= 0.0d) return;
		// Only a hit that would bring health to zero or below triggers a rescue; any hit leaving
		// health above zero passes.
		if ((health - finalDamage) > 0.0d) return;

		boolean used = consumeOneTotemFromPlayerStorage(p);
		if (!used) return;

		// The event is cancelled only after a totem was actually removed, so a failed search still
		// lets the player die.
		e.setCancelled(true);

		applyTotemRescueEffects(p);

		try {
			p.updateInventory();
		} catch (RuntimeException ignored) {
		}
	}

	private boolean isHoldingTotem(Player p) {
		if (p == null) return false;
		ItemStack main;
		ItemStack off;
		try {
			main = p.getInventory().getItemInMainHand();
			off = p.getInventory().getItemInOffHand();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (!isEmpty(main) && main.getType() == Material.TOTEM_OF_UNDYING) return true;
		if (!isEmpty(off) && off.getType() == Material.TOTEM_OF_UNDYING) return true;
		return false;
	}

	private boolean consumeOneTotemFromPlayerStorage(Player p) {
		if (p == null) return false;

		try {
			// The player's own inventory is searched before the ender chest, and the ender chest
			// only when enabled.
			if (tryConsumeTotemInInventory(p.getInventory(), inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemBundleMaxDepth)) {
				return true;
			}
		} catch (RuntimeException ignored) {
		}

		if (!inventoryTotemCheckEnderChest) return false;
		try {
			Inventory ec = p.getEnderChest();
			return tryConsumeTotemInInventory(ec, inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemBundleMaxDepth);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private boolean tryConsumeTotemInInventory(Inventory inv, boolean useShulkers, boolean useBundles, int bundleDepth) {
		if (inv == null) return false;
		int size;
		try {
			size = inv.getSize();
		} catch (RuntimeException ignored) {
			return false;
		}

		// Search order within one inventory: loose totems, then bundles, then shulker boxes, so
		// containers are only opened when no loose totem exists.
		for (int i = 0; i < size; i++) {
			ItemStack it = null;
			try {
				it = inv.getItem(i);
			} catch (RuntimeException ignored) {
			}
			if (isEmpty(it)) continue;
			if (it.getType() != Material.TOTEM_OF_UNDYING) continue;
			if (consumeOneInInventorySlot(inv, i, it)) return true;
		}

		if (useBundles && bundleDepth > 0) {
			for (int i = 0; i < size; i++) {
				ItemStack it = null;
				try {
					it = inv.getItem(i);
				} catch (RuntimeException ignored) {
				}
				if (isEmpty(it) || !isBundleItem(it)) continue;

				// Work happens on a clone and is written back with setItem, so the slot is
				// unchanged when no totem is found inside.
				ItemStack updated = it.clone();
				if (!consumeOneTotemFromBundleItem(updated, bundleDepth)) continue;
				try {
					inv.setItem(i, updated);
					return true;
				} catch (RuntimeException ignored) {
				}
			}
		}

		if (useShulkers) {
			for (int i = 0; i < size; i++) {
				ItemStack it = null;
				try {
					it = inv.getItem(i);
				} catch (RuntimeException ignored) {
				}
				if (!isShulkerBoxItem(it)) continue;

				ItemStack updated = it.clone();
				// Shulker contents may themselves hold bundles, which are searched at the same
				// bundle depth.
				if (!consumeOneTotemFromShulkerItem(updated, useBundles, bundleDepth)) continue;

				try {
					inv.setItem(i, updated);
					return true;
				} catch (RuntimeException ignored) {
				}
			}
		}

		return false;
	}

	private boolean consumeOneInInventorySlot(Inventory inv, int slot, ItemStack it) {
		if (inv == null) return false;
		if (slot < 0) return false;
		if (isEmpty(it)) return false;
		int amt = it.getAmount();
		try {
			// A stack of one empties the slot; larger stacks are replaced by a clone one smaller.
			if (amt <= 1) {
				inv.setItem(slot, null);
			} else {
				ItemStack newStack = it.clone();
				newStack.setAmount(amt - 1);
				inv.setItem(slot, newStack);
			}
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private boolean consumeOneTotemFromShulkerItem(ItemStack boxItem, boolean useBundles, int bundleDepth) {
		if (!isShulkerBoxItem(boxItem)) return false;

		ItemMeta meta = boxItem.getItemMeta();
		if (!(meta instanceof BlockStateMeta bsm)) return false;

		BlockState st = bsm.getBlockState();
		if (!(st instanceof ShulkerBox shulker)) return false;

		Inventory shInv;
		try {
			shInv = shulker.getInventory();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (shInv == null) return false;

		int size;
		try {
			size = shInv.getSize();
		} catch (RuntimeException ignored) {
			return false;
		}

		for (int i = 0; i < size; i++) {
			ItemStack it = null;
			try {
				it = shInv.getItem(i);
			} catch (RuntimeException ignored) {
			}
			if (isEmpty(it)) continue;
			if (it.getType() != Material.TOTEM_OF_UNDYING) continue;

			if (!consumeOneInInventorySlot(shInv, i, it)) continue;

			try {
				// Changing the shulker inventory edits only the block state; it is stored back
				// into the meta and the meta into the item for the change to stick.
				bsm.setBlockState(shulker);
				return boxItem.setItemMeta(bsm);
			} catch (RuntimeException ignored) {
				return false;
			}
		}

		if (useBundles && bundleDepth > 0) {
			for (int i = 0; i < size; i++) {
				ItemStack it = null;
				try {
					it = shInv.getItem(i);
				} catch (RuntimeException ignored) {
				}
				if (isEmpty(it) || !isBundleItem(it)) continue;

				ItemStack updated = it.clone();
				if (!consumeOneTotemFromBundleItem(updated, bundleDepth)) continue;
				try {
					shInv.setItem(i, updated);
					bsm.setBlockState(shulker);
					return boxItem.setItemMeta(bsm);
				} catch (RuntimeException ignored) {
					return false;
				}
			}
		}

		return false;
	}

	private boolean consumeOneTotemFromBundleItem(ItemStack bundleItem, int depth) {
		if (isEmpty(bundleItem)) return false;
		if (!isBundleItem(bundleItem)) return false;
		if (depth <= 0) return false;

		ItemMeta meta = bundleItem.getItemMeta();
		if (!(meta instanceof BundleMeta bm)) return false;

		List<ItemStack> items;
		try {
			items = bm.getItems();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (items == null || items.isEmpty()) return false;

		// Items are cloned into a new list so a failed or partial change never alters the bundle's
		// current contents.
		List<ItemStack> newItems = new ArrayList<>(items.size());
		for (ItemStack it : items) {
			newItems.add(it == null ? null : it.clone());
		}

		for (int i = 0; i < newItems.size(); i++) {
			ItemStack inside = newItems.get(i);
			if (isEmpty(inside)) continue;

			if (inside.getType() == Material.TOTEM_OF_UNDYING) {
				int amt = inside.getAmount();
				if (amt <= 1) {
					// Removing the entry is safe mid-loop because the method returns right after.
					newItems.remove(i);
				} else {
					inside.setAmount(amt - 1);
					newItems.set(i, inside);
				}
				return commitBundleItems(bundleItem, bm, newItems);
			}

			// Nested bundles are searched only while depth stays above 1, so depth limits how many
			// bundle levels are opened; depth 1 checks only the outer bundle.
			if (isBundleItem(inside) && depth > 1) {
				ItemStack updated = inside.clone();
				if (consumeOneTotemFromBundleItem(updated, depth - 1)) {
					newItems.set(i, updated);
					return commitBundleItems(bundleItem, bm, newItems);
				}
			}
		}

		return false;
	}

	private void applyTotemRescueEffects(Player p) {
		if (p == null) return;

		double maxHealth = 20.0d;
		try {
			AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
			if (attr != null) maxHealth = attr.getValue();
		} catch (RuntimeException ignored) {
		}
		// Max health is kept at least 1 so the rescued player is set to a valid, positive health.
		if (maxHealth < 1.0d) maxHealth = 1.0d;

		try {
			p.setHealth(Math.min(1.0d, maxHealth));
		} catch (RuntimeException ignored) {
		}

		try {
			// All active effects are cleared before the rescue effects are added, as with a held
			// totem.
			for (PotionEffect eff : p.getActivePotionEffects()) {
				if (eff == null) continue;
				p.removePotionEffect(eff.getType());
			}
		} catch (RuntimeException ignored) {
		}

		try {
			p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 800, 1, true, true));
		} catch (RuntimeException ignored) {
		}
		try {
			p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1, true, true));
		} catch (RuntimeException ignored) {
		}
		try {
			p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0, true, true));
		} catch (RuntimeException ignored) {
		}

		try {
			// 40 ticks of damage immunity stop a follow-up hit in the same moment from killing the
			// rescued player.
			p.setNoDamageTicks(40);
		} catch (RuntimeException ignored) {
		}
		try {
			// Resetting fall distance stops a fall in progress from dealing lethal damage again on
			// landing.
			p.setFallDistance(0.0f);
		} catch (RuntimeException ignored) {
		}

		try {
			p.playEffect(EntityEffect.PROTECTED_FROM_DEATH);
		} catch (RuntimeException ignored) {
		}
		try {
			p.getWorld().playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, SoundCategory.PLAYERS, 1.0f, 1.0f);
		} catch (RuntimeException ignored) {
		}
		try {
			p.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, p.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.1);
		} catch (RuntimeException ignored) {
		}
	}

	private static long posKey(Block b) {
		return posKey(b.getX(), b.getY(), b.getZ());
	}

	// Packs x (26 bits), z (26 bits) and y (12 bits) into one long.
	private static long posKey(int x, int y, int z) {
		// x and z keep 26 low bits and y 12; the unpack methods sign-extend, so x and z in
		// [-33554432, 33554431] and y in [-2048, 2047] round-trip. Example: y = -64 is stored as
		// 0xFC0 and unpacks back to -64.
		return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
	}

	private static int unpackBlockX(long key) {
		return (int) (key >> 38);
	}

	private static int unpackBlockY(long key) {
		// Shifting left 52 then arithmetically right 52 sign-extends the low 12 bits of y.
		return (int) ((key << 52) >> 52);
	}

	private static int unpackBlockZ(long key) {
		// Shifting left 26 drops the x bits; the arithmetic right shift by 38 sign-extends z.
		return (int) ((key << 26) >> 38);
	}

	private static long packXZ(int x, int z) {
		// z is masked to 32 bits so a negative z does not fill the x half with ones.
		return (((long) x) << 32) | (z & 0xFFFFFFFFL);
	}

	private static int unpackX(long key) {
		return (int) (key >> 32);
	}

	private static int unpackZ(long key) {
		return (int) key;
	}

	private static boolean isPistonHarvestPlant(Material type) {
		return type == Material.SUGAR_CANE || type == Material.BAMBOO || type == Material.BAMBOO_SAPLING;
	}

	private static boolean isPistonHarvestColumnBlock(Material type, Material itemType) {
		if (itemType == Material.SUGAR_CANE) return type == Material.SUGAR_CANE;
		if (itemType == Material.BAMBOO) return type == Material.BAMBOO || type == Material.BAMBOO_SAPLING;
		return false;
	}

	private Location getPinLocationForPistonPlant(Block anyPlant, Material itemType) {
		if (anyPlant == null) return null;
		Block base = itemType == Material.BAMBOO ? getBambooBaseBlock(anyPlant) : getColumnBase(anyPlant, Material.SUGAR_CANE);
		if (base == null) return null;
		return base.getLocation().add(0.5, 0.2, 0.5);
	}

	private static PinnedDrop getMatchingPinnedDrop(ConcurrentHashMap<Long, PinnedDrop> map, long key, Material itemType) {
		PinnedDrop pinned = map.get(key);
		// A pin is only returned when its item type matches, so a sugar cane pin never absorbs
		// bamboo drops at the same key.
		return pinned != null && pinned.itemType == itemType ? pinned : null;
	}

	private static boolean isPinnedDropExpired(PinnedDrop pinned, int currentTick) {
		return (currentTick - pinned.markedAtTick) > pinned.windowTicks;
	}

	private void clearPinnedDropPositions(PinnedDrop pinned) {
		if (pinned == null) return;
		ConcurrentHashMap<Long, PinnedDrop> map = pistonDropPins.get(pinned.worldId);
		if (map == null) return;
		int minY;
		int maxY;
		// The Y range is read under the pin's lock, as other code may widen it concurrently.
		synchronized (pinned) {
			minY = pinned.minTrackedY;
			maxY = pinned.maxTrackedY;
		}
		// The two-argument remove deletes a key only while it still maps to this pin, leaving
		// newer pins at the same position intact.
		for (int y = minY; y <= maxY; y++) map.remove(posKey(pinned.blockX, y, pinned.blockZ), pinned);
		// The per-world map is dropped once empty, and again only if it is still the mapped
		// instance.
		if (map.isEmpty()) pistonDropPins.remove(pinned.worldId, map);
	}

	private static int countPistonHarvestColumn(Block first, Material itemType) {
		if (first == null) return 0;
		int count = 0;
		Block cur = first;
		int maxY = cur.getWorld().getMaxHeight();
		// Counting stops at the world's max height even if the column check still holds.
		while (cur.getY() < maxY && isPistonHarvestColumnBlock(cur.getType(), itemType)) {
			count++;
			cur = cur.getRelative(BlockFace.UP);
		}
		return count;
	}

	private void combinePinnedDrop(ItemSpawnEvent event, Item original, PinnedDrop pinned) {
		if (event == null || original == null || pinned == null) return;

		ItemStack incoming;
		int pickupDelay;
		UUID owner;
		UUID thrower;
		try {
			incoming = original.getItemStack().clone();
			pickupDelay = original.getPickupDelay();
			owner = original.getOwner();
			thrower = original.getThrower();
		} catch (RuntimeException ignored) {
			return;
		}

		int amount = incoming.getAmount();
		if (amount <= 0) return;

		// The stored stack is kept at amount 1 as a type template; the real total is tracked in
		// combinedAmount as a long.
		incoming.setAmount(1);

		boolean columnComplete;
		synchronized (pinned) {
			if (pinned.combinedStack == null || pinned.combinedStack.isSimilar(incoming)) {
				long updatedAmount = pinned.combinedAmount + amount;
				// Expected drops equal the broken Y span; example: minBrokenY 64 and maxBrokenY 66
				// expect 3 items.
				long expectedAmount = (long) pinned.maxBrokenY - pinned.minBrokenY + 1;
				columnComplete = updatedAmount >= expectedAmount;
				// A delayed flush is scheduled only once per pin, so an incomplete column is still
				// dropped after the window ends.
				if (!columnComplete && pinned.flushTask == null) {
					try {
						pinned.flushTask = Bukkit.getRegionScheduler().runDelayed(this, pinned.pinLoc, task -> {
							flushPinnedDrop(pinned);
						}, Math.max(1L, pinned.windowTicks));
					} catch (RuntimeException ignored) {
						// If scheduling fails the spawn is left uncancelled, so the drop falls
						// normally and no item is lost.
						return;
					}
				}
				if (pinned.combinedStack == null) {
					pinned.combinedStack = incoming;
					pinned.pickupDelay = pickupDelay;
					pinned.owner = owner;
					pinned.thrower = thrower;
				}
				pinned.combinedAmount = updatedAmount;
			} else return;
		}

		// The spawned item is cancelled because its amount has been merged into the pin.
		event.setCancelled(true);
		if (columnComplete) flushPinnedDrop(pinned);
	}

    private static void configurePinnedDrop(Item drop, int pickupDelay, UUID owner, UUID thrower) {
        try {
            drop.setVelocity(new Vector(0.0d, 0.0d, 0.0d));
        } catch (RuntimeException ignored) {
        }
        try {
            drop.setPickupDelay(pickupDelay);
        } catch (RuntimeException ignored) {
        }
        if (owner != null) {
            try {
                drop.setOwner(owner);
            } catch (RuntimeException ignored) {
            }
        }
        if (thrower != null) {
            try {
                drop.setThrower(thrower);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void flushPinnedDrop(PinnedDrop pd) {
        final ScheduledTask pendingFlushTask;
        final ItemStack stack;
        final long total;
        final int pickupDelay;
        final UUID owner;
        final UUID thrower;
        // Snapshot and reset the pending combine under the lock, so a drop merging in concurrently
        // either lands before this flush or starts a fresh batch; it is never lost or counted
        // twice.
        synchronized (pd) {
            pendingFlushTask = pd.flushTask;
            pd.flushTask = null;
            stack = pd.combinedStack;
            total = pd.combinedAmount;
            pickupDelay = pd.pickupDelay;
            owner = pd.owner;
            thrower = pd.thrower;

            pd.combinedStack = null;
            pd.combinedAmount = 0L;
            pd.owner = null;
            pd.thrower = null;
        }
        // The task is cancelled outside the lock, so a task that is running and calling back into
        // this method cannot deadlock on the PinnedDrop monitor.
        if (pendingFlushTask != null) {
            try {
                pendingFlushTask.cancel();
            } catch (RuntimeException ignored) {
            }
        }
        // A pin that never caught an item, or was already flushed, ends here with nothing spawned.
        if (stack == null || total <= 0L) {
            return;
        }
        // Positions are cleared before respawning, so the new drops cannot match this pin again.
        clearPinnedDropPositions(pd);
        final World w;
        try {
            w = pd.pinLoc.getWorld();
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Could not access the world for combined machine-harvest drops.", ex);
            return;
        }

        // The total is a long so large merged batches cannot overflow. For example, 200 sugar cane
        // with a stack limit of 64 spawns 64, 64, 64 and 8.
        long remaining = total;
        // Split the combined amount by the item's own stack limit.
        final int maxStackSize = Math.max(1, stack.getMaxStackSize());
        // This flag tells onItemSpawnPinColumnDrops to let these respawned items through, because
        // they would otherwise be captured and merged back into the pin. It is cleared in finally,
        // so a failure cannot leave the thread in that state.
        respawningPinnedDrop.set(Boolean.TRUE);
        try {
            while (remaining > 0L) {
                int chunk = (int) Math.min(maxStackSize, remaining);
                ItemStack s = stack.clone();
                s.setAmount(chunk);
                try {
                    w.dropItem(pd.pinLoc, s, drop -> configurePinnedDrop(drop, pickupDelay, owner, thrower));
                } catch (RuntimeException firstFailure) {
                    // Fall back to a natural drop and log if that fails too; the chunk is
                    // still subtracted so the loop always ends.
                    try {
                        Item dropped = w.dropItemNaturally(pd.pinLoc, s);
                        configurePinnedDrop(dropped, pickupDelay, owner, thrower);
                    } catch (RuntimeException secondFailure) {
                        firstFailure.addSuppressed(secondFailure);
                        getLogger().log(Level.WARNING, "Could not create a combined machine-harvest drop.", firstFailure);
                    }
                }
                remaining -= chunk;
            }
        } finally {
            respawningPinnedDrop.remove();
        }
    }

    /**
     * Registers a sugar cane or bamboo column that a piston is about to break. Every block of the
     * column maps to one shared PinnedDrop, so the items it drops are gathered at the pin
     * location. The map in use is returned so callers can pass it on and look up the world once
     * per event.
     */
    private ConcurrentHashMap<Long, PinnedDrop> markMachineBrokenColumn(Block columnBlock,
                                                                       ConcurrentHashMap<Long, PinnedDrop> worldPins,
                                                                       int nowTick) {
        if (columnBlock == null) {
            return worldPins;
        }

        Material columnType = columnBlock.getType();
        if (!isPistonHarvestPlant(columnType)) {
            return worldPins;
        }

        // Any plant that is not sugar cane is treated as bamboo; isPistonHarvestPlant has already
        // limited the types.
        Material itemType = (columnType == Material.SUGAR_CANE)
                ? Material.SUGAR_CANE
                : Material.BAMBOO;
        Location pinLoc = getPinLocationForPistonPlant(columnBlock, itemType);
        if (pinLoc == null) {
            return worldPins;
        }

        int markedHeight = countPistonHarvestColumn(columnBlock, itemType);
        if (markedHeight <= 0) {
            return worldPins;
        }

        if (worldPins == null) {
            worldPins = pistonDropPins(columnBlock.getWorld());
            // Drop expired pins that have no pending flush when first touching this world's map.
            worldPins.entrySet().removeIf(e -> isPinnedDropExpired(e.getValue(), nowTick) && e.getValue().flushTask == null);
        }

        // The capture window grows with the column height and is capped at 60 ticks. A 5-block
        // column gets 13 ticks.
        int window = Math.min(PIN_MAX_WINDOW_TICKS, PIN_BASE_WINDOW_TICKS + markedHeight * PIN_PER_BLOCK_WINDOW_TICKS);
        int pinnedY = pinLoc.getBlockY();
        int markedTopY = columnBlock.getY() + markedHeight - 1;
        // The pin key uses the pin's Y rather than the broken block's Y, so later breaks of the
        // same column find the same entry.
        long key = posKey(columnBlock.getX(), pinnedY, columnBlock.getZ());
        PinnedDrop existing = getMatchingPinnedDrop(worldPins, key, itemType);
        final PinnedDrop pd;
        // An expired pin is reused while a flush is still pending, so its gathered items go out in
        // one batch and are not split across two pins.
        if (existing != null && (!isPinnedDropExpired(existing, nowTick) || existing.flushTask != null)) {
            pd = existing;
            synchronized (pd) {
                pd.markedAtTick = nowTick;
                // The window only widens and the tracked ranges only grow, so a later, shorter
                // column cannot cut short a capture already in progress.
                pd.windowTicks = Math.max(pd.windowTicks, window);
                pd.minTrackedY = Math.min(pd.minTrackedY, pinnedY);
                pd.maxTrackedY = Math.max(pd.maxTrackedY, markedTopY);
                pd.minBrokenY = Math.min(pd.minBrokenY, columnBlock.getY());
                pd.maxBrokenY = Math.max(pd.maxBrokenY, markedTopY);
            }
        } else {
            pd = new PinnedDrop(pinLoc, itemType, columnBlock.getWorld().getUID(), nowTick, window, pinnedY, markedTopY, columnBlock.getY(), markedTopY);
        }
        worldPins.put(key, pd);

        Block cur = columnBlock;
        // Each block from the pushed block upward is keyed to the same pin. The loop stops at the
        // world's build height.
        while (isPistonHarvestColumnBlock(cur.getType(), itemType)) {
            worldPins.put(posKey(cur), pd);
            cur = cur.getRelative(BlockFace.UP);
            if (cur.getY() >= cur.getWorld().getMaxHeight()) {
                break;
            }
        }
        return worldPins;
    }

    /**
     * MONITOR with ignoreCancelled only marks pushes that will really happen. It does not change
     * the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtendMarkColumnDrops(BlockPistonExtendEvent e) {
        Block piston = e.getBlock();
        if (piston == null) {
            return;
        }
        BlockFace dir = e.getDirection();
        if (dir == null) {
            return;
        }

        final int nowTick = Bukkit.getCurrentTick();
        ConcurrentHashMap<Long, PinnedDrop> worldPins = null;

        // Check the block directly in front of the piston, then in front of every moved block.
        worldPins = markMachineBrokenColumn(piston.getRelative(dir), worldPins, nowTick);

        for (Block moved : e.getBlocks()) {
            if (moved == null) {
                continue;
            }
            worldPins = markMachineBrokenColumn(moved.getRelative(dir), worldPins, nowTick);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetractMarkColumnDrops(BlockPistonRetractEvent e) {
        // Retracted blocks move in the event's direction, so check the block each one moves into.
        BlockFace dir = e.getDirection();
        if (dir == null) {
            return;
        }

        final int nowTick = Bukkit.getCurrentTick();
        ConcurrentHashMap<Long, PinnedDrop> worldPins = null;

        for (Block moved : e.getBlocks()) {
            if (moved == null) {
                continue;
            }
            worldPins = markMachineBrokenColumn(moved.getRelative(dir), worldPins, nowTick);
        }
    }

    /**
     * LOWEST runs before the drop handlers. A player's hand break then clears the pin, so the
     * player's drop is not pulled to the machine pin.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerBreakExcludeMachineDropPin(BlockBreakEvent e) {
        if (pistonDropPins.isEmpty()) {
            return;
        }

        Block broken = e.getBlock();
        if (broken == null) {
            return;
        }

        Material brokenType = broken.getType();
        if (!isPistonHarvestPlant(brokenType)) {
            return;
        }

        Material itemType = (brokenType == Material.SUGAR_CANE)
                ? Material.SUGAR_CANE
                : Material.BAMBOO;
        UUID worldId = broken.getWorld().getUID();
        ConcurrentHashMap<Long, PinnedDrop> worldPins = pistonDropPins.get(worldId);
        if (worldPins == null) {
            return;
        }

        PinnedDrop pd = getMatchingPinnedDrop(worldPins, posKey(broken), itemType);
        if (pd == null) {
            // The block below is also checked, because breaking a stalk's upper part may be keyed
            // only through its base.
            pd = getMatchingPinnedDrop(worldPins, posKey(broken.getRelative(BlockFace.DOWN)), itemType);
        }
        clearPinnedDropPositions(pd);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawnPinColumnDrops(ItemSpawnEvent e) {
        Item it = e.getEntity();
        if (it == null) {
            return;
        }
        // Items spawned by flushPinnedDrop must not be captured again.
        if (Boolean.TRUE.equals(respawningPinnedDrop.get())) {
            return;
        }
        ItemStack stack = it.getItemStack();
        if (stack == null) {
            return;
        }

        Material itemType = stack.getType();
        if (itemType != Material.SUGAR_CANE && itemType != Material.BAMBOO) {
            return;
        }
        if (pistonDropPins.isEmpty()) {
            return;
        }

        World w = it.getWorld();
        UUID worldId = w.getUID();
        ConcurrentHashMap<Long, PinnedDrop> worldPins = pistonDropPins.get(worldId);
        if (worldPins == null) {
            return;
        }

        Location at = it.getLocation();
        Block b = at.getBlock();

        // Try the drop block, then below/above, since a drop can spawn a block off from its source.
        PinnedDrop pd = getMatchingPinnedDrop(worldPins, posKey(b), itemType);
        if (pd == null) {
            pd = getMatchingPinnedDrop(worldPins, posKey(b.getRelative(BlockFace.DOWN)), itemType);
        }
        if (pd == null) {
            pd = getMatchingPinnedDrop(worldPins, posKey(b.getRelative(BlockFace.UP)), itemType);
        }

        if (pd == null) {
            return;
        }
        // A stale pin with no pending flush is dropped here and the item spawns normally.
        if (isPinnedDropExpired(pd, Bukkit.getCurrentTick()) && pd.flushTask == null) {
            clearPinnedDropPositions(pd);
            return;
        }

        // HIGHEST lets other plugins cancel the spawn first. An item reaches this point only while
        // the capture is active.
        combinePinnedDrop(e, it, pd);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSilkTouchRecoverBlocks(BlockBreakEvent e) {
        if (!silkTouchRecoverBlocks) {
            return;
        }
        if (e == null) {
            return;
        }

        // If another handler already turned off drops, recovery would create items that were never
        // meant to exist.
        if (!e.isDropItems()) {
            return;
        }

        Player p = e.getPlayer();
        if (p == null) {
            return;
        }

        if (p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        if (!silkTouchRecoverAllowCreative && p.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        Block b = e.getBlock();
        if (b == null) {
            return;
        }

        // Require Silk Touch on the held tool.
        ItemStack tool = p.getInventory().getItemInMainHand();
        if (isEmpty(tool)) {
            return;
        }

        int silk = 0;
        try {
            silk = tool.getEnchantmentLevel(Enchantment.SILK_TOUCH);
        } catch (RuntimeException ignored) {
        }
        if (silk <= 0) {
            return;
        }

        Material type = b.getType();
        if (type == null || type.isAir()) {
            return;
        }

        if (silkTouchRecoverBlacklist.contains(type)) {
            return;
        }

        // Spawners use their own configurable recovery.
        if (type == Material.SPAWNER || type == Material.TRIAL_SPAWNER) {
            handleSilkTouchSpawnerBreak(e, p, b);
            return;
        }

        // Only recover blocks that would otherwise drop nothing with this tool.
        try {
            Collection<ItemStack> vanillaDrops = b.getDrops(tool, p);
            if (vanillaDrops != null) {
                for (ItemStack drop : vanillaDrops) {
                    if (!isEmpty(drop)) {
                        return;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // If we cannot safely compute vanilla drops, skip to avoid duplicating block items.
            return;
        }

        List<ItemStack> recovered = new ArrayList<>();

        // A shulker box keeps its contents inside the item, so its contents are not also dropped
        // loose.
        if (Tag.SHULKER_BOXES.isTagged(type)) {
            ItemStack shulkerItem = createShulkerBoxItemWithContents(b);
            if (!isEmpty(shulkerItem)) {
                recovered.add(shulkerItem);
            }
        } else {
            Material itemType = convertBlockToItemMaterial(type);
            if (itemType != null && !itemType.isAir()) {
                recovered.add(new ItemStack(itemType, 1));
            }

            // Preserve inventory-block contents (chests, furnaces, etc.) whenever we can.
            recovered.addAll(collectInventoryBlockContents(b));
        }

        if (recovered.isEmpty()) {
            return;
        }

        // Vanilla drops and experience are turned off only once something will really be
        // recovered.
        e.setDropItems(false);
        e.setExpToDrop(0);

        scheduleSilkTouchRecovery(b.getLocation(), type, p, recovered);
    }

    private void scheduleSilkTouchRecovery(Location brokenAt, Material originalType, Player player, List<ItemStack> recovered) {
        if (brokenAt == null || originalType == null || player == null || recovered == null || recovered.isEmpty()) {
            return;
        }

        // The stacks are cloned now, because the block and its inventory may change before the
        // delayed task runs.
        List<ItemStack> snapshot = new ArrayList<>(recovered.size());
        for (ItemStack stack : recovered) {
            if (!isEmpty(stack)) {
                snapshot.add(stack.clone());
            }
        }
        if (snapshot.isEmpty()) {
            return;
        }

        // The centre of the block is used for the fallback drop.
        Location recoveryLocation = brokenAt.clone().add(0.5d, 0.5d, 0.5d);
        // Wait one tick so the break has actually happened before handing out items.
        Bukkit.getRegionScheduler().runDelayed(this, brokenAt, task -> {
            World world = brokenAt.getWorld();
            // If the block is still there, the break did not go through; recover nothing.
            if (world != null
                    && world.isChunkLoaded(brokenAt.getBlockX() >> 4, brokenAt.getBlockZ() >> 4)
                    && world.getBlockAt(brokenAt).getType() == originalType) {
                return;
            }

            // Inventory changes run on the player's own scheduler. The retired callback covers a
            // player who logged out in the meantime.
            player.getScheduler().run(this, playerTask -> {
                Location playerLocation = player.getLocation();
                for (ItemStack recoveredStack : snapshot) {
                    // Each stack is cloned again, because addItem can change the stack passed to
                    // it.
                    giveOrDropNow(player, recoveredStack.clone(), playerLocation);
                }
            }, () -> {
                // The player is gone; drop the items at the broken block instead.
                Bukkit.getRegionScheduler().run(this, recoveryLocation, regionTask ->
                        dropRecoveredItems(recoveryLocation, snapshot));
            });
        }, 1L);
    }

    private void dropRecoveredItems(Location at, List<ItemStack> recovered) {
        if (at == null || recovered == null) {
            return;
        }
        World world = at.getWorld();
        if (world == null) {
            return;
        }
        for (ItemStack stack : recovered) {
            if (!isEmpty(stack)) {
                world.dropItemNaturally(at, stack.clone());
            }
        }
    }

    /**
     * Returns null for block types that have no item form.
     */
    private Material convertBlockToItemMaterial(Material blockType) {
        if (blockType == null || !blockType.isItem()) {
            return null;
        }
        return blockType;
    }

    private List<ItemStack> collectInventoryBlockContents(Block block) {
        List<ItemStack> out = new ArrayList<>();
        if (block == null) {
            return out;
        }

        Material type = block.getType();
        if (type == null) {
            return out;
        }

        if (Tag.SHULKER_BOXES.isTagged(type)) {
            return out;
        }
        // An ender chest's contents belong to the player, not to the block, so none are recovered.
        if (type == Material.ENDER_CHEST) {
            return out;
        }

        BlockState state;
        try {
            state = block.getState();
        } catch (RuntimeException ex) {
            return out;
        }

        if (!(state instanceof Container container)) {
            return out;
        }

        Inventory inv;
        try {
            inv = container.getInventory();
        } catch (RuntimeException ex) {
            return out;
        }
        if (inv == null) {
            return out;
        }

        ItemStack[] items;
        try {
            items = inv.getContents();
        } catch (RuntimeException ex) {
            return out;
        }
        if (items == null) {
            return out;
        }

        for (ItemStack item : items) {
            if (!isEmpty(item)) {
                out.add(item.clone());
            }
        }
        return out;
    }

    /**
     * Copies the placed box's state, including its contents, into a new item. It returns null on
     * any failure so the caller adds nothing.
     */
    private ItemStack createShulkerBoxItemWithContents(Block block) {
        if (block == null) {
            return null;
        }

        Material type = block.getType();
        if (!Tag.SHULKER_BOXES.isTagged(type)) {
            return null;
        }

        BlockState state;
        try {
            state = block.getState();
        } catch (RuntimeException ex) {
            return null;
        }
        if (!(state instanceof ShulkerBox shulkerBox)) {
            return null;
        }

        ItemStack item;
        ItemMeta meta;
        try {
            item = new ItemStack(type, 1);
            meta = item.getItemMeta();
        } catch (RuntimeException ex) {
            return null;
        }
        if (!(meta instanceof BlockStateMeta blockStateMeta)) {
            return null;
        }

        try {
            blockStateMeta.setBlockState(shulkerBox);
            item.setItemMeta(blockStateMeta);
        } catch (RuntimeException ex) {
            return null;
        }

        return item;
    }

    private void handleSilkTouchSpawnerBreak(BlockBreakEvent e, Player p, Block b) {
        if (e == null || p == null || b == null) {
            return;
        }

        // Suppress the normal drops and experience.
        e.setDropItems(false);
        e.setExpToDrop(0);

        List<ItemStack> recovered = new ArrayList<>(2);
        EntityType spawned = null;
        try {
            if (b.getState() instanceof CreatureSpawner cs) {
                spawned = cs.getSpawnedType();
            } else if (b.getState() instanceof TrialSpawner ts) {
                // The active configuration decides the egg: ominous or normal.
                TrialSpawnerConfiguration config = ts.isOminous()
                        ? ts.getOminousConfiguration()
                        : ts.getNormalConfiguration();
                if (config != null) {
                    spawned = config.getSpawnedType();
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (silkTouchSpawnerDropSpawner) {
            recovered.add(new ItemStack(b.getType(), 1));
        }

        if (silkTouchSpawnerDropEgg && silkTouchSpawnerEggAmount > 0 && spawned != null) {
            Material egg = spawnEggMaterial(spawned);
            if (egg != null && egg != Material.AIR) {
                int amt = silkTouchSpawnerEggAmount;
                // The egg amount is capped at 64, one stack. A configured value of 0 or less gives
                // no egg.
                if (amt > 64) amt = 64;
                if (amt > 0) {
                    recovered.add(new ItemStack(egg, amt));
                }
            }
        }

        if (!recovered.isEmpty()) {
            scheduleSilkTouchRecovery(b.getLocation(), b.getType(), p, recovered);
        }
    }

    /**
     * The table is indexed by EntityType ordinal. An ordinal outside the table, or an empty slot,
     * returns null, so no egg is given.
     */
    private Material spawnEggMaterial(EntityType type) {
        if (type == null) return null;
        int ord = type.ordinal();
        if (ord < 0 || ord >= SPAWN_EGG_MATERIALS.length) return null;
        return SPAWN_EGG_MATERIALS[ord];
    }

    private void giveOrDropNow(Player p, ItemStack stack, Location dropAt) {
        if (p == null) return;
        if (isEmpty(stack)) return;

        Map<Integer, ItemStack> left;
        try {
            left = p.getInventory().addItem(stack);
        } catch (RuntimeException ex) {
            // If the player's inventory rejects the item, recover it as a world drop.
            left = Map.of(0, stack);
            getLogger().log(Level.WARNING, "Could not return a recovered item to the player; dropping it instead.", ex);
        }

        if (left == null || left.isEmpty()) {
            return;
        }

        World w = p.getWorld();
        Location at = (dropAt == null) ? p.getLocation() : dropAt;
        for (ItemStack leftover : left.values()) {
            if (isEmpty(leftover)) continue;
            dropItemNeatly(w, at, leftover);
        }
    }

    /**
     * Reads material names from the config, ignoring case and blanks. Unknown names are skipped.
     * If the list is missing, empty or has no valid names, the defaults are used.
     */
    private EnumSet<Material> loadMaterialSet(String path, Set<Material> defaults) {
        EnumSet<Material> out = EnumSet.noneOf(Material.class);
        List<String> list;
        try {
            list = getConfig().getStringList(path);
        } catch (RuntimeException ignored) {
            list = null;
        }

        if (list == null || list.isEmpty()) {
            if (defaults != null) {
                out.addAll(defaults);
            }
            return out;
        }

        for (String s : list) {
            if (s == null) continue;
            String raw = s.trim();
            if (raw.isEmpty()) continue;
            String up = raw.toUpperCase(Locale.ROOT);
            Material m = null;
            try {
                // matchMaterial accepts more forms of a name. valueOf is kept as the exact enum
                // fallback.
                m = Material.matchMaterial(up);
            } catch (RuntimeException ignored) {
            }
            if (m == null) {
                try {
                    m = Material.valueOf(up);
                } catch (RuntimeException ignored) {
                }
            }
            if (m != null) {
                out.add(m);
            }
        }

        if (out.isEmpty() && defaults != null) {
            out.addAll(defaults);
        }
        return out;
    }

    private void initPacketEvents() {
        if (!bundleScroll) {
            return;
        }
        try {
            // If PacketEvents is not initialized, bundle scrolling is turned off.
            if (!PacketEvents.getAPI().isInitialized()) {
                // Registration is skipped and the flag is cleared, so other code sees that the
                // feature is off.
                bundleScroll = false;
                getLogger().warning("PacketEvents is not initialized; bundle scrolling has been disabled.");
                return;
            }
            bundleScrollPacketListener = new BundleScrollPacketListener();
            PacketEvents.getAPI().getEventManager().registerListener(bundleScrollPacketListener);
        } catch (RuntimeException ex) {
            bundleScroll = false;
            bundleScrollPacketListener = null;
            getLogger().log(Level.WARNING, "Could not register the PacketEvents bundle listener; bundle scrolling has been disabled.", ex);
        }
    }

    private void unregisterPacketEvents() {
        if (bundleScrollPacketListener == null) {
            return;
        }
        try {
            PacketEvents.getAPI().getEventManager().unregisterListener(bundleScrollPacketListener);
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Could not unregister the PacketEvents bundle listener cleanly.", ex);
        } finally {
            // The reference is cleared even if unregistering fails, so a second call does nothing.
            bundleScrollPacketListener = null;
        }
    }

    private final class BundleScrollPacketListener extends PacketListenerAbstract {

        @Override
        public void onPacketReceive(PacketReceiveEvent event) {
            if (!acceptingWork || !bundleScroll) {
                return;
            }

            if (event == null) {
                return;
            }

            if (event.getPacketType() != PacketType.Play.Client.SELECT_BUNDLE_ITEM) {
                return;
            }

            WrapperPlayClientSelectBundleItem w;
            try {
                w = new WrapperPlayClientSelectBundleItem(event);
            } catch (RuntimeException ignored) {
                return;
            }

            Object packetPlayer = event.getPlayer();

            if (packetPlayer instanceof Player p) {
                UUID playerId;
                try {
                    playerId = event.getUser().getUUID();
                } catch (RuntimeException ignored) {
                    return;
                }

                int slotId = safeGetSelectBundleSlot(w);
                int selectedIndex = safeGetSelectBundleIndex(w);
                if (slotId < 0) {
                    return;
                }

                if (selectedIndex < 0) {
                    return;
                }
                queueBundleScrollWork(p, playerId, slotId, selectedIndex);
            }
        }
    }

    private int safeGetSelectBundleSlot(WrapperPlayClientSelectBundleItem w) {
        try {
            return w.getSlotId();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private int safeGetSelectBundleIndex(WrapperPlayClientSelectBundleItem w) {
        try {
            return w.getSelectedItemIndex();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    private void queueBundleScrollWork(Player p, UUID playerId, int slotId, int selectedIndex) {
        if (!acceptingWork || p == null || playerId == null) {
            return;
        }

        // The state is replaced when the stored entry belongs to a different Player object with
        // the same UUID, as after a rejoin. This keeps a fresh player's scheduler from being
        // handed the old player's queue.
        BundlePlayerState state = bundlePlayerStates.compute(playerId,
                (uuid, current) -> current != null && current.player == p ? current : new BundlePlayerState(p));
        // Re-checked after compute because shutdown may have cleared acceptingWork in between. In
        // that case the just-created entry is removed again, but only if it is still this same
        // instance.
        if (!acceptingWork) {
            bundlePlayerStates.remove(playerId, state);
            return;
        }

        boolean schedule = false;
        synchronized (state) {
            // A full queue drops the incoming request and sets resetRequested instead. The next
            // drain then clears every per-slot scroll state, so stale lastIndex values cannot
            // trigger a false wrap after requests were lost.
            if (state.size >= BUNDLE_SCROLL_MAX_QUEUED_PACKETS) {
                state.resetRequested = true;
            } else {
                // The tail index is head + size modulo capacity, done by one subtraction because
                // both values are below 64. For example, head 60 and size 10 gives 70, which
                // becomes 6.
                int tail = state.head + state.size;
                if (tail >= BUNDLE_SCROLL_MAX_QUEUED_PACKETS) {
                    tail -= BUNDLE_SCROLL_MAX_QUEUED_PACKETS;
                }
                state.requests[tail] = packBundleScrollRequest(slotId, selectedIndex);
                state.size++;
            }
            // At most one drain task per player is pending at a time. Only the caller that flips
            // drainScheduled from false to true submits, so concurrent packets never schedule
            // duplicate drains.
            if (!state.drainScheduled) {
                state.drainScheduled = true;
                schedule = true;
            }
        }
        if (schedule) {
            submitBundleScrollDrain(playerId, state);
        }
    }

    private void submitBundleScrollDrain(UUID playerId, BundlePlayerState state) {
        if (!acceptingWork) {
            bundlePlayerStates.remove(playerId, state);
            return;
        }

        try {
            state.player.getScheduler().run(this, task -> drainBundleScrollWork(playerId, state),
                    () -> bundlePlayerStates.remove(playerId, state));
        } catch (RuntimeException ignored) {
            // When submission throws, the queue is emptied and drainScheduled is cleared.
            // Otherwise later packets would see drainScheduled still true, never schedule again,
            // and the queue would stay stuck.
            synchronized (state) {
                state.head = 0;
                state.size = 0;
                state.drainScheduled = false;
                state.resetRequested = false;
            }
            bundlePlayerStates.remove(playerId, state);
        }
    }

    private void drainBundleScrollWork(UUID playerId, BundlePlayerState state) {
        if (!acceptingWork) {
            bundlePlayerStates.remove(playerId, state);
            return;
        }
        // A drain for a state that was replaced or removed does nothing. Its queued requests are
        // abandoned with it.
        if (bundlePlayerStates.get(playerId) != state) {
            return;
        }

        // At most 8 requests are handled per run. Remaining work is resubmitted as a new task
        // rather than looped here, which keeps each scheduler run short.
        for (int processed = 0; processed < BUNDLE_SCROLL_MAX_PACKETS_PER_DRAIN; processed++) {
            long request;
            synchronized (state) {
                if (state.size == 0) {
                    break;
                }
                request = state.requests[state.head];
                // Advances the ring buffer head, wrapping to 0 at capacity. With capacity 64, head
                // 63 becomes 0, so the next read is slot 0.
                state.head++;
                if (state.head == BUNDLE_SCROLL_MAX_QUEUED_PACKETS) {
                    state.head = 0;
                }
                state.size--;
            }
            handleBundleScrollSelect(state.player, (int) (request >> 32), (int) request);
        }

        boolean reset;
        boolean reschedule;
        synchronized (state) {
            reset = state.resetRequested;
            state.resetRequested = false;
            state.drainScheduled = false;
            // Rescheduling is decided under the same lock that producers use. A request that
            // arrives after the flag is cleared schedules its own drain, so no request is left
            // without a pending drain.
            reschedule = state.size > 0 && bundlePlayerStates.get(playerId) == state;
            if (reschedule) {
                state.drainScheduled = true;
            }
        }

        if (reset) {
            // Per-slot state is cleared outside the lock. slots is only touched from this player's
            // scheduler task, through handleBundleScrollSelect and getBundleScrollState.
            state.slots.clear();
        }

        if (reschedule) {
            submitBundleScrollDrain(playerId, state);
        }
    }

    private static long packBundleScrollRequest(int slotId, int selectedIndex) {
        // The slot id goes in the high 32 bits and the index in the low 32 bits. The index is
        // masked so a negative value cannot sign-extend over the slot. The drain unpacks these
        // with request >> 32 and (int) request.
        return ((long) slotId << 32) | ((long) selectedIndex & 0xFFFF_FFFFL);
    }

    private void handleBundleScrollSelect(Player p, int slotId, int selectedIndex) {
        if (!acceptingWork || !bundleScroll) {
            return;
        }

        if (p == null) {
            return;
        }

        if (slotId < 0) {
            return;
        }

        InventoryView view;
        try {
            view = p.getOpenInventory();
        } catch (RuntimeException ignored) {
            return;
        }
        if (view == null) {
            return;
        }

        // Resolve protocol slot -> view raw slot (top/bottom depending on crafting slots).
        int viewRawSlot = resolveBundleViewRawSlot(view, slotId);
        if (viewRawSlot < 0) {
            return;
        }

        ItemStack bundleItem = safeGetViewItem(view, viewRawSlot);
        if (!isBundleItem(bundleItem)) {
            return;
        }

        BundleMeta bm;
        try {
            bm = (BundleMeta) bundleItem.getItemMeta();
        } catch (RuntimeException ignored) {
            return;
        }
        if (bm == null) {
            return;
        }

        List<ItemStack> stacks;
        try {
            stacks = bm.getItems();
        } catch (RuntimeException ignored) {
            return;
        }
        if (stacks == null) {
            return;
        }
        int stackCount = stacks.size();
        if (stackCount < bundleScrollMinStacks) {
            return;
        }
        int visibleCount = Math.min(bundleScrollWindowSize, stackCount); // effective
        int lastVisible = visibleCount - 1;
        if (lastVisible < 0) {
            return;
        }

        // Only operate inside the current visible window.
        if (selectedIndex < 0 || selectedIndex > lastVisible) {
            return;
        }

        UUID pid = p.getUniqueId();
        BundleScrollState st = getBundleScrollState(p, pid, viewRawSlot);

        long now = System.nanoTime();

        // Only consider wrap rotations if the previous actual viewport selection was at a boundary
        // and the next one is the opposite boundary.
        boolean downWrap = (st.lastIndex == lastVisible && selectedIndex == 0); // last -> first
        boolean upWrap = (st.lastIndex == 0 && selectedIndex == lastVisible); // first -> last

        if (!downWrap && !upWrap) {
            if (selectedIndex != st.lastIndex) {
                st.lastIndex = selectedIndex;
            }
            return;
        }

        // Inside the cooldown the wrap is ignored but the index is still recorded. An immediate
        // reverse wrap therefore needs the opposite boundary again.
        if (now - st.lastRotateNanos < bundleScrollCooldownNanos) {
            st.lastIndex = selectedIndex;
            return;
        }

        // Rotate by whole pages of the visible window.
        // The shift is the visible count times bundleScrollStep. With 4 visible stacks and step 2,
        // the contents move 8 positions, and rotateBundleMeta reduces that modulo the stack count.
        int pageShift = Math.max(1, visibleCount) * bundleScrollStep;

        boolean changed;
        if (downWrap) {
            changed = rotateBundleMetaLeft(bm, pageShift);
        } else { // upWrap
            changed = rotateBundleMetaRight(bm, pageShift);
        }

        if (changed) {
            // The meta is applied to a clone that is then written back into the view. If
            // setItemMeta or the write fails, lastRotateNanos and lastIndex stay unchanged.
            ItemStack updated = bundleItem.clone();
            if (!updated.setItemMeta(bm)) {
                return;
            }
            if (!safeSetViewItem(view, viewRawSlot, updated)) {
                return;
            }
            try {
                p.updateInventory(); // quick sync
            } catch (RuntimeException ignored) {
            }
        }

        st.lastRotateNanos = now;
        st.lastIndex = selectedIndex;
    }

    private int resolveBundleViewRawSlot(InventoryView view, int slotId) {
        if (view == null) {
            return -1;
        }
        if (slotId < 0) {
            return -1;
        }

        int bottomSize;
        try {
            bottomSize = view.getBottomInventory() == null ? 0 : view.getBottomInventory().getSize();
        } catch (RuntimeException ignored) {
            bottomSize = 0;
        }

        int slotCount;
        try {
            slotCount = view.countSlots();
        } catch (RuntimeException ignored) {
            return -1;
        }

        // If the packet slot was already a physical view raw slot, prefer it.
        if (slotId < slotCount) {
            ItemStack direct = safeGetViewItem(view, slotId);
            if (isBundleItem(direct)) {
                return slotId;
            }
        }

        // Otherwise interpret as protocol inventory coordinates and map to the player's bottom
        // inventory via a fresh InventoryView raw-slot lookup.
        int bottomIndex = protocolSlotToBottomIndex(slotId, bottomSize);
        return findBottomViewRawSlot(view, bottomIndex, slotCount);
    }

    private int findBottomViewRawSlot(InventoryView view, int bottomIndex, int slotCount) {
        if (bottomIndex < 0 || slotCount <= 0) {
            return -1;
        }
        Inventory bottom;
        try {
            bottom = view.getBottomInventory();
        } catch (RuntimeException ignored) {
            return -1;
        }
        if (bottom == null) {
            return -1;
        }

        for (int rawSlot = 0; rawSlot < slotCount; rawSlot++) {
            try {
                // The lookup searches for the raw slot whose inventory is the bottom one and whose
                // converted index matches. This avoids hardcoding raw-slot offsets, which differ
                // per view type.
                if (view.getInventory(rawSlot) == bottom && view.convertSlot(rawSlot) == bottomIndex) {
                    return isBundleItem(safeGetViewItem(view, rawSlot)) ? rawSlot : -1;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return -1;
    }

    private int protocolSlotToBottomIndex(int slotId, int bottomSize) {
        if (bottomSize <= 0) {
            return -1;
        }
        // Protocol slots 36 to 44 are the hotbar and map to bottom indexes 0 to 8. Slots 9 to 35
        // keep the same index, and 45 maps to 40. Every index is checked against bottomSize.
        if (slotId >= 36 && slotId <= 44) {
            int idx = slotId - 36; // Hotbar
            return idx < bottomSize ? idx : -1;
        }
        if (slotId >= 9 && slotId <= 35) {
            int idx = slotId; // Main inventory
            return idx < bottomSize ? idx : -1;
        }
        if (slotId == 45) {
            int idx = 40; // Offhand
            return idx < bottomSize ? idx : -1;
        }
        return -1;
    }

    private BundleScrollState getBundleScrollState(Player player, UUID playerId, int rawSlot) {
        if (playerId == null) {
            return new BundleScrollState();
        }
        BundlePlayerState s = bundlePlayerStates.compute(playerId,
                (uuid, current) -> current != null && current.player == player ? current : new BundlePlayerState(player));
        // The key is the view raw slot, so each bundle slot in the open view tracks its own last
        // index and rotate time.
        return s.slots.computeIfAbsent(rawSlot, k -> new BundleScrollState());
    }

    private boolean rotateBundleMetaLeft(BundleMeta bm, int shift) {
        return rotateBundleMeta(bm, shift);
    }

    private boolean rotateBundleMetaRight(BundleMeta bm, int shift) {
        return rotateBundleMeta(bm, -shift);
    }

    private boolean rotateBundleMeta(BundleMeta bm, int leftShift) {
        if (bm == null) {
            return false;
        }
        List<ItemStack> items;
        try {
            items = bm.getItems();
        } catch (RuntimeException ignored) {
            return false;
        }
        if (items == null) {
            return false;
        }
        int n = items.size();

        if (n <= 1) {
            return false;
        }
        // floorMod maps negative right shifts into the range 0 to n-1. With n 5 and a shift of -3,
        // the result is 2, so a right shift by 3 is the same as a left shift by 2.
        int s = Math.floorMod(leftShift, n);
        if (s == 0) {
            return false;
        }

        List<ItemStack> rotated = new ArrayList<>(n);
        // The new list is items[s..n) followed by items[0..s). With s 2, the list [a,b,c,d]
        // becomes [c,d,a,b].
        for (int i = s; i < n; i++) {
            rotated.add(items.get(i));
        }
        for (int i = 0; i < s; i++) {
            rotated.add(items.get(i));
        }

        try {
            bm.setItems(rotated);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private ItemStack safeGetViewItem(InventoryView view, int rawSlot) {
        if (view == null) {
            return null;
        }
        if (rawSlot < 0) {
            return null;
        }
        try {
            if (rawSlot >= view.countSlots()) {
                return null;
            }
            return view.getItem(rawSlot);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private boolean safeSetViewItem(InventoryView view, int rawSlot, ItemStack item) {
        if (view == null) {
            return false;
        }
        if (rawSlot < 0) {
            return false;
        }
        try {
            if (rawSlot >= view.countSlots()) {
                return false;
            }
            view.setItem(rawSlot, item);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * MONITOR + ignoreCancelled: run after other plugins and cancellation state are known.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMudBottleUseSpread(PlayerInteractEvent e) {
        if (!mudSpread) {
            return;
        }
        if (e == null) {
            return;
        }

        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        EquipmentSlot hand = e.getHand();
        if (hand == null) {
            return;
        }

        Player p = e.getPlayer();
        if (p == null) {
            return;
        }

        if (p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        // For an off-hand use, nothing is done when the main hand holds a water bottle, because
        // the main-hand event handles that use.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = p.getInventory().getItemInMainHand();
            if (isWaterBottle(main)) {
                return;
            }
        }

        ItemStack held = e.getItem();
        if (!isWaterBottle(held)) {
            return;
        }

        Block clicked = e.getClickedBlock();
        if (clicked == null) {
            return;
        }
        if (clicked.getType() != Material.DIRT) {
            return;
        }

        World world = clicked.getWorld();
        UUID wid = world.getUID();
        int x = clicked.getX();
        int y = clicked.getY();
        int z = clicked.getZ();
        int cx = x >> 4;
        int cz = z >> 4;
        // The spread runs one tick later on the region owning the clicked chunk, so it sees the
        // block after the dirt has turned into mud. x >> 4 gives the chunk coordinate, including
        // for negative x.
        Bukkit.getRegionScheduler().runDelayed(this, world, cx, cz, task -> mudSpreadAfterVanilla(wid, x, y, z), 1L);
    }

    private boolean isWaterBottle(ItemStack it) {
        if (isEmpty(it)) {
            return false;
        }
        if (it.getType() != Material.POTION) {
            return false;
        }
        ItemMeta meta = it.getItemMeta();
        if (meta instanceof PotionMeta pm) {
            PotionType base;
            try {
                base = pm.getBasePotionType();
            } catch (RuntimeException ignored) {
                return false;
            }
            return base == PotionType.WATER;
        }
        return false;
    }

    private void mudSpreadAfterVanilla(UUID worldId, int x, int y, int z) {
        if (!mudSpread) {
            return;
        }
        if (mudSpreadRange <= 0) {
            return;
        }
        World w = Bukkit.getWorld(worldId);
        if (w == null) {
            return;
        }
        int cx = x >> 4;
        int cz = z >> 4;
        if (!w.isChunkLoaded(cx, cz)) {
            return;
        }
        Block b = w.getBlockAt(x, y, z);
        if (b.getType() != Material.MUD) {
            return;
        }
        startMudSpreadFromMudBlock(worldId, x, y, z);
    }

    private void startMudSpreadFromMudBlock(UUID worldId, int x, int y, int z) {
        if (!acceptingWork || !mudSpread) {
            return;
        }

        final int range = mudSpreadRange;
        if (range <= 0) {
            return;
        }

        final long jobKey = blockKey(worldId, x, y, z);
        final MudSpreadJob job = new MudSpreadJob(jobKey, worldId, x, y, z, range);

        synchronized (mudSpreadAdmissionLock) {
            if (!acceptingWork) {
                return;
            }

            int activeInWorld = 0;
            // Admission scans the active jobs under one lock, so the checks and the putIfAbsent
            // happen together. A new origin is refused if it lies within the larger of the two
            // ranges of any job in the same world, or if 8 jobs are already active there.
            for (MudSpreadJob active : mudSpreadJobs.values()) {
                if (active == null || !worldId.equals(active.worldId)) {
                    continue;
                }
                activeInWorld++;

                long distance = Math.abs((long) x - active.originX)
                        + Math.abs((long) y - active.originY)
                        + Math.abs((long) z - active.originZ);
                if (distance <= Math.max(range, active.range)) {
                    return;
                }
            }
            if (activeInWorld >= MUD_SPREAD_MAX_JOBS_PER_WORLD || mudSpreadJobs.putIfAbsent(jobKey, job) != null) {
                return;
            }
        }
        // Shutdown may begin after admission. The job is then stopped rather than scheduled.
        if (!acceptingWork) {
            stopMudSpreadJob(job);
            return;
        }

        World w = Bukkit.getWorld(worldId);
        if (w == null) {
            mudSpreadJobs.remove(jobKey, job);
            return;
        }

        // Ensure the origin is counted within range 0.
        job.visited.add(packXZ(x, z));

        // Enqueue neighbors (Manhattan radius 1).
        if (range >= 1) {
            int ox = job.originX;
            int oz = job.originZ;
            enqueueMudNode(job, ox + 1, oz);
            enqueueMudNode(job, ox - 1, oz);
            enqueueMudNode(job, ox, oz + 1);
            enqueueMudNode(job, ox, oz - 1);
        }

        if (job.queue.size() == 0) {
            mudSpreadJobs.remove(jobKey, job);
            return;
        }

        scheduleMudSpreadRunner(job, 1L);
    }

    private void scheduleMudSpreadRunner(MudSpreadJob job, long delayTicks) {
        if (job == null) {
            return;
        }

        boolean stopJob = false;
        synchronized (job) {
            if (!acceptingWork || mudSpreadJobs.get(job.key) != job) {
                return;
            }

            World w = Bukkit.getWorld(job.worldId);
            if (w == null || job.queue.size() == 0) {
                stopJob = true;
            } else {
                // The runner is scheduled on the region of the chunk holding the next queued
                // column, so the tick runs on the thread that owns that region.
                long next = job.queue.firstLong();
                int cx = unpackX(next) >> 4;
                int cz = unpackZ(next) >> 4;

                long period = sanitizeTicks(mudSpreadStepIntervalTicks);

                try {
                    ScheduledTask scheduled = Bukkit.getRegionScheduler()
                            .runAtFixedRate(this, w, cx, cz, task -> mudSpreadTick(job, task), sanitizeTicks(delayTicks), period);
                    // Re-checked after scheduling because the job may have been stopped or
                    // shutdown may have started meanwhile. Such a task is cancelled instead of
                    // being stored in job.task.
                    if (!acceptingWork || mudSpreadJobs.get(job.key) != job) {
                        try {
                            scheduled.cancel();
                        } catch (RuntimeException ignored) {
                        }
                        return;
                    }
                    job.task = scheduled;
                } catch (RuntimeException ignored) {
                    stopJob = true;
                }
            }
        }
        if (stopJob) {
            stopMudSpreadJob(job);
        }
    }

    private void enqueueMudNode(MudSpreadJob job, int x, int z) {
        if (job == null) {
            return;
        }

        // Only columns within Manhattan distance range of the origin in X and Z are queued. With
        // range 2, the column at (+1,+1) is queued and (+2,+1) is not.
        long distance = Math.abs((long) x - job.originX) + Math.abs((long) z - job.originZ);
        if (distance > job.range) {
            return;
        }

        long k = packXZ(x, z);
        // Adding to visited before enqueueing means each column enters the queue at most once.
        if (!job.visited.add(k)) {
            return;
        }
        job.queue.enqueue(k);
    }

private void mudSpreadTick(MudSpreadJob job, ScheduledTask task) {
            long k = job.key;
            // Guards against a stale runner: a replaced or removed job, or a task that is no
            // longer the job's current one, must stop here so that two runners never drain the
            // same queue.
            if (job.task != task || mudSpreadJobs.get(k) != job) {
                task.cancel();
                return;
            }
            // The feature can be switched off or the plugin can stop accepting work while a job is
            // live, so each step checks again and ends the job instead of spreading further.
            if (!acceptingWork || !mudSpread || mudSpreadRange <= 0) {
                stopMudSpreadJob(job);
                return;
            }
            // The world is looked up by id on every step because it can unload between steps; if
            // it is gone the job is dropped.
            World w = Bukkit.getWorld(job.worldId);
            if (w == null) {
                stopMudSpreadJob(job);
                return;
            }
            // A configured budget of zero or less would never make progress, so at least one node
            // is processed per step.
            int budget = mudSpreadBlocksPerStep;
            if (budget < 1) {
                budget = 1;
            }
            for (int i = 0; i < budget; i++) {
                // Ownership is checked again inside the loop because another thread may stop or
                // replace the job while this step is running.
                if (!acceptingWork || mudSpreadJobs.get(k) != job || job.task != task) {
                    try {
                        task.cancel();
                    } catch (RuntimeException ignored) {}
                    return;
                }
                if (job.queue.isEmpty()) {
                    break;
                }
                // The node is only peeked here, not removed, so that if its chunk belongs to
                // another region it stays at the head of the queue for the runner that is
                // scheduled there.
                long node = job.queue.firstLong();
                int x = unpackX(node);
                int z = unpackZ(node);
                // Block access is only allowed on the region that owns the chunk, so the job moves
                // to that region instead of touching the block from here.
                if (!Bukkit.isOwnedByCurrentRegion(w, x >> 4, z >> 4)) {
                    rehomeMudSpreadJob(job, task);
                    return;
                }
                job.queue.dequeueLong();
                // Manhattan distance from the origin, computed in long so that the subtraction
                // cannot overflow near the int limits. For example, a node at (5, -3) with origin
                // (2, 1) is 3 + 4 = 7 away.
                int distance = (int) (
                        Math.abs((long) x - job.originX)
                        + Math.abs((long) z - job.originZ)
                );
                mudSpreadProcessNode(job, w, x, job.originY, z, distance);
            }
            // Processing a node can end in the job being stopped, and a stopped job must not be
            // rescheduled.
            if (mudSpreadJobs.get(k) != job) {
                return;
            }
            if (job.queue.isEmpty()) {
                stopMudSpreadJob(job);
                return;
            }
            // The next head is checked now so that the following step starts on the region that
            // owns it instead of starting here and being rehomed at once.
            long next = job.queue.firstLong();
            if (!Bukkit.isOwnedByCurrentRegion(w, unpackX(next) >> 4, unpackZ(next) >> 4)) {
                rehomeMudSpreadJob(job, task);
            }
        }

        /**
         * Moves a job to another runner by clearing its task, cancelling the current one and
         * scheduling a new one. The job keeps its visited set and queue, so the spread carries on
         * where it left off.
         */
        private void rehomeMudSpreadJob(MudSpreadJob job, ScheduledTask currentTask) {
            synchronized (job) {
                // The task is only cleared if it is still this one, so a newer task that was
                // assigned in the meantime is not lost.
                if (job.task == currentTask) {
                    job.task = null;
                }
            }
            try {
                currentTask.cancel();
            } catch (RuntimeException ignored) {}
            // If the job was stopped during the handover, no new runner is started.
            if (!acceptingWork || mudSpreadJobs.get(job.key) != job) {
                return;
            }
            scheduleMudSpreadRunner(job, sanitizeTicks(mudSpreadStepIntervalTicks));
        }

        private void stopMudSpreadJob(MudSpreadJob job) {
            // The conditional remove makes stopping idempotent: only the caller that actually
            // removes this exact job cancels its task.
            if (job == null || !mudSpreadJobs.remove(job.key, job)) {
                return;
            }
            ScheduledTask t;
            // The task is read and cleared under the job lock to match the handover in
            // rehomeMudSpreadJob.
            synchronized (job) {
                t = job.task;
                job.task = null;
            }
            if (t != null) {
                try {
                    t.cancel();
                } catch (RuntimeException ignored) {}
            }
        }

        private void cancelMudSpreadTasks() {
            for (MudSpreadJob job : mudSpreadJobs.values()) {
                stopMudSpreadJob(job);
            }
            // Clearing after the loop also drops any job that was added while the loop was
            // running, without cancelling its task.
            mudSpreadJobs.clear();
        }

/**
 * Turns dirt at this position into mud and, if this node is short of the edge, queues the
 * four horizontal neighbours. Only dirt or existing mud carries the spread, so any other block
 * ends that branch. The y level stays at the origin's level.
 */
private void mudSpreadProcessNode(MudSpreadJob job, World w, int x, int y, int z, int dist) {
            if (job == null || !mudSpread || dist > job.range) {
                return;
            }
            int cx = x >> 4;
            int cz = z >> 4;
            // An unloaded chunk is skipped, not loaded, so that branch of the spread ends there.
            if (!w.isChunkLoaded(cx, cz)) {
                return;
            }
            Block b = w.getBlockAt(x, y, z);
            Material t = b.getType();
            if (t == Material.DIRT) {
                // The false argument sets the block without a physics update, so neighbours do not
                // react to each change.
                b.setType(Material.MUD, false);
            } else if (t != Material.MUD) {
                return;
            }
            // Nodes at the edge of the range are converted but do not queue neighbours, which
            // keeps the queue within the diamond of radius range.
            if (dist >= job.range) {
                return;
            }
            enqueueMudNode(job, x + 1, z);
            enqueueMudNode(job, x - 1, z);
            enqueueMudNode(job, x, z + 1);
            enqueueMudNode(job, x, z - 1);
        }

        // packs the block position into one long and mixes in the world id
        private long blockKey(UUID worldId, int x, int y, int z) {
            // x and z keep their low 26 bits and y keeps its low 12 bits, giving the layout x in
            // bits 38 to 63, z in bits 12 to 37 and y in bits 0 to 11.
            long xx = x & 0x3FFFFFF;
            long yy = y & 0xFFF;
            long zz = z & 0x3FFFFFF;
            long pos = (xx << 38) | (zz << 12) | yy;
            // XOR with the folded world id separates keys from different worlds, but two different
            // positions in two worlds can still map to the same key.
            long worldHash = worldId.getMostSignificantBits() ^ worldId.getLeastSignificantBits();
            return pos ^ worldHash;
        }

@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onItemSpawnConcretePowderWater(ItemSpawnEvent e) {
            if (!acceptingWork || !concretePowderInWater) {
                return;
            }
            if (e == null) {
                return;
            }
            Item item = e.getEntity();
            if (item == null) {
                return;
            }
            // Spawn and add-to-world events can both fire for the same item entity, so an item
            // that is already being polled is skipped.
            if (concretePowderPollActive.contains(item.getUniqueId())) {
                return;
            }
            ItemStack stack = item.getItemStack();
            if (!isConcreteConvertCandidate(stack)) {
                return;
            }
            startConcretePowderPoll(item);
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onEntityAddConcretePowderWater(EntityAddToWorldEvent e) {
            if (!acceptingWork || !concretePowderInWater) {
                return;
            }
            if (e == null) {
                return;
            }
            if (!(e.getEntity() instanceof Item item)) {
                return;
            }
            if (concretePowderPollActive.contains(item.getUniqueId())) {
                return;
            }
            ItemStack stack = item.getItemStack();
            if (!isConcreteConvertCandidate(stack)) {
                return;
            }
            startConcretePowderPoll(item);
        }

        private boolean isConcreteConvertCandidate(ItemStack stack) {
            return containsConcretePowder(stack, concretePowderInWaterBundleMaxDepth);
        }

        private boolean containsConcretePowder(ItemStack stack, int depth) {
            if (isEmpty(stack)) {
                return false;
            }
            if (concreteFor(stack.getType()) != null) {
                return true;
            }
            if (depth <= 0) {
                return false;
            }
            if (concretePowderInWaterUseBundles && isBundleItem(stack) && stack.getItemMeta() instanceof BundleMeta bm) {
                try {
                    Iterator<ItemStack> iterator = bm.getItems().iterator();
                    while (iterator.hasNext()) {
                        ItemStack it = iterator.next();
                        if (containsConcretePowder(it, depth - 1)) {
                            return true;
                        }
                    }
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
            if (concretePowderInWaterUseShulkers && isShulkerBoxItem(stack) && stack.getItemMeta() instanceof BlockStateMeta bsm
                    && bsm.getBlockState() instanceof ShulkerBox box) {
                try {
                    Inventory inv = box.getInventory();
                    for (int i = 0; i < inv.getSize(); i++) {
                        ItemStack it = inv.getItem(i);
                        if (containsConcretePowder(it, depth - 1)) {
                            return true;
                        }
                    }
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
            return false;
        }

        private static Material concreteFor(Material powder) {
            return powder == null ? null : POWDER_TO_CONCRETE[powder.ordinal()];
        }

private void startConcretePowderPoll(Item item) {
            if (!acceptingWork || item == null) {
                return;
            }
            final UUID id = item.getUniqueId();
            // add returns false when a poll already exists, which is the atomic check that keeps
            // each item to one poll. Every failure path after this point must remove the id again.
            if (!concretePowderPollActive.add(id)) {
                return;
            }
            // A single Location is created once and refilled on every tick to avoid allocating a
            // new one each time.
            final Location reusableLocation;
            try {
                reusableLocation = item.getLocation();
            } catch (RuntimeException e) {
                concretePowderPollActive.remove(id);
                return;
            }
            final int startedAtTick;
            try {
                startedAtTick = item.getTicksLived();
            } catch (RuntimeException e) {
                concretePowderPollActive.remove(id);
                return;
            }
            try {
                ScheduledTask scheduled = item.getScheduler().runAtFixedRate(this, task -> {
                    boolean keepPolling;
                    try {
                        keepPolling = tickConcretePowderPoll(item, reusableLocation, item.getTicksLived() - startedAtTick);
                    } catch (RuntimeException ex) {
                        getLogger().log(Level.FINE, "Concrete-powder polling failed for " + id, ex);
                        keepPolling = false;
                    }
                    if (!keepPolling) {
                        concretePowderPollActive.remove(id);
                        task.cancel();
                    }
                }, () -> concretePowderPollActive.remove(id), CONCRETE_POLL_INTERVAL, CONCRETE_POLL_INTERVAL);
                // The plugin may have stopped accepting work while the task was being scheduled,
                // so the new task is cancelled at once.
                if (!acceptingWork) {
                    concretePowderPollActive.remove(id);
                    if (scheduled != null) {
                        try {
                            scheduled.cancel();
                        } catch (RuntimeException ignored) {}
                    }
                }
            } catch (RuntimeException e) {
                concretePowderPollActive.remove(id);
                getLogger().log(Level.FINE, "Could not schedule concrete-powder polling for " + id, e);
            }
        }

        private boolean tickConcretePowderPoll(Item item, Location reusableLocation, int ticksElapsed) {
            if (!acceptingWork || !concretePowderInWater) {
                return false;
            }
            try {
                if (!item.isValid()) {
                    return false;
                }
            } catch (RuntimeException e) {
                return false;
            }
            try {
                item.getLocation(reusableLocation);
            } catch (RuntimeException e) {
                return false;
            }
            if (isItemInWaterSource(reusableLocation)) {
                doConcreteConvert(item, reusableLocation);
                return false;
            }
            // Polling stops once the item has lived 60 ticks past the start, that is about 3
            // seconds, if it never reached a water source.
            return ticksElapsed < CONCRETE_POLL_MAX_TICKS;
        }

        private boolean isItemInWaterSource(Location loc) {
            if (loc == null) {
                return false;
            }
            World w = loc.getWorld();
            if (w == null) {
                return false;
            }
            Block at = w.getBlockAt(loc);
            // Both the block the item is in and the block below count as water, so an item resting
            // on top of a water source also converts.
            if (isWaterSource(at)) {
                return true;
            }
            Block below = at.getRelative(BlockFace.DOWN);
            return isWaterSource(below);
        }

        private void doConcreteConvert(Item item, Location loc) {
            if (item == null || loc == null) {
                return;
            }
            ItemStack stack;
            try {
                stack = item.getItemStack();
            } catch (RuntimeException e) {
                return;
            }
            if (isEmpty(stack)) {
                return;
            }
            Material powder = stack.getType();
            Material concrete = concreteFor(powder);
            if (concrete != null) {
                // Only the material changes; withType keeps the amount and the rest of the stack
                // data.
                item.setItemStack(stack.withType(concrete));
                spawnConcreteConvertEffect(loc.add(0.5, 0.5, 0.5));
                return;
            }
            ItemStack newStack = null;
            if (concretePowderInWaterUseShulkers && isShulkerBoxItem(stack)) {
                // Containers are changed on a copy so that the live stack is only replaced when
                // something actually converted.
                ItemStack stackCopy = stack.clone();
                if (convertConcretePowderInShulkerItem(stackCopy)) {
                    newStack = stackCopy;
                }
            } else if (concretePowderInWaterUseBundles && isBundleItem(stack)) {
                ItemStack stackCopy = stack.clone();
                if (convertConcretePowderInBundleItem(stackCopy, concretePowderInWaterBundleMaxDepth)) {
                    newStack = stackCopy;
                }
            }
            if (newStack == null) {
                return;
            }
            try {
                item.setItemStack(newStack);
            } catch (RuntimeException ignored) {}
            spawnConcreteConvertEffect(loc.add(0.5, 0.5, 0.5));
        }

        private boolean convertConcretePowderInShulkerItem(ItemStack boxItem) {
            if (!isShulkerBoxItem(boxItem)) {
                return false;
            }
            if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) {
                return false;
            }
            if (!(bsm.getBlockState() instanceof ShulkerBox box)) {
                return false;
            }
            Inventory inv = box.getInventory();
            boolean changed = false;
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack it;
                try {
                    it = inv.getItem(i);
                } catch (RuntimeException e) {
                    continue;
                }
                if (isEmpty(it)) {
                    continue;
                }
                Material concrete = concreteFor(it.getType());
                if (concrete != null) {
                    try {
                        // The converted stack is rebuilt from the material and amount, so any
                        // other data on the powder stack is not kept.
                        inv.setItem(i, new ItemStack(concrete, it.getAmount()));
                    } catch (RuntimeException ignored) {}
                    changed = true;
                    continue;
                }
                if (concretePowderInWaterUseBundles && isBundleItem(it)) {
                    ItemStack bundleCopy = it.clone();
                    if (convertConcretePowderInBundleItem(bundleCopy, concretePowderInWaterBundleMaxDepth)) {
                        try {
                            inv.setItem(i, bundleCopy);
                        } catch (RuntimeException ignored) {}
                        changed = true;
                    }
                }
            }
            if (changed) {
                try {
                    // Changes to the inventory only reach the item after the block state and the
                    // meta are both written back.
                    bsm.setBlockState(box);
                    boxItem.setItemMeta(bsm);
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
            return changed;
        }

        private boolean convertConcretePowderInBundleItem(ItemStack bundleItem, int depth) {
            if (!isBundleItem(bundleItem)) {
                return false;
            }
            if (depth <= 0) {
                return false;
            }
            if (!(bundleItem.getItemMeta() instanceof BundleMeta bm)) {
                return false;
            }
            List<ItemStack> items;
            try {
                items = bm.getItems();
            } catch (RuntimeException e) {
                return false;
            }
            if (items == null || items.isEmpty()) {
                return false;
            }
            List<ItemStack> newItems = new ArrayList<>(items.size());
            boolean changed = false;
            for (ItemStack it : items) {
                if (isEmpty(it)) {
                    newItems.add(it);
                    continue;
                }
                Material concrete = concreteFor(it.getType());
                if (concrete != null) {
                    newItems.add(new ItemStack(concrete, it.getAmount()));
                    changed = true;
                    continue;
                }
                // depth is the number of bundle levels still allowed, so a nested bundle is only
                // entered while more than one level remains.
                if (concretePowderInWaterUseBundles && depth > 1 && isBundleItem(it)) {
                    ItemStack nested = it.clone();
                    if (convertConcretePowderInBundleItem(nested, depth - 1)) {
                        newItems.add(nested);
                        changed = true;
                        continue;
                    }
                }
                // A shulker found inside a bundle is converted without using up any bundle depth,
                // and it starts again at the full configured depth for its own bundles.
                if (concretePowderInWaterUseShulkers && isShulkerBoxItem(it)) {
                    ItemStack shulkerCopy = it.clone();
                    if (convertConcretePowderInShulkerItem(shulkerCopy)) {
                        newItems.add(shulkerCopy);
                        changed = true;
                        continue;
                    }
                }
                newItems.add(it);
            }
            if (changed) {
                try {
                    bm.setItems(newItems);
                    bundleItem.setItemMeta(bm);
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
            return changed;
        }

private boolean isWaterSource(Block block) {
            if (block == null || block.getType() != Material.WATER) {
                return false;
            }
            BlockData bd = block.getBlockData();
            if (bd instanceof Levelled levelled) {
                // Only a source block, which has level 0, counts; flowing water does not.
                return levelled.getLevel() == 0;
            }
            return false;
        }

        private void spawnConcreteConvertEffect(Location loc) {
            if (loc == null) {
                return;
            }
            World w = loc.getWorld();
            if (w == null) {
                return;
            }
            try {
                w.playSound(loc, Sound.BLOCK_SAND_PLACE, SoundCategory.BLOCKS, 0.8f, 1.3f);
            } catch (RuntimeException ignored) {}
            try {
                w.spawnParticle(Particle.SPLASH, loc, 6, 0.15, 0.15, 0.15, 0.04);
            } catch (RuntimeException ignored) {}
        }

        @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
        public void onFarmlandFadeProtect(BlockFadeEvent e) {
            if (!pistonProtectFarmland) {
                return;
            }
            Block block = e.getBlock();
            if (block.getType() != Material.FARMLAND) {
                return;
            }
            if (e.getNewState().getType() != Material.DIRT) {
                return;
            }
            int radius = pistonProtectFarmlandWaterRadius;
            World world = block.getWorld();
            // The farmland check reads blocks up to radius away, so every chunk it touches must be
            // owned by this region. If it is not, the fade is allowed to go ahead.
            int minChunkX = Math.floorDiv(block.getX() - radius, 16);
            int maxChunkX = Math.floorDiv(block.getX() + radius, 16);
            int minChunkZ = Math.floorDiv(block.getZ() - radius, 16);
            int maxChunkZ = Math.floorDiv(block.getZ() + radius, 16);
            if (!Bukkit.isOwnedByCurrentRegion(world, minChunkX, minChunkZ, maxChunkX, maxChunkZ)) {
                return;
            }
            if (!pistonFarmlandHasWater(block, radius)) {
                return;
            }
            e.setCancelled(true);
        }

        private boolean pistonFarmlandHasWater(Block farmland, int radius) {
            if (farmland == null) {
                return false;
            }
            World world = farmland.getWorld();
            int fx = farmland.getX();
            int fy = farmland.getY();
            int fz = farmland.getZ();
            int minY = world.getMinHeight();
            int maxY = world.getMaxHeight() - 1;
            MaterialTraits traits = this.materialTraits;
            // radius indexes the precomputed offset table directly, so it must lie within the
            // range that table was built for.
            for (int packedOffset : FARMLAND_OFFSETS_BY_RADIUS[radius]) {
                // high 16 bits hold dx, low 16 bits hold dz
                int dx = (short) (packedOffset >> 16);
                int dz = (short) packedOffset;
                // Water at the farmland's level or one block above it counts, and levels outside
                // the world height are skipped.
                for (int dy = 0; dy <= 1; dy++) {
                    int cy = fy + dy;
                    if (cy < minY || cy > maxY) {
                        continue;
                    }
                    Block block = world.getBlockAt(fx + dx, cy, fz + dz);
                    Material type = block.getType();
                    if (type == Material.WATER) {
                        return true;
                    }
                    // The block data is only read for materials that can be waterlogged, which
                    // avoids reading it for every other block.
                    if (traits.waterloggable()[type.ordinal()]) {
                        BlockData data = block.getBlockData();
                        if (data instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
}
