package main;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {
    /**
     * The size of the per-material arrays, including fuelTicksCache, which is indexed by position
     * in MATERIALS.
     */
    private static final int MATERIAL_COUNT = GGQOL.MATERIALS.length;

    private final Set<Long> bonemealPending = ConcurrentHashMap.newKeySet();
    private final Set<Long> smeltLocks = ConcurrentHashMap.newKeySet();
    private volatile boolean acceptingWork;
    private final AtomicIntegerArray fuelTicksCache = new AtomicIntegerArray(GGQOL.MATERIAL_COUNT);

    /**
     * Pending replants for one world. The fastutil map and queue are not thread-safe, so
     * concurrent access must be guarded, as the task field is guarded by synchronizing on the
     * batch.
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

    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, ReplantBatch>> replantBatches = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<UUID, DurabilityCooldown> durabilityWarnCooldown = new ConcurrentHashMap<>();
    private final Set<UUID> armorNearBreakDamagePass = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<UUID, VillagerTradeClickState> villagerTradeClicks = new ConcurrentHashMap<>();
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
    private NamespacedKey zvCurePlayerKey;
    private NamespacedKey villagerTradeRepairKey;
    private NamespacedKey anvilCostLoreKey;
    private NamespacedKey armoredElytraTagKey;
    private NamespacedKey armoredElytraArmorModKey;
    private NamespacedKey armoredElytraToughModKey;
    private NamespacedKey armoredElytraKbModKey;
    private NamespacedKey armoredElytraKey;

    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, PinnedDrop>> pistonDropPins = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, BundlePlayerState> bundlePlayerStates = new ConcurrentHashMap<>();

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

        MudSpreadJob(long key, UUID worldId, int originX, int originY, int originZ, int range) {
            this.key = key;
            this.worldId = worldId;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
            this.range = range;

            // Number of cells within the given Manhattan distance on a plane.
            int expectedNodes = 1 + 2 * range * (range + 1);
            this.visited = new LongOpenHashSet(expectedNodes);
            // A cell at exactly Manhattan distance r from the origin has 4*r cells in its ring, so
            // 4*range+4 gives the BFS frontier room for about one full ring, never less than 4.
            // For example, range 64 starts the queue at 260 slots and the visited set sized for
            // 1+2*64*65 = 8321 cells.
            this.queue = new LongArrayFIFOQueue(Math.max(4, 4 * range + 4));
        }
    }

    private final ConcurrentHashMap<Long, MudSpreadJob> mudSpreadJobs = new ConcurrentHashMap<>();

    private final Set<UUID> concretePowderPollActive = ConcurrentHashMap.newKeySet();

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
        armoredElytraTagKey = new NamespacedKey(this, "armored_elytra");
        armoredElytraArmorModKey = new NamespacedKey(this, "armored_elytra_armor");
        armoredElytraToughModKey = new NamespacedKey(this, "armored_elytra_toughness");
        armoredElytraKbModKey = new NamespacedKey(this, "armored_elytra_knockback");
        // Both fields hold the same key instance, so they always refer to the same tag.
        armoredElytraKey = armoredElytraTagKey;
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
        villagersBulkTradingDoubleClickNanos = (long) doubleClickTicks * 50_000_000L;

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
        bundleScrollCooldownNanos = cooldownTicks <= 0 ? 0L : (long) cooldownTicks * 50_000_000L;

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
        pistonProtectFarmlandWaterRadius = clampInt(getConfig().getInt("settings.piston-protect-farmland-water-radius", 4), 1, 16);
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
            if (plain != null && plain.startsWith("Cost: ")) {
                newLore.remove(i);
            }
        }

        // The cost line is always appended as the last lore entry.
        newLore.add(Component.text("Cost: " + cost + " levels", NamedTextColor.DARK_GRAY));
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
}
