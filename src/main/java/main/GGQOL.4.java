package main;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class GGQOL extends JavaPlugin implements Listener {

    private static final Material[] MATERIALS = Material.values();
    private static final int MATERIAL_COUNT = MATERIALS.length;
    private static final BlockFace[] BONEMEAL_NEIGHBORS = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.DOWN};
    private static final boolean[] BONEMEAL_BLOCKED_MATERIALS = new boolean[MATERIAL_COUNT];
    private final Set<Long> bonemealPending = ConcurrentHashMap.newKeySet();
    private volatile boolean acceptingWork;
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, ReplantBatch>> replantBatches = new ConcurrentHashMap<>();
    private boolean autoPlant;
    private int replantTries;
    private boolean bonemealMaxGrow;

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
        int work = Math.min(pendingThisPass, 128);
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
                boolean changed = applyBonemealMax(b);
                if (changed) {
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
        BlockFace out = d.getFacing();
        Block target = src.getRelative(out);
        if (target == null) return;
        if (shouldSkipBonemealOverride(target)) return;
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
                int scx = sx >> 4;
                int scz = sz >> 4;
                if (!w.isChunkLoaded(scx, scz)) return;
                Block dispBlock = w.getBlockAt(sx, sy, sz);
                if (dispBlock.getType() != Material.DISPENSER) return;
                var blockState = dispBlock.getState();
                if (!(blockState instanceof Dispenser disp)) return;
                var inv = disp.getSnapshotInventory();
                // Edits go to the snapshot inventory, and update(true, false) writes it back;
                // without the update the removal would be lost.
                boolean consumed = consumeOneFromDispenser(inv, Material.BONE_MEAL);
                if (!consumed) return;
                disp.update(true, false);
                int tcx = tx >> 4;
                int tcz = tz >> 4;
                if (!w.isChunkLoaded(tcx, tcz)) return;
                Block base = w.getBlockAt(tx, ty, tz);
                List<Block> targets = resolveBonemealTargets(base);
                boolean anyChanged = false;
                for (Block b : targets) {
                    if (b == null) continue;
                    if (shouldSkipBonemealOverride(b)) continue;
                    boolean changed = applyBonemealMax(b);
                    if (changed) {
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
                    Location dropLoc = dispBlock.getLocation().add(0.5 + out.getModX() * 0.7, 0.5 + out.getModY() * 0.7, 0.5 + out.getModZ() * 0.7);
                    ItemStack drop = new ItemStack(Material.BONE_MEAL, 1);
                    try {
                        Item ent = w.dropItem(dropLoc, drop);
                        ent.setVelocity(new Vector(out.getModX() * 0.2, out.getModY() * 0.2, out.getModZ() * 0.2));
                    } catch (RuntimeException e1) {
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
                ItemStack ns = st.clone();
                ns.setAmount(amt - 1);
                inv.setItem(i, ns);
            }
            return true;
        }
        return false;
    }

    /**
     * Pending replant positions for one chunk in one world. The map holds packed state per
     * position, and the queue holds visit order and may contain stale positions. Structural
     * changes from startReplantTask happen under the batch lock.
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
}
