package main;
import com.github.retrooper.packetevents.PacketEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.TrialSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.spawner.TrialSpawnerConfiguration;
import org.bukkit.util.Vector;

public class GGQOL extends JavaPlugin implements Listener {
    private static final Material[] SPAWN_EGG_MATERIALS = new Material[GGQOL.ENTITY_TYPES.length];

    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, PinnedDrop>> pistonDropPins = new ConcurrentHashMap<>();
    private final ThreadLocal<Boolean> respawningPinnedDrop = new ThreadLocal<>();
    private boolean silkTouchRecoverBlocks;
    private boolean silkTouchRecoverAllowCreative;
    private boolean silkTouchSpawnerDropSpawner;
    private boolean silkTouchSpawnerDropEgg;
    private int silkTouchSpawnerEggAmount;

    private EnumSet<Material> silkTouchRecoverBlacklist = EnumSet.noneOf(Material.class);
    private boolean bundleScroll;
    private BundleScrollPacketListener bundleScrollPacketListener;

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
        final ScheduledTask stuckTask;
        final ItemStack stack;
        final long total;
        final int pickupDelay;
        final UUID owner;
        final UUID thrower;
        // Snapshot and reset the pending combine under the lock, so a drop merging in concurrently
        // either lands before this flush or starts a fresh batch; it is never lost or counted
        // twice.
        synchronized (pd) {
            stuckTask = pd.flushTask;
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
        if (stuckTask != null) {
            try {
                stuckTask.cancel();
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
    private ConcurrentHashMap<Long, PinnedDrop> markMachineBrokenColumn(Block linePin,
                                                                       ConcurrentHashMap<Long, PinnedDrop> worldPins,
                                                                       int nowTick) {
        if (linePin == null) {
            return worldPins;
        }

        Material lineType = linePin.getType();
        if (!isPistonHarvestPlant(lineType)) {
            return worldPins;
        }

        // Any plant that is not sugar cane is treated as bamboo; isPistonHarvestPlant has already
        // limited the types.
        Material itemType = (lineType == Material.SUGAR_CANE)
                ? Material.SUGAR_CANE
                : Material.BAMBOO;
        Location pinLoc = getPinLocationForPistonPlant(linePin, itemType);
        if (pinLoc == null) {
            return worldPins;
        }

        int markedHeight = countPistonHarvestColumn(linePin, itemType);
        if (markedHeight <= 0) {
            return worldPins;
        }

        if (worldPins == null) {
            worldPins = pistonDropPins(linePin.getWorld());
            // Drop expired pins that have no pending flush when first touching this world's map.
            worldPins.entrySet().removeIf(e -> isPinnedDropExpired(e.getValue(), nowTick) && e.getValue().flushTask == null);
        }

        // The capture window grows with the column height and is capped at 60 ticks. A 5-block
        // column gets 13 ticks.
        int window = Math.min(60, 8 + (markedHeight * 1));
        int pinnedY = pinLoc.getBlockY();
        int markedTopY = linePin.getY() + markedHeight - 1;
        // The pin key uses the pin's Y rather than the broken block's Y, so later breaks of the
        // same column find the same entry.
        long key = posKey(linePin.getX(), pinnedY, linePin.getZ());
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
                pd.minBrokenY = Math.min(pd.minBrokenY, linePin.getY());
                pd.maxBrokenY = Math.max(pd.maxBrokenY, markedTopY);
            }
        } else {
            pd = new PinnedDrop(pinLoc, itemType, linePin.getWorld().getUID(), nowTick, window, pinnedY, markedTopY, linePin.getY(), markedTopY);
        }
        worldPins.put(key, pd);

        Block cur = linePin;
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
        org.bukkit.block.BlockFace dir = e.getDirection();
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
        // Retracted blocks move against the event's direction, so check the block
        // on the opposite side of each moved block.
        org.bukkit.block.BlockFace pistonFacing = e.getDirection();
        if (pistonFacing == null) {
            return;
        }

        org.bukkit.block.BlockFace movedBlockAnchorDir = pistonFacing.getOppositeFace();
        final int nowTick = Bukkit.getCurrentTick();
        ConcurrentHashMap<Long, PinnedDrop> worldPins = null;

        for (Block moved : e.getBlocks()) {
            if (moved == null) {
                continue;
            }
            worldPins = markMachineBrokenColumn(moved.getRelative(movedBlockAnchorDir), worldPins, nowTick);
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
        for (ItemStack lf : left.values()) {
            if (isEmpty(lf)) continue;
            dropItemNeatly(w, at, lf);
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
}
