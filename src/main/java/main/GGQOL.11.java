package main;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

  // Feature states
  private boolean seaPicklesFastPlace;
  private boolean seaPicklesFastPlaceUseShulkers;
  private boolean seaPicklesFastPlaceUseBundles;
  private int seaPicklesFastPlaceBundleMaxDepth;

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
        left = player.getInventory().addItem(new ItemStack[] { stack });
      } catch (RuntimeException ex) {
        // If addItem throws, the whole stack is treated as leftover so the items are dropped
        // instead of lost.
        left = Map.of(0, stack);
        getLogger().log(Level.WARNING, "Could not add an item to the player inventory; dropping it instead.", ex);
      }

      if (left != null && !left.isEmpty()) {
        inventoryFull = true;
        dropLocation = player.getLocation();
        for (ItemStack lf : left.values()) {
          if (isEmpty(lf)) {
            continue;
          }
          dropItemNeatly(world, dropLocation, lf);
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

    org.bukkit.inventory.EquipmentSlot hand = e.getHand();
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
    if (hand == org.bukkit.inventory.EquipmentSlot.OFF_HAND) {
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

      BlockData cbd;
      try {
        cbd = clicked.getBlockData();
      } catch (RuntimeException e1) {
        cbd = null;
      }

      // Clicking the top half of tall seagrass points the target at the lower half, where the
      // pickle goes.
      if (cbd instanceof Bisected bi) {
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
      if (getSeaPickleCount(target) >= 4) {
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
        task1 -> seaPickleFastPlaceStep1(p, wid, tx, ty, tz),
        1L);
  }

  /**
   * Runs on the target's region. It continues only if the vanilla click really left a pickle block
   * that holds fewer than 4.
   */
  private void seaPickleFastPlaceStep1(Player player, UUID worldId, int x, int y, int z) {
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
    if (basePickles >= 4) {
      return;
    }

    int bp = basePickles;

    // Counting and removing inventory items runs on the player's own scheduler. The block step is
    // scheduled back onto the region afterwards.
    player.getScheduler().run(
        this,
        task1 -> seaPickleFastPlacePlayerStep(player, worldId, x, y, z, bp),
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
    int useful = 4 - basePickles;
    int available = creative
        ? useful
        : countMaterialInInventoryAndShulkersUpTo(
            p.getInventory(), Material.SEA_PICKLE, useful, useShulkers, useBundles, bundleDepth);
    int desired = Math.min(4, basePickles + available);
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
        task1 -> seaPickleFastPlaceFinalStep(p, worldId, x, y, z, desired, removedAmount));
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

      // Matching stacks are never also checked as containers, since a pickle stack is neither one.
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
    int left = amount;

    left = removeFromAnyInventory(shInv, type, left);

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

    int left = amount;

    left = removeFromPlayerSlots(inv, type, left);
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
        ItemStack ns = it.clone();
        ns.setAmount(newAmt);
        inv.setItem(i, ns);
      }
    }

    return left;
  }

  private int removeFromAnyInventory(org.bukkit.inventory.Inventory inv, Material type, int amount) {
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
        ItemStack ns = it.clone();
        ns.setAmount(newAmt);
        inv.setItem(i, ns);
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

}
