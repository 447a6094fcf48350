package main;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BrewingStartEvent;
import org.bukkit.event.block.CampfireStartEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.inventory.FurnaceBurnEvent;
import org.bukkit.event.inventory.FurnaceStartSmeltEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.FurnaceInventory;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public class GGQOL extends JavaPlugin implements Listener {

    // ---------- fuel costs ----------
    private static final Material[] MATERIALS = Material.values();
    private static final int MATERIAL_COUNT = MATERIALS.length;
    private static final int[] DEFAULT_FUEL_TICKS = new int[MATERIAL_COUNT];

    // ---------- furnace cooking ----------
    private static final int NORMAL_COOK_TIME = 200;
    private static final int FAST_COOK_TIME = 100;
    private static final int INSTANT_BREWING_TIME = 1;
    private static final int INSTANT_CAMPFIRE_COOK_TIME = 1;

    private record CookingRecipeIndex(CookingRecipe<?>[][] furnace, CookingRecipe<?>[][] smoker,
                                      CookingRecipe<?>[][] blasting) {
    }

    // key: block position
    private final Set<Long> smeltLocks = ConcurrentHashMap.newKeySet();
    private final AtomicIntegerArray fuelTicksCache = new AtomicIntegerArray(MATERIAL_COUNT);
    private volatile CookingRecipeIndex cookingRecipeIndex = new CookingRecipeIndex(
            new CookingRecipe<?>[MATERIAL_COUNT][],
            new CookingRecipe<?>[MATERIAL_COUNT][],
            new CookingRecipe<?>[MATERIAL_COUNT][]
    );

    // ---------- feature toggles ----------
    private boolean instantBrewing;
    private boolean instantCampfire;
    private double fuelCostMultiplier;
    private boolean safeFuelMode;
    private boolean villagersInstantCure;
    private boolean villagersResetTradeCooldown;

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
            // the default table.
            fuelTicksCache.set(fuelItem.getType().ordinal(), burnTicks);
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
            perFuelTicks = getPerFuelTicks(fuelType, burnTimeFromEvent, eventFuelType);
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
            long baseTicks = (long) ticksLeftFirst + (long) (middle - 1) * cookTotal;
            long scaledTicks = scaleTicks(baseTicks);
            if (scaledTicks <= totalFuelTicks) {
                toCook = middle;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }

        if (toCook <= 0) return;

        long baseNeeded = (long) ticksLeftFirst + (long) (toCook - 1) * cookTotal;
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

    private int getPerFuelTicks(Material fuelType, int burnTimeFromEvent, Material eventFuelType) {
        if (fuelType == null) return 0;

        // The event's burn time is used only when it describes the same material now in the fuel
        // slot.
        if (burnTimeFromEvent > 0 && eventFuelType != null && eventFuelType == fuelType) {
            return burnTimeFromEvent;
        }

        int cached = fuelTicksCache.get(fuelType.ordinal());
        if (cached > 0) return cached;

        // In safe mode a fuel never seen in a burn event is treated as worthless instead of
        // guessed.
        if (safeFuelMode) return 0;

        return guessFuelTicks(fuelType);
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
        } catch (RuntimeException e1) {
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
        } catch (RuntimeException e1) {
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
            v.getScheduler().run(this, (t2) -> applyCureReputationNow(v, pid), null);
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

}
