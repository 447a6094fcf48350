package main;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class GGQOL extends JavaPlugin implements Listener {

  // Cached material values to avoid defensive allocations.
  private static final Material[] MATERIALS = Material.values();
  private static final int MATERIAL_COUNT = MATERIALS.length;

  // -------------------------
  // Cached config toggles
  // -------------------------
  private boolean bulkCrafting;
  private boolean bulkCraftingUseShulkers;
  private boolean bulkCraftingUseBundles;
  private int bulkCraftingBundleMaxDepth;

  // Number of crafts and the amount taken from each combined (matrix, then storage) slot.
  private record FlatCraftPlan(int crafts, int[] slotConsumption) {
  }

  private FlatCraftPlan planFlatCrafts(ItemStack[] matrix, ItemStack[] storage,
      List<RecipeChoice> needs, int maxCrafts) {
    int matrixLength = matrix == null ? 0 : matrix.length;
    int storageLength = storage == null ? 0 : storage.length;
    int slotCount = matrixLength + storageLength;
    // Each combined slot is one bit of a long, so more than 64 matrix plus storage slots cannot be
    // planned here; null tells the caller to fall back to the step-by-step consumer.
    if (slotCount > 64 || needs == null || needs.isEmpty() || maxCrafts <= 0) {
      return null;
    }

    long[] masks = new long[needs.size()];
    for (int needIndex = 0; needIndex < needs.size(); needIndex++) {
      RecipeChoice choice = needs.get(needIndex);
      long mask = 0L;
      for (int slot = 0; slot < slotCount; slot++) {
        ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
        if (matchesChoice(choice, item)) {
          mask |= 1L << slot;
        }
      }
      // A single ingredient with no matching slot makes any craft impossible, so an all-zero plan
      // is returned at once instead of null.
      if (mask == 0L) {
        return new FlatCraftPlan(0, new int[slotCount]);
      }
      masks[needIndex] = mask;
    }

    // Needs with the same set of eligible slots are merged into one group whose per-craft demand
    // counts them all; for example, four planks needs with the same mask give one group with
    // demand 4.
    long[] groupMasks = new long[masks.length];
    int[] groupDemandPerCraft = new int[masks.length];
    int groupCount = 0;
    for (long mask : masks) {
      int group = -1;
      for (int i = 0; i < groupCount; i++) {
        if (groupMasks[i] == mask) {
          group = i;
          break;
        }
      }
      if (group < 0) {
        group = groupCount++;
        groupMasks[group] = mask;
      }
      groupDemandPerCraft[group]++;
    }

    // Disjoint groups cannot compete for a slot, so each group can be sized on its own; once any
    // two masks share a slot the subset check and max-flow are needed.
    boolean overlappingGroups = false;
    for (int left = 0; left < groupCount && !overlappingGroups; left++) {
      for (int right = left + 1; right < groupCount; right++) {
        if ((groupMasks[left] & groupMasks[right]) != 0L) {
          overlappingGroups = true;
          break;
        }
      }
    }

    if (!overlappingGroups) {
      int crafts = maxCrafts;
      for (int group = 0; group < groupCount; group++) {
        long available = 0L;
        for (long eligibleSlots = groupMasks[group]; eligibleSlots != 0L; eligibleSlots &= eligibleSlots - 1L) {
          int slot = Long.numberOfTrailingZeros(eligibleSlots);
          ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
          available += item.getAmount();
        }
        // The sum is kept in a long so many large stacks cannot overflow, and it is clamped before
        // narrowing; for example, 130 available with demand 4 allows 32 crafts.
        crafts = Math.min(crafts, (int) Math.min(Integer.MAX_VALUE,
            available / groupDemandPerCraft[group]));
        if (crafts <= 0) {
          return new FlatCraftPlan(0, new int[slotCount]);
        }
      }

      int[] consumption = new int[slotCount];
      for (int group = 0; group < groupCount; group++) {
        // Slots are drained lowest index first, so matrix slots are used before storage slots;
        // required never exceeds the group's available total, so the loop ends before the mask
        // runs out.
        int required = crafts * groupDemandPerCraft[group];
        long eligibleSlots = groupMasks[group];
        while (required > 0) {
          int slot = Long.numberOfTrailingZeros(eligibleSlots);
          ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
          int take = Math.min(required, item.getAmount());
          // Plain assignment is enough because in the disjoint case each slot belongs to one group
          // only.
          consumption[slot] = take;
          required -= take;
          eligibleSlots &= eligibleSlots - 1L;
        }
      }
      return new FlatCraftPlan(crafts, consumption);
    }

    // Overlapping groups: every union of groups must be able to cover its combined demand.
    int crafts = maxCrafts;
    // Every nonempty union of groups is checked (Hall's condition), so work is 2^groupCount; needs
    // come from a grid of at most 9 slots, so groupCount is at most 9 and at most 511 subsets are
    // scanned.
    int subsetCount = 1 << groupCount;
    for (int subset = 1; subset < subsetCount; subset++) {
      long eligibleSlots = 0L;
      int demandPerCraft = 0;
      for (int group = 0; group < groupCount; group++) {
        if ((subset & (1 << group)) != 0) {
          eligibleSlots |= groupMasks[group];
          demandPerCraft += groupDemandPerCraft[group];
        }
      }

      long available = 0L;
      for (; eligibleSlots != 0L; eligibleSlots &= eligibleSlots - 1L) {
        int slot = Long.numberOfTrailingZeros(eligibleSlots);
        ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
        available += item.getAmount();
      }
      crafts = Math.min(crafts, (int) Math.min(Integer.MAX_VALUE,
          available / demandPerCraft));
      if (crafts <= 0) {
        return new FlatCraftPlan(0, new int[slotCount]);
      }
    }

    int[] groupDemands = new int[groupCount];
    for (int group = 0; group < groupCount; group++) {
      groupDemands[group] = crafts * groupDemandPerCraft[group];
    }
    int[] consumption = allocateFlatCraftSlots(matrix, storage, groupMasks, groupDemands,
        groupCount, crafts * needs.size());
    // Null here means no assignment was found even though the subset check passed; the caller then
    // falls back to the step-by-step consumer.
    return consumption == null ? null : new FlatCraftPlan(crafts, consumption);
  }

  // Assigns slot amounts to ingredient groups via max-flow (source -> slots -> groups -> sink).
  private int[] allocateFlatCraftSlots(ItemStack[] matrix, ItemStack[] storage,
      long[] groupMasks, int[] groupDemands, int groupCount, int totalDemand) {
    int matrixLength = matrix == null ? 0 : matrix.length;
    int storageLength = storage == null ? 0 : storage.length;
    int slotCount = matrixLength + storageLength;
    int source = 0;
    int firstSlot = 1;
    int firstGroup = firstSlot + slotCount;
    int sink = firstGroup + groupCount;
    int nodeCount = sink + 1;
    int[][] residual = new int[nodeCount][nodeCount];

    for (int slot = 0; slot < slotCount; slot++) {
      ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
      // Source-to-slot capacity is capped at the total demand so that no edge carries more than
      // the flow can ever use.
      int capacity = Math.min(item.getAmount(), totalDemand);
      int slotNode = firstSlot + slot;
      residual[source][slotNode] = capacity;
      long slotBit = 1L << slot;
      for (int group = 0; group < groupCount; group++) {
        if ((groupMasks[group] & slotBit) != 0L) {
          // A slot-to-group edge has the same capacity as the slot, so how much of that slot is
          // split across the groups is decided by the flow, not set ahead.
          residual[slotNode][firstGroup + group] = capacity;
        }
      }
    }
    for (int group = 0; group < groupCount; group++) {
      residual[firstGroup + group][sink] = groupDemands[group];
    }

    int[] parent = new int[nodeCount];
    int[] queue = new int[nodeCount];
    int flow = 0;
    while (flow < totalDemand) {
      Arrays.fill(parent, -1);
      int head = 0;
      int tail = 0;
      queue[tail++] = source;
      parent[source] = source;
      // This is a breadth-first search for an augmenting path (Edmonds-Karp); it stops once the
      // sink is reached, and the inner break only cuts the scan from the current node.
      while (head < tail && parent[sink] < 0) {
        int from = queue[head++];
        for (int to = 0; to < nodeCount; to++) {
          if (parent[to] < 0 && residual[from][to] > 0) {
            parent[to] = from;
            queue[tail++] = to;
            if (to == sink) {
              break;
            }
          }
        }
      }
      if (parent[sink] < 0) {
        break;
      }

      int pushed = totalDemand - flow;
      for (int node = sink; node != source; node = parent[node]) {
        pushed = Math.min(pushed, residual[parent[node]][node]);
      }
      for (int node = sink; node != source; node = parent[node]) {
        int from = parent[node];
        residual[from][node] -= pushed;
        // The reverse edge lets a later path take back units that were given to another group,
        // which is what allows overlapping groups to be reassigned.
        residual[node][from] += pushed;
      }
      flow += pushed;
    }
    if (flow != totalDemand) {
      return null;
    }

    int[] consumption = new int[slotCount];
    for (int slot = 0; slot < slotCount; slot++) {
      int slotNode = firstSlot + slot;
      ItemStack item = slot < matrixLength ? matrix[slot] : storage[slot - matrixLength];
      int capacity = Math.min(item.getAmount(), totalDemand);
      // Whatever left the source edge is what this slot supplies, because each slot node has the
      // source as its only inflow.
      consumption[slot] = capacity - residual[source][slotNode];
    }
    return consumption;
  }

  private boolean applyFlatCraftPlan(ItemStack[] matrix, ItemStack[] storage, FlatCraftPlan plan,
      Int2IntOpenHashMap remainingItems) {
    if (plan == null || plan.crafts() <= 0) {
      return false;
    }

    int matrixLength = matrix == null ? 0 : matrix.length;
    int[] consumption = plan.slotConsumption();
    for (int combinedSlot = 0; combinedSlot < consumption.length; combinedSlot++) {
      int take = consumption[combinedSlot];
      if (take <= 0) {
        continue;
      }
      ItemStack[] owner = combinedSlot < matrixLength ? matrix : storage;
      int slot = combinedSlot < matrixLength ? combinedSlot : combinedSlot - matrixLength;
      ItemStack item = owner[slot];
      // The plan was made against a snapshot, so a slot that has since shrunk makes the whole
      // apply fail instead of taking a partial amount.
      if (isEmpty(item) || item.getAmount() < take) {
        return false;
      }
      // Remainders are counted per consumed unit and keyed by material ordinal; the caller hands
      // them back only after a successful commit.
      addCraftingRemainingItem(item.getType(), take, remainingItems);
      int left = item.getAmount() - take;
      if (left <= 0) {
        owner[slot] = null;
      } else {
        item.setAmount(left);
      }
    }
    return true;
  }

  private void tryBulkCraftNow(Player player, Recipe recipe, InventoryType viewType) {
    if (!bulkCrafting) {
      return;
    }
    if (player == null) {
      return;
    }
    if (recipe == null) {
      return;
    }
    CraftingInventory crafting;
    try {
      InventoryView openView = player.getOpenInventory();
      // The view must still be the same kind of crafting screen that triggered the craft;
      // inventory API errors are treated as the view not being available.
      if (openView == null || openView.getType() != viewType) {
        return;
      }
      if (!(openView.getTopInventory() instanceof CraftingInventory found)) {
        return;
      }
      crafting = found;
    } catch (RuntimeException e) {
      return;
    }
    List<RecipeChoice> needs = buildNeeds(recipe, viewType);
    if (needs == null || needs.isEmpty()) {
      return;
    }
    // The ingredient order affects the step-by-step consumer, which takes choices greedily.
    needs = orderRecipeChoices(needs);

    ItemStack resultProto;
    try {
      resultProto = recipe.getResult();
    } catch (RuntimeException e) {
      return;
    }
    if (isEmpty(resultProto)) {
      return;
    }

    final int maxCrafts = 4096;
    final boolean useShulkers = bulkCraftingUseShulkers;
    final boolean useBundles = bulkCraftingUseBundles;
    final int bundleDepth = bulkCraftingBundleMaxDepth;

    PlayerInventory inv = player.getInventory();

    // Snapshots are taken before any change so the commit can roll back to exactly this state.
    ItemStack[] originalMatrix = cloneItems(crafting.getMatrix());
    if (!matrixLooksCompatibleWithRecipe(originalMatrix, recipe, viewType)) {
      // Matrix no longer matches the recipe.
      return;
    }

    ItemStack[] liveStorage = inv.getStorageContents();
    boolean hasDeepContainers = hasAccessibleContainers(liveStorage, useShulkers, useBundles);
    ItemStack[] originalStorage = hasDeepContainers
        ? deepCloneStorageContents(liveStorage, useShulkers, useBundles, bundleDepth)
        : cloneItems(liveStorage);
    ItemStack currentResult = crafting.getResult();
    ItemStack originalResult = isEmpty(currentResult) ? null : currentResult.clone();

    Int2IntOpenHashMap remainingItems = new Int2IntOpenHashMap();

    int crafts;
    ItemStack[] matrix;
    ItemStack[] storage;

    // The flat planner cannot see inside shulkers or bundles, so containers in storage always use
    // the probe-then-commit path.
    FlatCraftPlan flatPlan = hasDeepContainers ? null
        : planFlatCrafts(originalMatrix, originalStorage, needs, maxCrafts);
    if (flatPlan != null) {
      crafts = flatPlan.crafts();
      if (crafts <= 0) {
        return;
      }
      matrix = cloneItems(originalMatrix);
      storage = cloneItems(originalStorage);
      if (!applyFlatCraftPlan(matrix, storage, flatPlan, remainingItems)) {
        return;
      }
    } else {
      // The dry run works on throwaway copies to find the craft count, then the real run repeats
      // it on fresh copies, capped at that count, while recording remainders.
      ItemStack[] probeMatrix = cloneItems(originalMatrix);
      ItemStack[] probeStorage = deepCloneStorageContents(originalStorage,
          useShulkers, useBundles, bundleDepth);
      crafts = consumeBulkCrafts(probeMatrix, probeStorage, needs,
          useShulkers, useBundles, bundleDepth, maxCrafts, null);
      if (crafts <= 0) {
        return;
      }
      matrix = cloneItems(originalMatrix);
      storage = deepCloneStorageContents(originalStorage,
          useShulkers, useBundles, bundleDepth);
      int committedCrafts = consumeBulkCrafts(matrix, storage, needs,
          useShulkers, useBundles, bundleDepth, crafts, remainingItems);
      // A mismatch between the dry run and the real run aborts before anything is written to the
      // live inventories.
      if (committedCrafts != crafts) {
        return;
      }
    }

    try {
      // Matrix, storage and result are written as one unit; if any write throws, all three are put
      // back, and rollback errors are attached to the first exception.
      crafting.setMatrix(matrix);
      inv.setStorageContents(storage);
      crafting.setResult(null);
    } catch (RuntimeException ex) {
      RuntimeException rollbackFailure = null;
      try {
        crafting.setMatrix(originalMatrix);
      } catch (RuntimeException rollbackEx) {
        rollbackFailure = rollbackEx;
      }
      try {
        inv.setStorageContents(originalStorage);
      } catch (RuntimeException rollbackEx) {
        if (rollbackFailure == null) {
          rollbackFailure = rollbackEx;
        } else {
          rollbackFailure.addSuppressed(rollbackEx);
        }
      }
      try {
        crafting.setResult(originalResult);
      } catch (RuntimeException rollbackEx) {
        if (rollbackFailure == null) {
          rollbackFailure = rollbackEx;
        } else {
          rollbackFailure.addSuppressed(rollbackEx);
        }
      }
      if (rollbackFailure != null) {
        ex.addSuppressed(rollbackFailure);
      }
      getLogger().log(Level.WARNING,
          "Bulk-craft inventory commit failed and was rolled back.", ex);
      return;
    }

    int perCraft = Math.max(1, resultProto.getAmount());
    // Results are handed out only after the commit succeeds; for example, 64 crafts of a recipe
    // yielding 4 give 256 items.
    int totalResult = crafts * perCraft;
    giveOrDropStackedAtFeet(player, resultProto.clone(), totalResult);

    // Hand back the crafting remainders of the consumed ingredients.
    for (Int2IntMap.Entry ent : remainingItems.int2IntEntrySet()) {
      int ordinal = ent.getIntKey();
      // An ordinal outside the cached material table is skipped instead of throwing.
      if (ordinal < 0 || ordinal >= MATERIAL_COUNT) {
        continue;
      }
      Material m = MATERIALS[ordinal];
      int amt = ent.getIntValue();
      if (amt <= 0) {
        continue;
      }
      giveOrDropStackedAtFeet(player, new ItemStack(m, 1), amt);
    }

    try {
      player.updateInventory();
    } catch (RuntimeException ignored) {
    }
  }

  // Drop on top of the block under the player's feet; if that block is air, use the feet block.
  private Location getFeetDropLocation(Player p) {
    if (p == null)
      return null;
    Location l = p.getLocation();
    if (l == null)
      return null;

    Block feet = l.getBlock();
    Block base = feet == null ? null : feet.getRelative(BlockFace.DOWN);
    // A floor of air falls back to the feet block so the item is not dropped into the gap below.
    if (base == null || base.getType().isAir())
      base = feet;
    if (base == null)
      return l;

    // center X/Z, just above the base block
    return base.getLocation().add(0.5, 1.1, 0.5);
  }

  private void dropItemNeatly(World w, Location loc, ItemStack st) {
    if (w == null || loc == null)
      return;
    if (isEmpty(st))
      return;
    try {
      Item ent = w.dropItem(loc, st);
      // Zeroing the velocity stops the item from scattering; if that fails, a natural drop is
      // attempted, and only if both fail is the stack logged and lost.
      ent.setVelocity(new Vector(0.0, 0.0, 0.0));
    } catch (RuntimeException firstFailure) {
      try {
        w.dropItemNaturally(loc, st);
      } catch (RuntimeException secondFailure) {
        firstFailure.addSuppressed(secondFailure);
        getLogger().log(Level.WARNING,
            "Could not drop an overflow item stack.", firstFailure);
      }
    }
  }

  // Never throw items on the ground unless the player inventory is full.
  private void giveOrDropStackedAtFeet(Player player, ItemStack proto, int totalAmount) {
    if (player == null)
      return;
    if (isEmpty(proto))
      return;
    if (totalAmount <= 0)
      return;

    Location dropLoc = getFeetDropLocation(player);
    if (dropLoc == null)
      dropLoc = player.getLocation();

    ItemStack one = proto.clone();
    one.setAmount(1);
    // Items are handed out in chunks of at most the max stack size, because addItem is given one
    // stack at a time.
    int max = one.getMaxStackSize();

    int remaining = totalAmount;
    World world = player.getWorld();
    boolean inventoryFull = false;

    while (remaining > 0) {
      int take = Math.min(max, remaining);
      ItemStack stack = one.clone();
      stack.setAmount(take);

      if (inventoryFull) {
        dropItemNeatly(world, dropLoc, stack);
        remaining -= take;
        continue;
      }

      java.util.Map<Integer, ItemStack> left;
      try {
        left = player.getInventory().addItem(stack);
      } catch (RuntimeException ex) {
        // An addItem failure is treated as if nothing fit, so the chunk is dropped instead of
        // lost.
        left = java.util.Map.of(0, stack);
        getLogger().log(Level.WARNING,
            "Could not add a bulk-craft result to the player inventory; dropping it instead.",
            ex);
      }
      if (left != null && !left.isEmpty()) {
        // Once anything is left over, every later chunk is dropped without trying the inventory
        // again.
        inventoryFull = true;
        for (ItemStack lf : left.values()) {
          if (isEmpty(lf))
            continue;
          dropItemNeatly(world, dropLoc, lf);
        }
      }

      remaining -= take;
    }
  }

  private boolean matrixHasAnyFullStack(ItemStack[] matrix) {
    if (matrix == null)
      return false;
    for (ItemStack it : matrix) {
      if (isEmpty(it))
        continue;
      // Returns true when any occupied slot is at or above its max stack size.
      if (it.getAmount() >= it.getMaxStackSize())
        return true;
    }
    return false;
  }

  private boolean matrixLooksCompatibleWithRecipe(ItemStack[] matrix, Recipe recipe, InventoryType viewType) {
    if (matrix == null)
      return false;
    List<RecipeChoice> needs = buildNeeds(recipe, viewType);
    if (needs == null || needs.isEmpty())
      return false;

    // Every occupied matrix slot must match at least one ingredient choice; a choice that throws
    // in test counts as no match.
    for (ItemStack it : matrix) {
      if (isEmpty(it))
        continue;
      boolean ok = false;
      for (RecipeChoice c : needs) {
        try {
          if (c != null && c.test(it)) {
            ok = true;
            break;
          }
        } catch (RuntimeException ignored) {
        }
      }
      if (!ok)
        return false;
    }
    return true;
  }

  private List<RecipeChoice> buildNeeds(Recipe recipe, InventoryType viewType) {
    if (recipe == null)
      return null;

    // Any view other than a workbench is treated as the 2x2 grid.
    final int gridSize = viewType == InventoryType.WORKBENCH ? 3 : 2;
    final int maxSlots = gridSize * gridSize;

    if (recipe instanceof ShapelessRecipe sl) {
      List<RecipeChoice> list;
      try {
        list = sl.getChoiceList();
      } catch (RuntimeException ex) {
        return null;
      }
      if (list == null)
        return null;
      // A shapeless recipe with more ingredients than the grid has slots cannot be crafted here,
      // so null is returned.
      if (list.size() > maxSlots)
        return null;
      List<RecipeChoice> out = new ArrayList<>(list.size());
      for (RecipeChoice c : list) {
        if (c != null)
          out.add(c);
      }
      return out;
    }

    if (recipe instanceof ShapedRecipe sr) {
      String[] shape;
      java.util.Map<Character, RecipeChoice> map;
      try {
        shape = sr.getShape();
        map = sr.getChoiceMap();
      } catch (RuntimeException ex) {
        return null;
      }
      if (shape == null || map == null)
        return null;

      // Only the bounding box of non-space cells is checked against the grid, so a shape padded
      // with spaces still fits.
      int minRow = 999, maxRow = -1, minCol = 999, maxCol = -1;
      for (int r = 0; r < shape.length; r++) {
        String row = shape[r];
        if (row == null)
          continue;
        for (int c = 0; c < row.length(); c++) {
          char ch = row.charAt(c);
          if (ch == ' ')
            continue;
          minRow = Math.min(minRow, r);
          maxRow = Math.max(maxRow, r);
          minCol = Math.min(minCol, c);
          maxCol = Math.max(maxCol, c);
        }
      }
      if (maxRow >= 0) {
        int h = maxRow - minRow + 1;
        int w = maxCol - minCol + 1;
        if (h > gridSize || w > gridSize)
          return null;
      }

      List<RecipeChoice> out = new ArrayList<>(9);
      for (String row : shape) {
        if (row == null)
          continue;
        for (int c = 0; c < row.length(); c++) {
          char ch = row.charAt(c);
          if (ch == ' ')
            continue;
          RecipeChoice choice = map.get(ch);
          // A symbol with no choice in the map makes the recipe unusable, so the whole list is
          // rejected.
          if (choice == null)
            return null;
          out.add(choice);
        }
      }

      if (out.size() > maxSlots)
        return null;
      return out;
    }

    return null;
  }
}
