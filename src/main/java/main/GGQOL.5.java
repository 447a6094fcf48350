package main;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

  private static final TreeType[] SAPLING_TREE_TYPES = new TreeType[GGQOL.MATERIAL_COUNT];

  private record MaterialTraits(boolean[] saplings, boolean[] leaves, boolean[] replaceableByTrees, boolean[] logs,
      boolean[] shulkerItems, boolean[] waterloggable) {}

  private int bonemealBambooCap;
  private int bonemealSugarCaneCap;
  private int bonemealCactusCap;

  private boolean applyBonemealMax(Block b) {
    if (b == null) return false;
    Material type = b.getType();

    // The torchflower crop becomes the finished flower directly instead of moving through its
    // remaining ages.
    if (type == Material.TORCHFLOWER_CROP) {
      b.setType(Material.TORCHFLOWER, false);
      return true;
    }
    if (type == Material.PITCHER_CROP) {
      return growPitcherPlant(b);
    }
    if (type == Material.MELON_STEM || type == Material.ATTACHED_MELON_STEM) {
      return forceGrowStemFruit(b, Material.MELON, Material.ATTACHED_MELON_STEM);
    }
    if (type == Material.PUMPKIN_STEM || type == Material.ATTACHED_PUMPKIN_STEM) {
      return forceGrowStemFruit(b, Material.PUMPKIN, Material.ATTACHED_PUMPKIN_STEM);
    }
    if (type == Material.SUGAR_CANE) {
      return growSugarCaneToCap(b, bonemealSugarCaneCap);
    }
    if (type == Material.CACTUS) {
      return growCactusToCap(b, bonemealCactusCap);
    }
    if (type == Material.BAMBOO || type == Material.BAMBOO_SAPLING) {
      return growBambooToCap(b, bonemealBambooCap);
    }
    if (isSaplingMaterial(type)) {
      return growSaplingAsTree(b);
    }

    BlockData bd = b.getBlockData();
    // This is the generic case for crops with an age. It returns false when the crop is already
    // fully grown, so callers can tell that nothing changed.
    if (bd instanceof org.bukkit.block.data.Ageable age) {
      if (age.getAge() >= age.getMaximumAge()) return false;
      age.setAge(age.getMaximumAge());
      b.setBlockData(age, false);
      return true;
    }
    return false;
  }

  private boolean isStemFruitPresent(Block stem, Material fruit) {
    if (stem == null || fruit == null) return false;
    if (stem.getRelative(BlockFace.NORTH).getType() == fruit) return true;
    if (stem.getRelative(BlockFace.SOUTH).getType() == fruit) return true;
    if (stem.getRelative(BlockFace.EAST).getType() == fruit) return true;
    return stem.getRelative(BlockFace.WEST).getType() == fruit;
  }

  private void restoreSavedBlocks(
      World world, Long2ObjectOpenHashMap<BlockData> saved, boolean airOnly,
      MaterialTraits traits) {
    // fastIterator may reuse the entry object, so the key and value are read before the next call.
    ObjectIterator<Long2ObjectMap.Entry<BlockData>> iterator = saved.long2ObjectEntrySet().fastIterator();
    while (iterator.hasNext()) {
      Long2ObjectMap.Entry<BlockData> entry = iterator.next();
      long position = entry.getLongKey();
      Block at = world.getBlockAt(
          unpackBlockX(position), unpackBlockY(position), unpackBlockZ(position));
      Material current = at.getType();
      if ((airOnly && current.isAir())
          || (!airOnly && canOverwriteToRestoreSapling(current, traits))) {
        at.setBlockData(entry.getValue(), false);
      }
    }
  }

  private static final BlockFace[] HORIZONTAL_FACES = {
      BlockFace.NORTH,
      BlockFace.SOUTH,
      BlockFace.EAST,
      BlockFace.WEST
  };

  private boolean growSaplingAsTree(Block b) {
    Material type = b.getType();
    TreeType mega2x2 = get2x2TreeType(type);
    TreeType baseType = SAPLING_TREE_TYPES[type.ordinal()];

    if (mega2x2 != null) {
      // Any of up to four 2x2 groups may contain this sapling. Each one is tried in turn, and a
      // failure in every group means no single-sapling fallback.
      List<Block> corners = find2x2SaplingCorners(b, type);
      if (!corners.isEmpty()) {
        for (Block corner : corners) {
          if (tryGenerateTreeForced(corner, mega2x2, true)) return true;
        }
        return false;
      }

      // Dark oak and pale oak grow only as 2x2. A lone sapling of those types is left unchanged.
      if (is2x2OnlySapling(type)) return false;
      if (baseType == null) return false;
      return tryGenerateTreeForced(b, baseType, false);
    }

    if (baseType == null) return false;
    return tryGenerateTreeForced(b, baseType, false);
  }

  private boolean is2x2OnlySapling(Material sapling) {
    return sapling == Material.DARK_OAK_SAPLING || sapling == Material.PALE_OAK_SAPLING;
  }

  private TreeType get2x2TreeType(Material sapling) {
    // For spruce, each call picks one of the two mega variants at random.
    if (sapling == Material.SPRUCE_SAPLING) {
      return ThreadLocalRandom.current().nextBoolean() ? TreeType.MEGA_REDWOOD : TreeType.MEGA_PINE;
    }
    if (sapling == Material.JUNGLE_SAPLING) return TreeType.JUNGLE;
    if (sapling == Material.DARK_OAK_SAPLING) return TreeType.DARK_OAK;
    if (sapling == Material.PALE_OAK_SAPLING) return TreeType.PALE_OAK;
    return null;
  }

  // Retries with increasingly aggressive clearing: nothing, nearby saplings, canopy space, then logs too.
  private boolean tryGenerateTreeForced(Block corner, TreeType treeType, boolean is2x2) {
    if (tryGenerateTreeOnce(corner, treeType, is2x2, 0, false, false)) return true;

    // The second attempt clears saplings within 1 block of a single footprint or 2 blocks of a 2x2
    // footprint. Only 2x2 trees go on to clear the canopy and then logs, because single trees stop
    // after two tries.
    int clearRadius = is2x2 ? 2 : 1;
    if (tryGenerateTreeOnce(corner, treeType, is2x2, clearRadius, false, false)) return true;

    if (is2x2) {
      if (tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, false)) return true;
      return tryGenerateTreeOnce(corner, treeType, true, clearRadius, true, true);
    }
    return false;
  }

  private boolean tryGenerateTreeOnce(
      Block corner, TreeType treeType, boolean is2x2, int extraSaplingClearRadius,
      boolean clearCanopySpace, boolean clearHardOverlapBlocks) {
    if (corner == null || treeType == null) return false;

    World w = corner.getWorld();
    MaterialTraits traits = materialTraits;
    int y = corner.getY();
    int cx = corner.getX();
    int cz = corner.getZ();

    int fx0 = cx;
    int fx1 = cx + (is2x2 ? 1 : 0);
    int fz0 = cz;
    int fz1 = cz + (is2x2 ? 1 : 0);

    // Protected saplings are recorded before anything is cleared, so that neighbours wiped by the
    // canopy can be put back after a successful grow. Jungle trees use radius 5 because their
    // canopy is the widest here.
    int protectRadius = (treeType == TreeType.JUNGLE) ? 5 : (is2x2 ? 3 : 2);
    // The chunk check must cover the widest area any pass below may touch, so it takes the largest
    // of all the radii in use.
    int accessRadius = Math.max(Math.max(protectRadius, extraSaplingClearRadius), overlapRadiusFor(treeType));
    if (clearCanopySpace) {
      accessRadius = Math.max(accessRadius, overlapRadiusFor(treeType));
      if (clearHardOverlapBlocks) {
        accessRadius = Math.max(accessRadius, hardOverlapRadiusFor(treeType));
      }
    }
    int minChunkX = Math.floorDiv(cx - accessRadius, 16);
    int maxChunkX = Math.floorDiv(fx1 + accessRadius, 16);
    int minChunkZ = Math.floorDiv(cz - accessRadius, 16);
    int maxChunkZ = Math.floorDiv(fz1 + accessRadius, 16);
    // All chunks the edits may touch must belong to the current region, or block access would
    // cross region threads. Example: cx=30 with accessRadius 10 spans chunks floorDiv(20,16)=1 to
    // floorDiv(41,16)=2 for a 2x2 (fx1=31).
    if (!Bukkit.isOwnedByCurrentRegion(w, minChunkX, minChunkZ, maxChunkX, maxChunkZ)) return false;

    boolean success = false;

    BlockData savedNW = corner.getBlockData();
    Block se = corner.getRelative(1, 0, 0);
    Block sw = corner.getRelative(0, 0, 1);
    Block s = corner.getRelative(1, 0, 1);
    BlockData savedSE = null;
    BlockData savedSW = null;
    BlockData savedS = null;
    if (is2x2) {
      savedSE = se.getBlockData();
      savedSW = sw.getBlockData();
      savedS = s.getBlockData();
    }

    Long2ObjectOpenHashMap<BlockData> extraClearedSaplings = new Long2ObjectOpenHashMap<>(32);
    Long2ObjectOpenHashMap<BlockData> canopyCleared = new Long2ObjectOpenHashMap<>(512);
    Long2ObjectOpenHashMap<BlockData> protectedSaplings = new Long2ObjectOpenHashMap<>(256);
    collectProtectedSaplings(w, fx0, fx1, fz0, fz1, y, protectRadius, protectedSaplings, traits);

    try {
      corner.setType(Material.AIR, false);
      if (is2x2) {
        se.setType(Material.AIR, false);
        sw.setType(Material.AIR, false);
        s.setType(Material.AIR, false);
      }

      if (extraSaplingClearRadius > 0) {
        int minX = cx - extraSaplingClearRadius;
        int maxX = cx + (is2x2 ? 1 : 0) + extraSaplingClearRadius;
        int minZ = cz - extraSaplingClearRadius;
        int maxZ = cz + (is2x2 ? 1 : 0) + extraSaplingClearRadius;

        for (int x = minX; x <= maxX; x++) {
          for (int z = minZ; z <= maxZ; z++) {
            boolean inFootprint = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
            if (inFootprint) continue;

            Block at = w.getBlockAt(x, y, z);
            Material t = at.getType();
            if (isSaplingMaterial(t, traits)) {
              extraClearedSaplings.put(posKey(x, y, z), at.getBlockData());
              at.setType(Material.AIR, false);
            }
          }
        }
      }

      if (clearCanopySpace) {
        int r = overlapRadiusFor(treeType);
        int h = overlapHeightFor(treeType);
        int minX = cx - r;
        int maxX = cx + (is2x2 ? 1 : 0) + r;
        int minZ = cz - r;
        int maxZ = cz + (is2x2 ? 1 : 0) + r;
        int maxY = Math.min(w.getMaxHeight() - 1, y + h);

        // This pass clears soft blocks and logs at the base, from y to y+2, around the footprint.
        // The trunk cells themselves are skipped. The map keeps only the first saved state of each
        // position, so a later pass never overwrites the original with air.
        if (clearHardOverlapBlocks) {
          int hr = hardOverlapRadiusFor(treeType);
          int hMinX = cx - hr;
          int hMaxX = cx + (is2x2 ? 1 : 0) + hr;
          int hMinZ = cz - hr;
          int hMaxZ = cz + (is2x2 ? 1 : 0) + hr;
          int baseTop = Math.min(maxY, y + 2);

          for (int yy = y; yy <= baseTop; yy++) {
            for (int x = hMinX; x <= hMaxX; x++) {
              for (int z = hMinZ; z <= hMaxZ; z++) {
                boolean inFootprint = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
                if (inFootprint) continue;

                Block at = w.getBlockAt(x, yy, z);
                Material m = at.getType();
                if (!m.isAir() && isBaseHardClearableForOverlap(m, traits)) {
                  long key = posKey(x, yy, z);
                  if (!canopyCleared.containsKey(key)) {
                    canopyCleared.put(key, at.getBlockData());
                    at.setType(Material.AIR, false);
                  } else {
                    at.setType(Material.AIR, false);
                  }
                }
              }
            }
          }
        }

        // Soft blocks start at y+1, since the base layer was handled above or holds saplings. maxY
        // is clamped below the world's max height.
        for (int yy = y + 1; yy <= maxY; yy++) {
          for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
              Block at = w.getBlockAt(x, yy, z);
              Material m = at.getType();
              if (!m.isAir() && isSoftClearableForOverlap(m, traits)) {
                long key = posKey(x, yy, z);
                if (!canopyCleared.containsKey(key)) {
                  canopyCleared.put(key, at.getBlockData());
                  at.setType(Material.AIR, false);
                } else {
                  at.setType(Material.AIR, false);
                }
              }
            }
          }
        }

        // Logs are cleared only from a per-type height offset upward, which leaves room near the
        // ground for nearby trunks. For example, mega spruce starts at y+4 and jungle at y.
        if (clearHardOverlapBlocks) {
          int hr = hardOverlapRadiusFor(treeType);
          int hardMinY = y + hardClearMinYOffsetFor(treeType);
          int hMinX = cx - hr;
          int hMaxX = cx + (is2x2 ? 1 : 0) + hr;
          int hMinZ = cz - hr;
          int hMaxZ = cz + (is2x2 ? 1 : 0) + hr;

          for (int yy = Math.max(hardMinY, y); yy <= maxY; yy++) {
            for (int x = hMinX; x <= hMaxX; x++) {
              for (int z = hMinZ; z <= hMaxZ; z++) {
                Block at = w.getBlockAt(x, yy, z);
                Material m = at.getType();
                if (!m.isAir() && isHardClearableForOverlap(m, traits)) {
                  long key = posKey(x, yy, z);
                  if (!canopyCleared.containsKey(key)) {
                    canopyCleared.put(key, at.getBlockData());
                    at.setType(Material.AIR, false);
                  } else {
                    at.setType(Material.AIR, false);
                  }
                }
              }
            }
          }
        }
      }

      // Saplings in the footprint are set to air first; the generator needs that space free to
      // place a trunk at the corner.
      success = w.generateTree(corner.getLocation(), ThreadLocalRandom.current(), treeType);
      // generateTree may report failure even though a trunk was placed in the footprint
      if (!success) {
        if (!corner.getType().isAir()) {
          success = true;
        }
        if (is2x2 && (!se.getType().isAir() || !sw.getType().isAir() || !s.getType().isAir())) {
          success = true;
        }
      }
      if (!success) return false;

      // Protected saplings were never cleared on purpose, but the new canopy may have covered
      // them. They are written back over air, leaves, tree-replaceable blocks, vines, hanging
      // moss, lichen or cocoa, not over logs. Cleared canopy blocks return only where the tree
      // left air.
      restoreSavedBlocks(w, protectedSaplings, false, traits);
      restoreSavedBlocks(w, extraClearedSaplings, false, traits);
      restoreSavedBlocks(w, canopyCleared, true, traits);
      return true;

    } catch (RuntimeException e) {
      return false;
    } finally {
      // On failure, only footprint cells that are still air get their saplings back, so nothing
      // the generator left there is overwritten. Blocks cleared around the tree are restored only
      // where air remains.
      if (!success) {
        if (corner.getType().isAir()) corner.setBlockData(savedNW, false);
        if (is2x2) {
          if (se.getType().isAir()) se.setBlockData(savedSE, false);
          if (sw.getType().isAir()) sw.setBlockData(savedSW, false);
          if (s.getType().isAir()) s.setBlockData(savedS, false);
        }
        restoreSavedBlocks(w, extraClearedSaplings, true, traits);
        restoreSavedBlocks(w, canopyCleared, true, traits);
      }
    }
  }

  private void collectProtectedSaplings(
      World w, int fx0, int fx1, int fz0, int fz1, int y, int radius,
      Long2ObjectOpenHashMap<BlockData> out, MaterialTraits traits) {
    int minX = fx0 - radius;
    int maxX = fx1 + radius;
    int minZ = fz0 - radius;
    int maxZ = fz1 + radius;

    for (int x = minX; x <= maxX; x++) {
      for (int z = minZ; z <= maxZ; z++) {
        boolean inFootprint = x >= fx0 && x <= fx1 && z >= fz0 && z <= fz1;
        if (inFootprint) continue;

        Block at = w.getBlockAt(x, y, z);
        Material m = at.getType();
        if (isSaplingMaterial(m, traits)) {
          long key = posKey(x, y, z);
          if (!out.containsKey(key)) {
            out.put(key, at.getBlockData());
          }
        }
      }
    }
  }

  private boolean isSaplingMaterial(Material m) {
    return isSaplingMaterial(m, materialTraits);
  }

  private boolean isSaplingMaterial(Material m, MaterialTraits traits) {
    return m != null && traits.saplings()[m.ordinal()];
  }

  private boolean canOverwriteToRestoreSapling(Material m, MaterialTraits traits) {
    if (m == null) return false;
    if (m.isAir()) return true;
    if (isBottomDecorationThatMayReplaceSaplings(m)) return true;
    if (traits.leaves()[m.ordinal()]) return true;
    if (traits.replaceableByTrees()[m.ordinal()]) return true;
    if (m == Material.GLOW_LICHEN) return true;
    if (m == Material.COCOA) return true;
    return false;
  }

  private boolean isSoftClearableForOverlap(Material m, MaterialTraits traits) {
    return traits.replaceableByTrees()[m.ordinal()]
        || traits.leaves()[m.ordinal()]
        || m == Material.VINE
        || m == Material.GLOW_LICHEN
        || m == Material.PALE_HANGING_MOSS
        || m == Material.COCOA;
  }

  private boolean isHardClearableForOverlap(Material m, MaterialTraits traits) {
    return traits.logs()[m.ordinal()];
  }

  private boolean isBaseHardClearableForOverlap(Material m, MaterialTraits traits) {
    return isSoftClearableForOverlap(m, traits) || isHardClearableForOverlap(m, traits);
  }

  private int hardOverlapRadiusFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 3;
      case JUNGLE -> 6;
      case DARK_OAK -> 2;
      case PALE_OAK -> 2;
      default -> 2;
    };
  }

  private int hardClearMinYOffsetFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 4;
      case JUNGLE -> 0;
      default -> 3;
    };
  }

  private boolean isBottomDecorationThatMayReplaceSaplings(Material m) {
    return m == Material.VINE || m == Material.PALE_HANGING_MOSS;
  }

  private int overlapRadiusFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 6;
      case JUNGLE -> 10;
      case DARK_OAK -> 5;
      case PALE_OAK -> 5;
      default -> 4;
    };
  }

  private int overlapHeightFor(TreeType type) {
    return switch (type) {
      case MEGA_REDWOOD, MEGA_PINE -> 40;
      case JUNGLE -> 60;
      case DARK_OAK -> 20;
      case PALE_OAK -> 22;
      default -> 20;
    };
  }

  /**
   * The checks assume the clicked block is one of the four cells in a 2x2, with the group's
   * north-west corner at (0,0), (-1,0), (0,-1) or (-1,-1) from it.
   */
  private List<Block> find2x2SaplingCorners(Block b, Material type) {
    if (b == null || type == null) return List.of();
    World w = b.getWorld();
    int bx = b.getX();
    int by = b.getY();
    int bz = b.getZ();
    ObjectArrayList<Block> corners = new ObjectArrayList<>(4);

    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx, by, bz), type);
    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx - 1, by, bz), type);
    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx, by, bz - 1), type);
    tryAdd2x2SaplingCorner(corners, w.getBlockAt(bx - 1, by, bz - 1), type);
    return corners;
  }

  private void tryAdd2x2SaplingCorner(ObjectArrayList<Block> corners, Block corner, Material type) {
    if (is2x2Sapling(corner, type)) {
      corners.add(corner);
    }
  }

  /**
   * The block passed in is the corner with the lowest x and z. All four cells, including +x, +z
   * and the diagonal, must match the given sapling type.
   */
  private boolean is2x2Sapling(Block nw, Material type) {
    return nw.getType() == type
        && nw.getRelative(1, 0, 0).getType() == type
        && nw.getRelative(0, 0, 1).getType() == type
        && nw.getRelative(1, 0, 1).getType() == type;
  }

  private boolean forceGrowStemFruit(Block stem, Material fruitType, Material attachedStemType) {
    if (stem == null) return false;
    boolean changed = false;

    BlockData bd = stem.getBlockData();
    if (bd instanceof org.bukkit.block.data.Ageable age && age.getAge() < age.getMaximumAge()) {
      age.setAge(age.getMaximumAge());
      stem.setBlockData(age, false);
      changed = true;
    }

    // If a fruit is already next to the stem, only the age is raised, because a stem may attach to
    // just one fruit.
    if (isStemFruitPresent(stem, fruitType)) return changed;

    // Faces are tried in a fixed order (N, S, E, W). The fruit goes in the first air cell that has
    // a block below it other than air, water or lava.
    for (BlockFace f : HORIZONTAL_FACES) {
      Block target = stem.getRelative(f);
      if (target.getType().isAir()) {
        Block below = target.getRelative(BlockFace.DOWN);
        Material belowType = below.getType();
        if (!belowType.isAir()
            && belowType != Material.WATER
            && belowType != Material.LAVA) {

          target.setType(fruitType, false);

          // Switching to the attached type resets the block data, so the facing is set after the
          // swap and made to point at the new fruit.
          stem.setType(attachedStemType, false);
          BlockData newBd = stem.getBlockData();
          if (newBd instanceof Directional dir) {
            dir.setFacing(f);
            stem.setBlockData(dir, false);
          }
          return true;
        }
      }
    }
    return changed;
  }

  /**
   * Walks down while the block below has the same type, stopping at the world's minimum height.
   * The block returned is the lowest one in the column.
   */
  private Block getColumnBase(Block any, Material type) {
    if (any == null) return null;
    Block cur = any;
    World w = cur.getWorld();
    int minY = w.getMinHeight();
    while (cur.getY() > minY) {
      Block below = cur.getRelative(BlockFace.DOWN);
      if (below.getType() != type) break;
      cur = below;
    }
    return cur;
  }

  /**
   * Counts contiguous blocks of this type upward from the base. The count stops at hardCap or at
   * the world's max height, and a base that doesn't match gives 0.
   */
  private int getColumnHeight(Block base, Material type, int hardCap) {
    if (base == null) return 0;
    World w = base.getWorld();
    int maxY = w.getMaxHeight();
    Block cur = base;
    int h = 0;
    // h is checked after it is incremented, so a hardCap of 0 or less still returns 1 for a
    // matching base.
    while (cur.getY() < maxY && cur.getType() == type) {
      h++;
      if (h >= hardCap) break;
      cur = cur.getRelative(BlockFace.UP);
    }
    return h;
  }

}
