package main;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.SeaPickle;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.view.builder.MerchantInventoryViewBuilder;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    // ---------------------------------------------------------------------
    // 4) VILLAGER BULK TRADE (Double-Click)
    // ---------------------------------------------------------------------

    private final ConcurrentHashMap<UUID, VillagerTradeClickState> villagerTradeClicks = new ConcurrentHashMap<>();

    private boolean villagersBulkTrading;
    private boolean villagersBulkTradingUseShulkers;
    private boolean villagersBulkTradingUseBundles;
    private int villagersBulkTradingBundleMaxDepth;
    private boolean villagersBulkTradingDropOver64;
    private long villagersBulkTradingDoubleClickNanos;

    private record VillagerTradeClickState(long merchantKey, int index, long timeNanos) {
    }

    private final ConcurrentHashMap<UUID, BundlePlayerState> bundlePlayerStates = new ConcurrentHashMap<>();

    private record ExactTradePlan(
            int trades,
            ItemStack[] storage,
            ItemStack[] merchantInputs
    ) {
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
            if (c > 4) c = 4;
            return c;
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    private void setSeaPickleCount(Block b, int count) {
        if (b == null) return;
        if (b.getType() != Material.SEA_PICKLE) return;
        if (count < 1) count = 1;
        if (count > 4) count = 4;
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

        long usesLeft = (long) maxUses - (long) uses;
        if (usesLeft <= 0) return;

        // Capping at 4096 keeps maxTrades * perTrade within int range for normal stack amounts.
        // For example, 4096 * 64 = 262144.
        int maxTrades = (int) Math.min(usesLeft, 4096L);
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
        long totalOutL = trades * (long) perOut;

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
            ItemStack giveProto = resultProto.clone();
            giveOrDropStacked(p, giveProto, give);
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

        long gainL = trades * (long) perTradeXp;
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

        long newXpL = (long) oldXp + (long) xpGain;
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


}
