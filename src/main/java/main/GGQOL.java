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
                    Material.SOUL_CAMPFIRE);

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
    private NamespacedKey armoredElytraTagKey;
    private NamespacedKey armoredElytraArmorModKey;
    private NamespacedKey armoredElytraToughModKey;
    private NamespacedKey armoredElytraKbModKey;
    private NamespacedKey armoredElytraKey;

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
        final long[] requests = new long[64];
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
}
