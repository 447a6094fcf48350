package main;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {
    private static final int[][] FARMLAND_OFFSETS_BY_RADIUS = buildFarmlandOffsets();
private static final Material[] POWDER_TO_CONCRETE = new Material[MATERIAL_COUNT];

    private record MaterialTraits(
            boolean[] saplings,
            boolean[] leaves,
            boolean[] replaceableByTrees,
            boolean[] logs,
            boolean[] shulkerItems,
            boolean[] waterloggable
    ) {}
    private volatile boolean acceptingWork;
    private boolean mudSpread;
    private int mudSpreadRange;
    private int mudSpreadBlocksPerStep;
    private int mudSpreadStepIntervalTicks;

private static final class MudSpreadJob {
            final long key;

            final UUID worldId;

            final int originX, originY, originZ;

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
                // number of cells within the Manhattan radius
                int expectedNodes = 1 + 2 * range * (range + 1);
                this.visited = new LongOpenHashSet(expectedNodes);
                this.queue = new LongArrayFIFOQueue(Math.max(4, 4 * range + 4));
            }
        }

        private final ConcurrentHashMap<Long, MudSpreadJob> mudSpreadJobs = new ConcurrentHashMap<>();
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
            long delay = sanitizeTicks(mudSpreadStepIntervalTicks);
            scheduleMudSpreadRunner(job, delay);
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
 * Turns dirt at this position into mud and, if the origin is not yet at full range, queues the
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
            long xx = (long) (x & 0x3FFFFFF);
            long yy = (long) (y & 0xFFF);
            long zz = (long) (z & 0x3FFFFFF);
            long pos = (xx << 38) | (zz << 12) | yy;
            // XOR with the folded world id separates keys from different worlds, but two different
            // positions in two worlds can still map to the same key.
            long wh = worldId.getMostSignificantBits() ^ worldId.getLeastSignificantBits();
            return pos ^ wh;
        }
private boolean concretePowderInWater;
        private boolean concretePowderInWaterUseShulkers;
        private boolean concretePowderInWaterUseBundles;
        private int concretePowderInWaterBundleMaxDepth;

        private final Set<UUID> concretePowderPollActive = ConcurrentHashMap.newKeySet();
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
                }, () -> concretePowderPollActive.remove(id), 2L, 2L);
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
            return ticksElapsed < 60;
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
                ItemStack newStack = stack.withType(concrete);
                item.setItemStack(newStack);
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
                Material con = concreteFor(it.getType());
                if (con != null) {
                    try {
                        // The converted stack is rebuilt from the material and amount, so any
                        // other data on the powder stack is not kept.
                        inv.setItem(i, new ItemStack(con, it.getAmount()));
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
                Material con = concreteFor(it.getType());
                if (con != null) {
                    newItems.add(new ItemStack(con, it.getAmount()));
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
                    ItemStack sb = it.clone();
                    if (convertConcretePowderInShulkerItem(sb)) {
                        newItems.add(sb);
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
private boolean pistonProtectFarmland;
        private int pistonProtectFarmlandWaterRadius;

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
