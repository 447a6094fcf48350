package main;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.destroystokyo.paper.event.player.PlayerRecipeBookClickEvent;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private boolean villagersInstantCure;
    private boolean villagersInstantWorkbenchUpdate;
    private int villagersInstantWorkbenchRange;
    private boolean villagersResetTradeCooldown;
    private boolean bulkCrafting;

    private NamespacedKey zvCurePlayerKey;
    private NamespacedKey villagerTradeRepairKey;

    private final ConcurrentHashMap<UUID, BundlePlayerState> bundlePlayerStates = new ConcurrentHashMap<>();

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
                recipe.setVillagerExperience(1);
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

            if (major < 20) {
                rep.setReputation(ReputationType.MAJOR_POSITIVE, 20);
            }

            if (minor < 25) {
                rep.setReputation(ReputationType.MINOR_POSITIVE, 25);
            }

            v.setReputation(pid, rep);
        } catch (RuntimeException ignored2) {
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
        long x = (long) (b.getX() & 0x3FFFFFF);
        long y = (long) (b.getY() & 0xFFF);
        long z = (long) (b.getZ() & 0x3FFFFFF);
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
}
