package main;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Bamboo;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private boolean autoPlantUseShulkers;
    private boolean autoPlantUseBundles;
    private int autoPlantBundleMaxDepth;

    // Sugar cane
    private boolean growSugarCaneToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.SUGAR_CANE);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.SUGAR_CANE, cap);
        if (before >= cap) return false;

        boolean changed = false;
        // Fills upward from the current top and stops at the first non-air block, so the column
        // may end below cap.
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.SUGAR_CANE, false);
            changed = true;
        }
        return changed;
    }

    // Cactus
    private boolean growCactusToCap(Block any, int cap) {
        Block base = getColumnBase(any, Material.CACTUS);
        if (base == null) return false;

        int before = getColumnHeight(base, Material.CACTUS, cap);
        if (before >= cap) return false;

        boolean changed = false;
        for (int i = before; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            // Each new cactus block needs air, cactus or sand directly below, and a clear check on
            // all four sides.
            if (!canPlaceCactus(placeAt)) break;
            placeAt.setType(Material.CACTUS, false);
            changed = true;
        }
        return changed;
    }

    private boolean canPlaceCactus(Block b) {
        if (b == null) return false;

        if (!b.getType().isAir()) return false;

        Block below = b.getRelative(BlockFace.DOWN);
        Material belowType = below.getType();
        if (belowType != Material.CACTUS && belowType != Material.SAND && belowType != Material.RED_SAND) return false;

        if (!isCactusSideOk(b.getRelative(BlockFace.NORTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.SOUTH))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.EAST))) return false;
        if (!isCactusSideOk(b.getRelative(BlockFace.WEST))) return false;

        return true;
    }

    // Bamboo
    private Block getBambooBaseBlock(Block any) {
        if (any == null) return null;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) {
            return any;
        }

        Block cur = any;
        World w = cur.getWorld();
        int minY = w.getMinHeight();

        // Walks down through bamboo and saplings, stopping at the world's minimum height, so the
        // base is the lowest stalk block.
        while (cur.getY() > minY) {
            Block below = cur.getRelative(BlockFace.DOWN);
            Material bt = below.getType();
            if (bt != Material.BAMBOO && bt != Material.BAMBOO_SAPLING) break;
            cur = below;
        }
        return cur;
    }

    private int getBambooHeightFromBase(Block base) {
        if (base == null) return 0;

        World w = base.getWorld();
        int x = base.getX();
        int y = base.getY();
        int z = base.getZ();

        int height = 0;
        int maxY = w.getMaxHeight();

        while (y < maxY) {
            Block cur = w.getBlockAt(x, y, z);
            Material t = cur.getType();
            if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) break;

            height++;
            y++;

            // Hard cap of 256 on the scan so the count has an upper bound whatever the column
            // holds.
            if (height >= 256) break;
        }

        return height;
    }

    private boolean growBambooToCap(Block any, int cap) {
        if (any == null) return false;

        Material t = any.getType();
        if (t != Material.BAMBOO && t != Material.BAMBOO_SAPLING) return false;

        Block base = getBambooBaseBlock(any);
        if (base == null) return false;

        int before = getBambooHeightFromBase(base);
        if (before >= cap) return false;

        boolean changed = false;

        // A sapling base turns into a bamboo stalk before growing, so the column is all BAMBOO.
        if (base.getType() == Material.BAMBOO_SAPLING) {
            base.setType(Material.BAMBOO, false);
            changed = true;
        }

        // A column of height 0 cannot reach this point, but the max keeps index 0, the base, from
        // being placed over.
        int height = Math.max(1, before);

        for (int i = height; i < cap; i++) {
            Block placeAt = base.getRelative(0, i, 0);
            if (!placeAt.getType().isAir()) break;
            placeAt.setType(Material.BAMBOO, false);
            setBambooLeavesSafe(placeAt, Bamboo.Leaves.NONE);
            height++;
            changed = true;
        }

        // Leaves follow the final height. The top block gets large leaves and the one below it
        // gets small leaves, like a grown stalk.
        if (height > 0) {
            fixBambooTopLeaves(base, height);
        }

        return changed;
    }

    private void fixBambooTopLeaves(Block base, int height) {
        if (base == null) return;
        if (height <= 0) return;

        Block top = base.getRelative(0, height - 1, 0);
        setBambooLeavesSafe(top, Bamboo.Leaves.LARGE);

        if (height >= 2) {
            Block belowTop = base.getRelative(0, height - 2, 0);
            setBambooLeavesSafe(belowTop, Bamboo.Leaves.SMALL);
        }
    }

    /**
     * Sets leaves only where the block data is Bamboo. Errors are swallowed so one bad block does
     * not stop the growth.
     */
    private void setBambooLeavesSafe(Block b, Bamboo.Leaves leaves) {
        if (b == null) return;
        try {
            BlockData bd = b.getBlockData();
            if (bd instanceof Bamboo bamboo) {
                bamboo.setLeaves(leaves);
                b.setBlockData(bamboo, false);
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Player + drops
    private void takeOneFromHand(Player player, EquipmentSlot hand) {
        // Picks the stack from the hand that was used. Only bone meal is consumed, so other items
        // in that hand are never touched.
        ItemStack held = hand == EquipmentSlot.HAND ? player.getInventory().getItemInMainHand() : player.getInventory().getItemInOffHand();

        if (isEmpty(held)) return;
        if (held.getType() != Material.BONE_MEAL) return;

        int amt = held.getAmount();
        if (amt <= 1) {
            if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(null);
            else player.getInventory().setItemInOffHand(null);
            return;
        }

        // A clone with one less is written back, rather than changing the live stack in place.
        held = held.clone();
        held.setAmount(amt - 1);

        if (hand == EquipmentSlot.HAND) player.getInventory().setItemInMainHand(held);
        else player.getInventory().setItemInOffHand(held);
    }

    private boolean growPitcherPlant(Block crop) {
        Block below = crop.getRelative(BlockFace.DOWN);
        if (below.getType() != Material.FARMLAND) return false;

        Block top = crop.getRelative(BlockFace.UP);
        if (!top.getType().isAir()) return false;

        // Both halves are placed first, and then each half is set, so the pair forms one two-block
        // pitcher plant. Physics is off so neither half breaks while the other is unset.
        crop.setType(Material.PITCHER_PLANT, false);
        top.setType(Material.PITCHER_PLANT, false);

        BlockData bdBottom = crop.getBlockData();
        if (bdBottom instanceof Bisected bottomBisected) {
            bottomBisected.setHalf(Bisected.Half.BOTTOM);
            crop.setBlockData(bottomBisected, false);
        }

        BlockData bdTop = top.getBlockData();
        if (bdTop instanceof Bisected topBisected) {
            topBisected.setHalf(Bisected.Half.TOP);
            top.setBlockData(topBisected, false);
        }

        return true;
    }

    private boolean isAgeBasedCrop(Material cropType) {
        return cropType == Material.WHEAT ||
                cropType == Material.CARROTS ||
                cropType == Material.POTATOES ||
                cropType == Material.BEETROOTS ||
                cropType == Material.NETHER_WART ||
                cropType == Material.TORCHFLOWER_CROP ||
                cropType == Material.PITCHER_CROP ||
                cropType == Material.MELON_STEM ||
                cropType == Material.PUMPKIN_STEM ||
                cropType == Material.ATTACHED_MELON_STEM ||
                cropType == Material.ATTACHED_PUMPKIN_STEM;
    }

    private Material getReplantSeedForCrop(Material cropType) {
        return switch (cropType) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case NETHER_WART -> Material.NETHER_WART;
            case TORCHFLOWER_CROP -> Material.TORCHFLOWER_SEEDS;
            case PITCHER_CROP -> Material.PITCHER_POD;
            // Attached stems replant as plain stems, from the same seed.
            case MELON_STEM, ATTACHED_MELON_STEM -> Material.MELON_SEEDS;
            case PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM -> Material.PUMPKIN_SEEDS;
            default -> null;
        };
    }

    private Material getReplantPlantForCrop(Material cropType) {
        return switch (cropType) {
            case WHEAT -> Material.WHEAT;
            case CARROTS -> Material.CARROTS;
            case POTATOES -> Material.POTATOES;
            case BEETROOTS -> Material.BEETROOTS;
            case NETHER_WART -> Material.NETHER_WART;
            case TORCHFLOWER_CROP -> Material.TORCHFLOWER_CROP;
            case PITCHER_CROP -> Material.PITCHER_CROP;
            case MELON_STEM, ATTACHED_MELON_STEM -> Material.MELON_STEM;
            case PUMPKIN_STEM, ATTACHED_PUMPKIN_STEM -> Material.PUMPKIN_STEM;
            default -> null;
        };
    }

    /**
     * Takes one item of the given type from the first matching drop and removes the entry once it
     * runs out, for example so a seed can go back into replanting.
     */
    private boolean removeOneFromDrops(List<ItemStack> drops, Material type) {
        if (type == null) return false;

        for (int i = 0; i < drops.size(); i++) {
            ItemStack st = drops.get(i);
            if (isEmpty(st)) continue;
            if (st.getType() != type) continue;

            int amt = st.getAmount();
            if (amt <= 1) {
                drops.remove(i);
            } else {
                st.setAmount(amt - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Order of fallbacks: main inventory, then bundles (with bundles inside shulkers when shulkers
     * are enabled), then shulker boxes, and last a drop at dropAt. Each stage gets only what the
     * one before could not store.
     */
    private void giveToPlayerThenShulkersThenDrop(Player player, ItemStack stack, Location dropAt) {
        if (isEmpty(stack)) return;

        Map<Integer, ItemStack> left = player.getInventory().addItem(stack);
        if (left == null || left.isEmpty()) return;

        for (ItemStack leftover : left.values()) {
            if (isEmpty(leftover)) continue;

            ItemStack afterContainers = leftover;

            boolean useShulkers = autoPlantUseShulkers;
            boolean useBundles = autoPlantUseBundles;
            int depth = autoPlantBundleMaxDepth;

            if (useBundles) {
                afterContainers = tryPutInBundlesPlayerAndShulkers(player, afterContainers, useShulkers, depth);
            }

            if (!isEmpty(afterContainers) && useShulkers) {
                afterContainers = tryPutInShulkers(player, afterContainers, useBundles, depth);
            }

            if (!isEmpty(afterContainers)) {
                player.getWorld().dropItemNaturally(dropAt, afterContainers);
            }
        }
    }

    // Bundles
    private static final boolean[] BUNDLE_MATERIALS = new boolean[MATERIAL_COUNT];

    private boolean isBundleItem(ItemStack it) {
        return !isEmpty(it) && BUNDLE_MATERIALS[it.getType().ordinal()];
    }

    /**
     * Weight per item is 64 divided by the max stack size: 1 for 64-stacks, 4 for 16-stacks, 64
     * for unstackables. A max stack size that does not divide 64 rounds down, for example 64 / 3 =
     * 21.
     */
    private int bundleUnitWeight(ItemStack it) {
        if (isEmpty(it)) return 0;
        int max = 64;
        try { max = Math.max(1, it.getMaxStackSize()); } catch (RuntimeException ignored) { max = 64; }
        int unit = 64 / max;
        if (unit < 1) unit = 64;
        if (unit > 64) unit = 64;
        return unit;
    }

    private int bundleUsedWeight(List<ItemStack> items) {
        if (items == null || items.isEmpty()) return 0;
        int used = 0;
        for (ItemStack it : items) {
            if (isEmpty(it)) continue;
            int unit = bundleUnitWeight(it);
            long add = (long) unit * (long) Math.max(1, it.getAmount());
            long next = (long) used + add;
            // The sum is done in long and clamped at 64 so large amounts cannot overflow; 64 means
            // the bundle is full.
            used = next > 64 ? 64 : (int) next;
            if (used >= 64) return 64;
        }
        return used;
    }

    /**
     * Works on a copy so edits reach the bundle only through commitBundleItems. Null means the
     * contents could not be read, so callers treat the bundle as unusable.
     */
    private List<ItemStack> mutableBundleItems(BundleMeta bm) {
        if (bm == null) return null;
        List<ItemStack> source;
        try {
            source = bm.getItems();
        } catch (RuntimeException ignored) {
            return null;
        }
        return source == null ? new ArrayList<>() : new ArrayList<>(source);
    }

    private boolean commitBundleItems(ItemStack bundleItem, BundleMeta meta, List<ItemStack> items) {
        try {
            meta.setItems(items);
            return bundleItem.setItemMeta(meta);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private ItemStack tryPutInBundleItem(ItemStack bundleItem, ItemStack toAdd, int depth, boolean allowNestedBundles) {
        // Returns the part of toAdd that did not fit: the same reference when nothing was stored,
        // null when all of it was stored, or a fresh clone holding the rest. Callers test "rem !=
        // toAdd" by identity, so the input reference must never be handed back after a partial
        // store.
        if (isEmpty(bundleItem) || isEmpty(toAdd)) return toAdd;
        if (!isBundleItem(bundleItem)) return toAdd;
        if (depth <= 0) return toAdd;

        ItemStack originalInput = toAdd;

        BundleMeta bm = (BundleMeta) bundleItem.getItemMeta();
        if (bm == null) return toAdd;

        List<ItemStack> items = mutableBundleItems(bm);
        if (items == null) return toAdd;

        boolean changed = false;

        if (allowNestedBundles && depth > 1 && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                ItemStack inside = items.get(i);
                if (!isBundleItem(inside)) continue;

                ItemStack updatedInside = inside.clone();
                ItemStack rem = tryPutInBundleItem(updatedInside, toAdd, depth - 1, true);

                // Identity check: the nested call returns toAdd unchanged only when it stored
                // nothing, so any other value means the inner bundle clone was modified and must
                // replace the old entry.
                if (rem != toAdd) {
                    items.set(i, updatedInside);
                    toAdd = rem;
                    changed = true;
                    if (isEmpty(toAdd)) break;
                }
            }
        }

        if (isEmpty(toAdd)) {
            // If the meta cannot be written back, the caller gets the untouched original input, so
            // no items are lost on a failed commit.
            return commitBundleItems(bundleItem, bm, items) ? null : originalInput;
        }

        int used = bundleUsedWeight(items);
        int free = 64 - used;
        if (free <= 0) {
            // Items may already have gone into nested bundles; commit those before reporting that
            // this bundle itself has no room.
            if (changed && !commitBundleItems(bundleItem, bm, items)) return originalInput;
            return toAdd;
        }

        int unit = bundleUnitWeight(toAdd);
        if (unit <= 0) return toAdd;

        // Bundle capacity is 64 weight units. A 16-stack item weighs 4, so with 40 used only 24 /
        // 4 = 6 more fit.
        int maxByWeight = free / unit;
        if (maxByWeight <= 0) {
            if (changed && !commitBundleItems(bundleItem, bm, items)) return originalInput;
            return toAdd;
        }

        int want = Math.min(toAdd.getAmount(), maxByWeight);
        if (want <= 0) return toAdd;

        // Top up similar stacks already in the bundle before adding new entries, so the item list
        // does not fill with partial stacks.
        for (int i = 0; i < items.size() && want > 0; i++) {
            ItemStack inside = items.get(i);
            if (isEmpty(inside)) continue;

            try {
                if (!inside.isSimilar(toAdd)) continue;
            } catch (RuntimeException ignored) {
                continue;
            }

            int insideMax = inside.getMaxStackSize();
            int space = insideMax - inside.getAmount();
            if (space <= 0) continue;

            int add = Math.min(space, want);

            ItemStack enlarged = inside.clone();
            enlarged.setAmount(inside.getAmount() + add);
            items.set(i, enlarged);

            want -= add;
            changed = true;
        }

        // Whatever stays in want after topping up goes in as new stacks of at most the item's max
        // stack size each.
        while (want > 0) {
            int stackMax = toAdd.getMaxStackSize();
            int add = Math.min(stackMax, want);

            ItemStack ns = toAdd.clone();
            ns.setAmount(add);
            items.add(ns);

            want -= add;
            changed = true;
        }

        // The amount removed is maxByWeight-capped, the same figure as the original want, because
        // the two loops above always place all of want.
        int removed = Math.min(toAdd.getAmount(), maxByWeight);
        removed = Math.max(0, removed);

        int remainAmt = toAdd.getAmount() - removed;
        ItemStack remain = null;
        if (remainAmt > 0) {
            remain = toAdd.clone();
            remain.setAmount(remainAmt);
        }

        if (changed && !commitBundleItems(bundleItem, bm, items)) {
            return originalInput;
        }

        return remain;
    }

    private ItemStack tryPutInBundlesInInventory(Inventory inv, ItemStack stack, int depth) {
        if (inv == null) return stack;
        if (isEmpty(stack)) return stack;
        if (depth <= 0) return stack;

        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack it = inv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            if (rem == stack) continue;

            // tryPutInBundleItem changed the meta of this stack object, so it is written back to
            // the slot to make sure the inventory holds the change.
            try { inv.setItem(slot, it); } catch (RuntimeException ignored) {}

            stack = rem;
            if (isEmpty(stack)) return null;
        }
        return stack;
    }

    private ItemStack tryPutInBundlesPlayerAndShulkers(Player player, ItemStack stack, boolean includeShulkers, int depth) {
        if (player == null) return stack;
        if (isEmpty(stack)) return stack;

        PlayerInventory pinv = player.getInventory();

        for (int slot = 0; slot < pinv.getSize(); slot++) {
            ItemStack it = pinv.getItem(slot);
            if (!isBundleItem(it)) continue;

            ItemStack rem = tryPutInBundleItem(it, stack, depth, true);
            if (rem == stack) continue;

            try { pinv.setItem(slot, it); } catch (RuntimeException ignored) {}

            stack = rem;
            if (isEmpty(stack)) return null;
        }

        if (!includeShulkers) return stack;

        for (int slot = 0; slot < pinv.getSize(); slot++) {
            ItemStack boxItem = pinv.getItem(slot);
            if (!isShulkerBoxItem(boxItem)) continue;

            if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
            if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

            Inventory shInv = shulker.getInventory();
            ItemStack rem = tryPutInBundlesInInventory(shInv, stack, depth);
            if (rem == stack) continue;

            // A shulker box item stores its contents in a block state copy, which must be set back
            // on the meta and then on the item before the change persists.
            try {
                bsm.setBlockState(shulker);
                boxItem.setItemMeta(bsm);
                pinv.setItem(slot, boxItem);
            } catch (RuntimeException ignored) {}

            stack = rem;
            if (isEmpty(stack)) return null;
        }

        return stack;
    }

    private ItemStack tryPutInShulkers(Player player, ItemStack stack, boolean includeBundlesInsideShulkers, int bundleDepth) {
        if (isEmpty(stack)) return stack;

        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack boxItem = player.getInventory().getItem(slot);
            if (isEmpty(boxItem)) continue;
            if (!isShulkerBoxItem(boxItem)) continue;

            if (!(boxItem.getItemMeta() instanceof BlockStateMeta bsm)) continue;
            if (!(bsm.getBlockState() instanceof ShulkerBox shulker)) continue;

            Inventory inv = shulker.getInventory();

            if (includeBundlesInsideShulkers && bundleDepth > 0) {
                stack = tryPutInBundlesInInventory(inv, stack, bundleDepth);
                if (isEmpty(stack)) {
                    try {
                        bsm.setBlockState(shulker);
                        boxItem.setItemMeta(bsm);
                        player.getInventory().setItem(slot, boxItem);
                    } catch (RuntimeException ignored) {}
                    return null;
                }
            }

            Map<Integer, ItemStack> left = inv.addItem(stack);

            // Writes the box back even when addItem stored nothing. A partial add must persist,
            // and writing back an unchanged box does no harm.
            bsm.setBlockState(shulker);
            boxItem.setItemMeta(bsm);
            player.getInventory().setItem(slot, boxItem);

            if (left == null || left.isEmpty()) return null;

            ItemStack still = null;
            // Only the first non-empty leftover is carried on to the next box, since a single
            // stack was added.
            for (ItemStack v : left.values()) {
                if (!isEmpty(v)) { still = v; break; }
            }
            if (still == null) return null;

            stack = still;
        }

        return stack;
    }

    // Replant: inventory/shulkers/bundles
    private boolean takeOneFromInventory(Player player, Material type) {
        if (player == null || type == null) return false;
        return removeMaterialFromInventoryAndShulkers(player.getInventory(), type, 1, autoPlantUseShulkers, autoPlantUseBundles, autoPlantBundleMaxDepth);
    }
}
