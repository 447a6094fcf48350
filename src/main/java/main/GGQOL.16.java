package main;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;

public class GGQOL extends JavaPlugin implements Listener {

    private static final int BUNDLE_SCROLL_QUEUE_CAPACITY = 64;

    private static final int BUNDLE_SCROLL_DRAIN_BATCH = 8;

    private volatile boolean acceptingWork;
    private boolean bundleScroll;
    private int bundleScrollMinStacks;
    private int bundleScrollWindowSize;
    private int bundleScrollStep;
    private long bundleScrollCooldownNanos;
    private boolean mudSpread;
    private int mudSpreadRange;
    private int mudSpreadStepIntervalTicks;

    private static final class BundleScrollState {

        int lastIndex = -1;   // 该 Player 状态下当前 bundle 栈视口的滚轮“上一次看到”的选中 Index
        long lastRotateNanos = 0L;
    }

    private static final class BundlePlayerState {

        final org.bukkit.entity.Player player;
        final long[] requests = new long[BUNDLE_SCROLL_QUEUE_CAPACITY];
        final Int2ObjectOpenHashMap<BundleScrollState> slots = new Int2ObjectOpenHashMap<>();
        int head;
        int size;
        boolean drainScheduled;
        boolean resetRequested;

        BundlePlayerState(org.bukkit.entity.Player player) {
            this.player = player;
        }
    }

    private static final class MudSpreadJob {

        final long key;
        final java.util.UUID worldId;
        final int originX;
        final int originY;
        final int originZ;
        final int range;
        final LongOpenHashSet visited;
        final LongArrayFIFOQueue queue;
        volatile ScheduledTask task;

        MudSpreadJob(long key, java.util.UUID worldId, int x, int y, int z, int range) {
            this.key = key;
            this.worldId = worldId;
            this.originX = x;
            this.originY = y;
            this.originZ = z;
            this.range = range;
            // Roughly the number of nodes within a Manhattan-distance ball (used only to avoid over-allocation).
            int expectedNodes = 1 + 2 * range * (range + 1);
            this.visited = new LongOpenHashSet(expectedNodes);
            this.queue = new LongArrayFIFOQueue(Math.max(4, 4 * range + 4));
        }
    }

    private final ConcurrentHashMap<Long, MudSpreadJob> mudSpreadJobs = new ConcurrentHashMap<>();
    private final Object mudSpreadAdmissionLock = new Object();

    /**
     * Per-player bundle scrolling runs on the player's scheduler.
     * The packet receive callback only copies small fields and queues them for that task.
     */
    private final ConcurrentHashMap<java.util.UUID, BundlePlayerState> bundlePlayerStates = new ConcurrentHashMap<>();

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

            if (packetPlayer instanceof org.bukkit.entity.Player p) {
                java.util.UUID playerId;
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

    private void queueBundleScrollWork(org.bukkit.entity.Player p, java.util.UUID playerId, int slotId, int selectedIndex) {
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
            if (state.size >= BUNDLE_SCROLL_QUEUE_CAPACITY) {
                state.resetRequested = true;
            } else {
                // The tail index is head + size modulo capacity, done by one subtraction because
                // both values are below 64. For example, head 60 and size 10 gives 70, which
                // becomes 6.
                int tail = state.head + state.size;
                if (tail >= BUNDLE_SCROLL_QUEUE_CAPACITY) {
                    tail -= BUNDLE_SCROLL_QUEUE_CAPACITY;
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

    private void submitBundleScrollDrain(java.util.UUID playerId, BundlePlayerState state) {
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

    private void drainBundleScrollWork(java.util.UUID playerId, BundlePlayerState state) {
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
        for (int processed = 0; processed < BUNDLE_SCROLL_DRAIN_BATCH; processed++) {
            long request;
            synchronized (state) {
                if (state.size == 0) {
                    break;
                }
                request = state.requests[state.head];
                // Advances the ring buffer head, wrapping to 0 at capacity. With capacity 64, head
                // 63 becomes 0, so the next read is slot 0.
                state.head++;
                if (state.head == BUNDLE_SCROLL_QUEUE_CAPACITY) {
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

    private void handleBundleScrollSelect(org.bukkit.entity.Player p, int slotId, int selectedIndex) {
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
        int window = bundleScrollWindowSize;
        int visibleCount = Math.min(window, stackCount); // effective
        int lastVisible = visibleCount - 1;
        if (lastVisible < 0) {
            return;
        }

        // Only operate inside the current visible window.
        if (selectedIndex < 0 || selectedIndex > lastVisible) {
            return;
        }

        java.util.UUID pid = p.getUniqueId();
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
        int pages = bundleScrollStep;
        // The shift is the visible count times bundleScrollStep. With 4 visible stacks and step 2,
        // the contents move 8 positions, and rotateBundleMeta reduces that modulo the stack count.
        int pageShift = Math.max(1, visibleCount) * pages;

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

    private BundleScrollState getBundleScrollState(org.bukkit.entity.Player player, java.util.UUID playerId, int rawSlot) {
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

        org.bukkit.entity.Player p = e.getPlayer();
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
        java.util.UUID wid = world.getUID();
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

    private void mudSpreadAfterVanilla(java.util.UUID worldId, int x, int y, int z) {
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

    private void startMudSpreadFromMudBlock(java.util.UUID worldId, int x, int y, int z) {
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
            if (activeInWorld >= 8 || mudSpreadJobs.putIfAbsent(jobKey, job) != null) {
                return;
            }
        }
        // Shutdown may begin after admission. The job is then stopped rather than scheduled.
        if (!acceptingWork) {
            stopMudSpreadJob(job);
            return;
        }

        org.bukkit.World w = Bukkit.getWorld(worldId);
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

            org.bukkit.World w = Bukkit.getWorld(job.worldId);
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

}
