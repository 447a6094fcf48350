package main;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    /*
     * Recursion depth counts nested bundles only; entering a shulker box does not use up depth.
     */
    private boolean takeOneFromBundleForChoice(ItemStack bundleItem, RecipeChoice need, Int2IntOpenHashMap remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (!isBundleItem(bundleItem)) return false;
        if (!useBundles || bundleDepth <= 0) return false;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return false;

        List<ItemStack> items;
        try {
            // The items are copied into a new list so that entries can be removed or replaced
            // before they are written back with setItems.
            items = new ArrayList<>(bm.getItems());
        } catch (RuntimeException e) {
            return false;
        }
        if (items == null || items.isEmpty()) return false;

        for (int i = 0; i < items.size(); i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            boolean match = false;
            try {
                match = need.test(inside);
            } catch (RuntimeException ignored) {
                match = false;
            }

            if (match) {
                int amt = inside.getAmount();
                // A stack of one is removed from the list rather than left as an item with amount
                // zero.
                if (amt <= 1) {
                    items.remove(i);
                } else {
                    // The clone is changed, not the stack read from the meta. The bundle only
                    // changes when setItems and setItemMeta succeed.
                    ItemStack reduced = inside.clone();
                    reduced.setAmount(amt - 1);
                    items.set(i, reduced);
                }

                try {
                    bm.setItems(items);
                    if (!bundleItem.setItemMeta(bm)) return false; // must write back to host
                } catch (RuntimeException e) {
                    return false;
                }

                // The crafting remainder is recorded only after the write-back succeeded, so a
                // failed commit never adds a remainder.
                addCraftingRemainingItem(inside.getType(), 1, remainingItems);
                return true;
            }

            // Nested bundle traversal when the choice doesn't match (depth limited)
            if (useBundles && bundleDepth > 1 && isBundleItem(inside)) {
                // The nested bundle is changed as a clone and placed back into the list only if
                // the take succeeded, so a failed search leaves this bundle's entry as it was.
                ItemStack updatedInside = inside.clone();
                // Remainders from the nested take go into a separate map. They are merged into the
                // caller's map only after this bundle has also been written back. A null map stays
                // null down the whole chain.
                Int2IntOpenHashMap nestedRemaining = (remainingItems == null) ? null : new Int2IntOpenHashMap();
                if (takeOneFromBundleForChoice(updatedInside, need, nestedRemaining, useShulkers, useBundles, bundleDepth - 1)) {
                    items.set(i, updatedInside);

                    try {
                        bm.setItems(items);
                        if (!bundleItem.setItemMeta(bm)) return false;
                    } catch (RuntimeException e) {
                        return false;
                    }

                    mergeRemainingItems(remainingItems, nestedRemaining);
                    return true;
                }
            }

            // Shulker traversal inside bundles (shulkers do NOT subtract nesting depth)
            if (useShulkers && isShulkerBoxItem(inside)) {
                // The same clone, commit and merge order is used for a shulker found inside a
                // bundle. Depth is passed through unchanged.
                ItemStack updatedInside = inside.clone();
                Int2IntOpenHashMap nestedRemaining = (remainingItems == null) ? null : new Int2IntOpenHashMap();
                if (takeOneFromShulkerForChoice(updatedInside, need, nestedRemaining, useShulkers, useBundles, bundleDepth)) {
                    items.set(i, updatedInside);

                    try {
                        bm.setItems(items);
                        if (!bundleItem.setItemMeta(bm)) return false;
                    } catch (RuntimeException e) {
                        return false;
                    }

                    mergeRemainingItems(remainingItems, nestedRemaining);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean takeOneFromShulkerForChoice(ItemStack boxItem, RecipeChoice need, Int2IntOpenHashMap remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        // The shulker flag is checked here as well as by callers, so a direct call with
        // useShulkers false never touches the box.
        if (!useShulkers) return false;
        if (!isShulkerBoxItem(boxItem)) return false;

        if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) return false;
        if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) return false;

        // The inventory belongs to a block state read from the item meta. Changes reach the item
        // only through setBlockState followed by setItemMeta.
        Inventory inv = shulker.getInventory();
        int size = inv.getSize();

        for (int slot = 0; slot < size; slot++) {
            ItemStack it = inv.getItem(slot);
            if (isEmpty(it)) continue;

            boolean match = false;
            try {
                match = need.test(it);
            } catch (RuntimeException ignored) {
                match = false;
            }

            if (match) {
                try {
                    int amt = it.getAmount();
                    if (amt <= 1) {
                        // Setting the slot to null clears it when the last item is taken.
                        inv.setItem(slot, null);
                    } else {
                        ItemStack reduced = it.clone();
                        reduced.setAmount(amt - 1);
                        inv.setItem(slot, reduced);
                    }

                    bsm.setBlockState(shulker);
                    if (!boxItem.setItemMeta(bsm)) return false;
                } catch (RuntimeException e) {
                    return false;
                }

                addCraftingRemainingItem(it.getType(), 1, remainingItems);
                return true;
            }

            // Nested bundle traversal from inside shulker (DO NOT subtract depth)
            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                ItemStack updatedInside = it.clone();
                Int2IntOpenHashMap nestedRemaining = (remainingItems == null) ? null : new Int2IntOpenHashMap();

                if (takeOneFromBundleForChoice(updatedInside, need, nestedRemaining, useShulkers, useBundles, bundleDepth)) {
                    try {
                        // The updated bundle clone goes into the slot only after its own
                        // write-back succeeded. Then the box's state and meta are committed.
                        inv.setItem(slot, updatedInside);
                        bsm.setBlockState(shulker);
                        if (!boxItem.setItemMeta(bsm)) return false;
                    } catch (RuntimeException e) {
                        return false;
                    }

                    mergeRemainingItems(remainingItems, nestedRemaining);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Searches top-level slots in index order and takes one item from the first slot that yields a
     * match. That slot may hold the item itself, a bundle or a shulker box. Bundles and boxes are
     * changed in place on the array's own ItemStack objects.
     */
    private boolean takeOneFromStorageDeep(ItemStack[] storage, RecipeChoice need, Int2IntOpenHashMap remainingItems, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null) return false;

        for (int i = 0; i < storage.length; i++) {
            ItemStack it = storage[i];
            if (isEmpty(it)) continue;

            boolean match = false;
            try {
                match = need.test(it);
            } catch (RuntimeException ignored) {
                match = false;
            }

            // A direct match always wins over searching inside a container that sits in the same
            // slot.
            if (match) return consumeOneFromStack(storage, i, remainingItems);

            if (useBundles && bundleDepth > 0 && isBundleItem(it)) {
                if (takeOneFromBundleForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it; // ensure change reflected
                    return true;
                }
            }

            if (useShulkers && isShulkerBoxItem(it)) {
                if (takeOneFromShulkerForChoice(it, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                    storage[i] = it;
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Returns how many complete crafts were paid for, up to maxCrafts. Each craft takes one item
     * per choice, from the matrix first and then from storage including containers. A null choice
     * ends the loop with the count so far.
     */
    private int consumeBulkCrafts(ItemStack[] matrix, ItemStack[] storage, List<RecipeChoice> needs, boolean useShulkers, boolean useBundles, int bundleDepth, int maxCrafts, Int2IntOpenHashMap remainingItems) {
        int crafts = 0;
        for (; crafts < maxCrafts; crafts++) {
            for (RecipeChoice need : needs) {
                if (need == null) return crafts;

                boolean took = false;

                // Only the first matching matrix slot is tried for each choice. If consuming it
                // fails, storage is searched instead.
                for (int i = 0; i < matrix.length; i++) {
                    ItemStack item = matrix[i];
                    if (isEmpty(item)) continue;

                    boolean match;
                    try {
                        match = need.test(item);
                    } catch (RuntimeException e) {
                        match = false;
                    }
                    if (match) {
                        took = consumeOneFromStack(matrix, i, remainingItems);
                        break;
                    }
                }

                if (!took) {
                    if (!takeOneFromStorageDeep(storage, need, remainingItems, useShulkers, useBundles, bundleDepth)) {
                        // Items already taken for earlier choices of this unfinished craft are not
                        // put back, and this craft is not counted.
                        return crafts;
                    }
                }
            }
        }
        return crafts;
    }
    /**
     * Returns a sorted copy, and the caller's list is left unchanged. List.sort is stable, so
     * choices with equal priority keep their original order.
     */
    private List<RecipeChoice> orderRecipeChoices(List<RecipeChoice> choices) {
        List<RecipeChoice> ordered = new ArrayList<>(choices);
        ordered.sort((left, right) -> Integer.compare(recipeChoicePriority(left), recipeChoicePriority(right)));
        return ordered;
    }
    /**
     * Lower values sort first. ExactChoice ranks before MaterialChoice, and fewer alternatives
     * rank first. For example, an ExactChoice with 2 items gets 2, and a MaterialChoice with 3
     * materials gets 1003. Any other choice type gets Integer.MAX_VALUE and sorts last.
     */
    private int recipeChoicePriority(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.ExactChoice exact) {
            // Math.max keeps an empty choice list at priority 1 rather than 0.
            return Math.max(1, exact.getChoices().size());
        }
        if (choice instanceof RecipeChoice.MaterialChoice material) {
            return 1000 + Math.max(1, material.getChoices().size());
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Empty items never match, and exceptions from isSimilar count as no match.
     */
    private boolean isSimilarSafe(ItemStack item, ItemStack prototype) {
        if (isEmpty(item) || isEmpty(prototype)) return false;
        try {
            return item.isSimilar(prototype);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Counts similar items, stopping once the total reaches limit. The result can exceed limit:
     * with limit 5 and a first stack of 64, it returns 64. Each nested bundle lowers the depth by
     * one.
     */
    private int countExactInBundleUpTo(ItemStack bundleItem, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (limit <= 0 || !useBundles || bundleDepth <= 0 || !isBundleItem(bundleItem) || !(bundleItem.getItemMeta() instanceof BundleMeta meta)) return 0;
        List<ItemStack> items;
        try {
            items = meta.getItems();
        } catch (RuntimeException ignored) {
            return 0;
        }
        int total = 0;
        for (ItemStack item : items) {
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                total += item.getAmount();
                if (total >= limit) return total;
                continue;
            }
            if (useBundles && bundleDepth > 1 && isBundleItem(item)) {
                // Nested calls are asked only for what is still missing (limit - total). This
                // keeps the deep search from counting past the need.
                total += countExactInBundleUpTo(item, prototype, limit - total, useShulkers, true, bundleDepth - 1);
            } else if (useShulkers && isShulkerBoxItem(item)) {
                total += countExactInShulkerUpTo(item, prototype, limit - total, true, useBundles, bundleDepth);
            }
            if (total >= limit) return total;
        }
        return total;
    }

    private int countExactInShulkerUpTo(ItemStack boxItem, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (limit <= 0 || !useShulkers || !isShulkerBoxItem(boxItem) || !(boxItem.getItemMeta() instanceof BlockStateMeta blockMeta)) return 0;
        if (!(blockMeta.getBlockState() instanceof ShulkerBox shulker)) return 0;
        Inventory inventory = shulker.getInventory();
        int total = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item;
            try {
                item = inventory.getItem(slot);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                total += item.getAmount();
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                // A bundle inside a shulker keeps the same depth. Only bundle-in-bundle nesting
                // uses up depth.
                total += countExactInBundleUpTo(item, prototype, limit - total, useShulkers, true, bundleDepth);
            }
            if (total >= limit) return total;
        }
        return total;
    }

    /**
     * A slot is counted once. If it matches directly, its contents are not also searched.
     */
    private int countExactInStorageUpTo(ItemStack[] storage, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null || limit <= 0) return 0;
        int total = 0;
        for (ItemStack item : storage) {
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                total += item.getAmount();
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                total += countExactInBundleUpTo(item, prototype, limit - total, useShulkers, true, bundleDepth);
            } else if (useShulkers && isShulkerBoxItem(item)) {
                total += countExactInShulkerUpTo(item, prototype, limit - total, true, useBundles, bundleDepth);
            }
            if (total >= limit) return total;
        }
        return total;
    }

    private int countExactAvailableUpTo(ItemStack[] storage, ItemStack[] merchantInputs, ItemStack prototype, int limit, boolean useShulkers, boolean useBundles, int bundleDepth) {
        int total = countExactInStorageUpTo(storage, prototype, limit, useShulkers, useBundles, bundleDepth);
        if (total < limit) {
            // Merchant input slots are only counted flat. Containers placed in them are never
            // opened.
            total += countExactInStorageUpTo(merchantInputs, prototype, limit - total, false, false, 0);
        }
        return total;
    }

    /**
     * Removes up to amount similar items and returns how many were taken. Nothing is written
     * unless at least one item was removed. If the write-back fails, the result is 0.
     */
    private int removeExactFromBundle(ItemStack bundleItem, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (amount <= 0 || !useBundles || bundleDepth <= 0 || !isBundleItem(bundleItem) || !(bundleItem.getItemMeta() instanceof BundleMeta meta)) return 0;
        List<ItemStack> source;
        try {
            source = meta.getItems();
        } catch (RuntimeException ignored) {
            return 0;
        }
        if (source == null || source.isEmpty()) return 0;
        List<ItemStack> items = new ArrayList<>(source);
        int removed = 0;
        for (int i = 0; i < items.size() && removed < amount; i++) {
            ItemStack item = items.get(i);
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                int take = Math.min(item.getAmount(), amount - removed);
                int left = item.getAmount() - take;
                removed += take;
                if (left <= 0) {
                    // The index is decremented so the element that shifts into slot i is not
                    // skipped.
                    items.remove(i--);
                } else {
                    ItemStack reduced = item.clone();
                    reduced.setAmount(left);
                    items.set(i, reduced);
                }
                continue;
            }
            if (useBundles && bundleDepth > 1 && isBundleItem(item)) {
                ItemStack updated = item.clone();
                int nested = removeExactFromBundle(updated, prototype, amount - removed, useShulkers, true, bundleDepth - 1);
                if (nested > 0) {
                    removed += nested;
                    items.set(i, updated);
                }
            } else if (useShulkers && isShulkerBoxItem(item)) {
                ItemStack updated = item.clone();
                int nested = removeExactFromShulker(updated, prototype, amount - removed, true, useBundles, bundleDepth);
                if (nested > 0) {
                    removed += nested;
                    items.set(i, updated);
                }
            }
        }
        // A bundle where nothing matched is left untouched.
        if (removed > 0 && !commitBundleItems(bundleItem, meta, items)) return 0;
        return removed;
    }

    private int removeExactFromShulker(ItemStack boxItem, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (amount <= 0 || !useShulkers || !isShulkerBoxItem(boxItem) || !(boxItem.getItemMeta() instanceof BlockStateMeta blockMeta)) return 0;
        if (!(blockMeta.getBlockState() instanceof ShulkerBox shulker)) return 0;
        Inventory inventory = shulker.getInventory();
        int removed = 0;
        for (int slot = 0; slot < inventory.getSize() && removed < amount; slot++) {
            ItemStack item;
            try {
                item = inventory.getItem(slot);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                int take = Math.min(item.getAmount(), amount - removed);
                int left = item.getAmount() - take;
                try {
                    // removed only grows when setItem succeeded. A failing slot is skipped and
                    // counts as nothing taken.
                    if (left <= 0) inventory.setItem(slot, null);
                    else {
                        ItemStack reduced = item.clone();
                        reduced.setAmount(left);
                        inventory.setItem(slot, reduced);
                    }
                    removed += take;
                } catch (RuntimeException ignored) {
                }
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                ItemStack updated = item.clone();
                int nested = removeExactFromBundle(updated, prototype, amount - removed, useShulkers, true, bundleDepth);
                if (nested > 0) {
                    try {
                        inventory.setItem(slot, updated);
                        removed += nested;
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        // If nothing was removed, the box meta is not rewritten.
        if (removed <= 0) return removed;
        try {
            blockMeta.setBlockState(shulker);
            // If setItemMeta reports failure, 0 is returned even though items were taken from the
            // state copy.
            return boxItem.setItemMeta(blockMeta) ? removed : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    private int removeExactFromStorage(ItemStack[] storage, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (storage == null || amount <= 0) return 0;
        int removed = 0;
        for (int slot = 0; slot < storage.length && removed < amount; slot++) {
            ItemStack item = storage[slot];
            if (isEmpty(item)) continue;
            if (isSimilarSafe(item, prototype)) {
                int take = Math.min(item.getAmount(), amount - removed);
                int left = item.getAmount() - take;
                if (left <= 0) storage[slot] = null;
                else item.setAmount(left);
                removed += take;
            } else if (useBundles && bundleDepth > 0 && isBundleItem(item)) {
                removed += removeExactFromBundle(item, prototype, amount - removed, useShulkers, true, bundleDepth);
            } else if (useShulkers && isShulkerBoxItem(item)) {
                removed += removeExactFromShulker(item, prototype, amount - removed, true, useBundles, bundleDepth);
            }
        }
        return removed;
    }

    /**
     * Storage is used first, then the flat merchant inputs. Both arrays may be partly drained even
     * when this returns false.
     */
    private boolean removeExactRequirement(ItemStack[] storage, ItemStack[] merchantInputs, ItemStack prototype, int amount, boolean useShulkers, boolean useBundles, int bundleDepth) {
        int removed = removeExactFromStorage(storage, prototype, amount, useShulkers, useBundles, bundleDepth);
        if (removed < amount) {
            removed += removeExactFromStorage(merchantInputs, prototype, amount - removed, false, false, 0);
        }
        return removed == amount;
    }

    private record ExactTradePlan(int trades, ItemStack[] storage, ItemStack[] merchantInputs) {
    }

    private ExactTradePlan planExactTradeBatch(ItemStack[] originalStorage, ItemStack[] originalMerchantInputs, ItemStack firstIngredient, int per1, ItemStack secondIngredient, int per2, int tradeCount, boolean sameIngredient, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (tradeCount <= 0) return null;
        // All removals run on copies. The originals are untouched until a successful plan's arrays
        // are applied by the caller.
        ItemStack[] storage = deepCloneStorageContents(originalStorage, useShulkers, useBundles, bundleDepth);
        ItemStack[] merchantInputs = cloneItems(originalMerchantInputs);
        if (sameIngredient) {
            // When both ingredients are the same item, they are removed as one total. For example,
            // 3 trades with per1 2 and per2 1 need 9 items.
            if (!removeExactRequirement(storage, merchantInputs, firstIngredient, tradeCount * (per1 + per2), useShulkers, useBundles, bundleDepth)) return null;
        } else {
            if (!removeExactRequirement(storage, merchantInputs, firstIngredient, tradeCount * per1, useShulkers, useBundles, bundleDepth)) return null;
            // A null second ingredient means only the first one is charged.
            if (secondIngredient != null && !removeExactRequirement(storage, merchantInputs, secondIngredient, tradeCount * per2, useShulkers, useBundles, bundleDepth)) return null;
        }
        return new ExactTradePlan(tradeCount, storage, merchantInputs);
    }

    /**
     * Returns the plan for the most trades, up to upperBound, whose whole cost can be removed, or
     * null if not even one trade fits. Without joint verification, upperBound is tried once
     * directly and the search covers only 1 to upperBound - 1.
     */
    private ExactTradePlan findLargestExactTradePlan(ItemStack[] originalStorage, ItemStack[] originalMerchantInputs, ItemStack firstIngredient, int per1, ItemStack secondIngredient, int per2, int upperBound, boolean sameIngredient, boolean verifyJointly, boolean useShulkers, boolean useBundles, int bundleDepth) {
        if (upperBound <= 0) return null;
        if (!verifyJointly) {
            ExactTradePlan direct = planExactTradeBatch(originalStorage, originalMerchantInputs, firstIngredient, per1, secondIngredient, per2, upperBound, sameIngredient, useShulkers, useBundles, bundleDepth);
            if (direct != null) return direct;
        }
        // Binary search for the largest trade count that can still be fully paid
        int low = 1;
        int high = verifyJointly ? upperBound : upperBound - 1;
        ExactTradePlan best = null;
        // The binary search assumes that if n trades can be paid, every smaller count can be too.
        while (low <= high) {
            // Unsigned shift keeps the midpoint correct even if low + high overflows int.
            int middle = (low + high) >>> 1;
            ExactTradePlan candidate = planExactTradeBatch(originalStorage, originalMerchantInputs, firstIngredient, per1, secondIngredient, per2, middle, sameIngredient, useShulkers, useBundles, bundleDepth);
            if (candidate != null) {
                best = candidate;
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return best;
    }

    private record FlatCraftPlan(int crafts, int[] slotConsumption) {
    }

    /**
     * Reports whether any top-level slot holds a container that the enabled flags would let the
     * search open.
     */
    private boolean hasAccessibleContainers(ItemStack[] storage, boolean useShulkers, boolean useBundles) {
        if (storage == null || (!useShulkers && !useBundles)) return false;
        for (ItemStack item : storage) {
            if (isEmpty(item)) continue;
            if (useBundles && isBundleItem(item)) return true;
            if (useShulkers && isShulkerBoxItem(item)) return true;
        }
        return false;
    }

    private boolean matchesChoice(RecipeChoice choice, ItemStack item) {
        if (choice == null || isEmpty(item)) return false;
        try {
            return choice.test(item);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

}
