package main;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class GGQOL extends JavaPlugin implements Listener {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final Material[] MATERIALS = Material.values();
    private static final int MATERIAL_COUNT = GGQOL.MATERIALS.length;
    private static final EntityType[] ENTITY_TYPES = EntityType.values();

    // Per-material lookup tables, indexed by Material ordinal.
    private record MaterialTraits(boolean[] saplings, boolean[] leaves, boolean[] replaceableByTrees, boolean[] logs,
            boolean[] shulkerItems, boolean[] waterloggable) {}

    private volatile Sound[] animalFeedSounds = new Sound[GGQOL.ENTITY_TYPES.length];

    private boolean instantFurnace;
    private boolean instantSmoker;
    private boolean instantBlastFurnace;
    private boolean instantAnimals;

    private boolean animalsInstantGrow;
    private boolean animalsInstantTame;
    private boolean animalsResetBreedCooldown;
    private boolean animalsFeedUseShulkers;
    private boolean animalsFeedUseBundles;
    private int animalsFeedBundleMaxDepth;

    private int animalFeedCost;

    private boolean autoPlant;
    private boolean autoPlantAllowCreative;

    private NamespacedKey anvilCostLoreKey;

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnvilTakeResultStripCostLore(InventoryClickEvent e) {
        if (e == null) {
            return;
        }
        if (e.getView() == null) {
            return;
        }
        if (e.getView().getType() != InventoryType.ANVIL) {
            return;
        }
        // Raw slot 2 is the anvil result slot.
        if (e.getRawSlot() != 2) {
            return;
        }
        ItemStack item = e.getCurrentItem();
        if (GGQOL.this.isEmpty(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean tagged;
        try {
            tagged = meta.getPersistentDataContainer().has(anvilCostLoreKey, PersistentDataType.BYTE);
        } catch (RuntimeException ignored) {
            return;
        }
        if (!tagged) {
            return;
        }
        List<Component> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            List<Component> newLore = new ArrayList<>(lore);
            // The loop walks backward so that removing an entry does not shift the indices still
            // to be checked. Every line starting with "Cost: " is removed, not just the last one.
            for (int i = newLore.size() - 1; i >= 0; i--) {
                Component c = newLore.get(i);
                if (c != null) {
                    String plain = PLAIN.serialize(c);
                    if (plain != null && plain.startsWith("Cost: ")) {
                        newLore.remove(i);
                    }
                }
            }
            // An emptied list is stored as null so the item ends up with no lore rather than an
            // empty lore.
            meta.lore(newLore.isEmpty() ? null : newLore);
        }
        try {
            meta.getPersistentDataContainer().remove(anvilCostLoreKey);
        } catch (RuntimeException ignored) {
        }
        // The edited copy is written back to the slot, so the change reaches the item the player
        // actually picks up.
        item.setItemMeta(meta);
        e.setCurrentItem(item);
    }

    private boolean isInstantSmeltingEnabled(Material blockType) {
        if (blockType == Material.FURNACE) {
            return instantFurnace;
        }
        if (blockType == Material.SMOKER) {
            return instantSmoker;
        }
        if (blockType == Material.BLAST_FURNACE) {
            return instantBlastFurnace;
        }
        return false;
    }

    private void rebuildAnimalFeedSounds() {
        EntityType[] types = ENTITY_TYPES;
        Sound[] rebuilt = new Sound[types.length];
        for (EntityType type : types) {
            rebuilt[type.ordinal()] = resolveFeedSound(type);
        }
        // A full new array is built and then swapped in through the volatile field, so readers on
        // other threads see either the old table or the new one, never a half-filled one.
        this.animalFeedSounds = rebuilt;
    }

    private void rebuildMaterialTraits() {
        boolean[] saplings = new boolean[MATERIAL_COUNT];
        boolean[] leaves = new boolean[MATERIAL_COUNT];
        boolean[] replaceable = new boolean[MATERIAL_COUNT];
        boolean[] logs = new boolean[MATERIAL_COUNT];
        boolean[] shulkerItems = new boolean[MATERIAL_COUNT];
        boolean[] waterloggable = new boolean[MATERIAL_COUNT];
        // Each tag lookup has its own guard, so one failing tag only leaves its own flag false and
        // the other tables still fill in.
        for (Material material : MATERIALS) {
            int ordinal = material.ordinal();
            try {
                saplings[ordinal] = material == Material.BAMBOO_SAPLING || Tag.SAPLINGS.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                leaves[ordinal] = Tag.LEAVES.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                replaceable[ordinal] = Tag.REPLACEABLE_BY_TREES.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                logs[ordinal] = Tag.LOGS.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                shulkerItems[ordinal] = Tag.ITEMS_SHULKER_BOXES.isTagged(material);
            } catch (RuntimeException ignored) {
            }
            try {
                // Only blocks can create block data. Non-block materials stay false without the
                // call being made.
                waterloggable[ordinal] = material.isBlock() && material.createBlockData() instanceof Waterlogged;
            } catch (RuntimeException ignored) {
                waterloggable[ordinal] = false;
            }
        }
        materialTraits = new MaterialTraits(saplings, leaves, replaceable, logs, shulkerItems, waterloggable);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInstantTame(PlayerInteractAtEntityEvent e) {
        if (!instantAnimals) {
            return;
        }
        if (!animalsInstantTame) {
            return;
        }
        Player p = e.getPlayer();
        if (p == null) {
            return;
        }
        if (p.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        Entity clicked = e.getRightClicked();

        // Only untamed tameables are affected. Taming happens on any right-click, no matter what
        // item is held, and this runs at MONITOR priority.
        if (clicked instanceof Tameable t) {
            if (t.isTamed()) {
                return;
            }
            try {
                t.setOwner(p);
                t.setTamed(true);
                clicked.getWorld().spawnParticle(Particle.HEART, clicked.getLocation().add(0, 0.8, 0),
                        10, 0.35, 0.35, 0.35, 0.0);
                Sound s = soundByKey("entity.player.levelup");
                if (s != null) {
                    clicked.getWorld().playSound(clicked.getLocation(), s, SoundCategory.NEUTRAL, 0.7f, 1.4f);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEggHatchInstantGrow(CreatureSpawnEvent e) {
        if (!instantAnimals) {
            return;
        }
        if (!animalsInstantGrow) {
            return;
        }
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.EGG) {
            return;
        }

        if (e.getEntity() instanceof Chicken c) {
            if (c.isAdult()) {
                return;
            }
            // The adult change is scheduled on the chick's own scheduler because it runs during
            // the spawn event, before the entity is fully in the world.
            c.getScheduler().run(this, task -> {
                try {
                    c.setAdult();
                    c.setAge(0);
                } catch (RuntimeException ignored) {
                }
            }, null);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalFeed(PlayerInteractAtEntityEvent e) {
        if (!instantAnimals) {
            return;
        }

        if (!(e.getRightClicked() instanceof Animals animal)) {
            return;
        }

        Player player = e.getPlayer();
        if (player == null) {
            return;
        }

        // Untamed tameable animals are skipped, so feeding them does not interfere with vanilla
        // taming.
        if (animal instanceof Tameable tame) {
            if (!tame.isTamed()) {
                return;
            }
        }

        EquipmentSlot hand = e.getHand();
        if (hand == null) {
            return;
        }
        // An off-hand event is dropped when the main hand already holds a breed item, because the
        // main-hand event handles that feed. Without this check one click could charge twice.
        if (hand == EquipmentSlot.OFF_HAND) {
            ItemStack main = player.getInventory().getItemInMainHand();
            if (!GGQOL.this.isEmpty(main)) {
                if (animal.isBreedItem(main)) {
                    return;
                }
            }
        }

        ItemStack held = hand == EquipmentSlot.HAND
                ? player.getInventory().getItemInMainHand()
                : player.getInventory().getItemInOffHand();
        if (GGQOL.this.isEmpty(held)) {
            return;
        }

        if (!animal.isBreedItem(held)) {
            return;
        }

        if (!animal.isAdult()) {
            return;
        }

        if (animal.isLoveMode()) {
            return;
        }

        // With a cost of 1 or less this handler leaves the interaction to vanilla, which already
        // takes one item. Only a higher cost is charged here.
        int cost = getAnimalFeedCost();
        if (cost <= 1) {
            return;
        }

        boolean creative = player.getGameMode() == GameMode.CREATIVE;
        // The total is checked before anything is taken, so a player who cannot pay the full cost
        // loses nothing. The feed is cancelled so vanilla does not charge a single item either.
        if (!creative) {
            Material payType = held.getType();
            int haveTotal = countMaterialInInventoryAndShulkersUpTo(player.getInventory(), payType, cost, animalsFeedUseShulkers, animalsFeedUseBundles, animalsFeedBundleMaxDepth);
            if (haveTotal < cost) {
                e.setCancelled(true);
                return;
            }
        }

        // The event is cancelled even on success so vanilla does not also consume an item or set
        // love mode. From here on this handler does both.
        e.setCancelled(true);

        if (!creative) {
            int need = cost;

            // The held stack pays first. For example, with a cost of 5 and 3 in hand, the hand is
            // emptied and 2 more are taken from the inventory.
            int fromHand = Math.min(need, held.getAmount());
            if (fromHand > 0) {
                ItemStack newHeld = held.clone();
                newHeld.setAmount(newHeld.getAmount() - fromHand);
                if (hand == EquipmentSlot.HAND) {
                    player.getInventory().setItemInMainHand(newHeld.getAmount() <= 0 ? null : newHeld);
                } else {
                    player.getInventory().setItemInOffHand(newHeld.getAmount() <= 0 ? null : newHeld);
                }
                need -= fromHand;
            }

            if (need > 0) {
                boolean removed = removeMaterialFromInventoryAndShulkers(player.getInventory(), held.getType(), need, animalsFeedUseShulkers, animalsFeedUseBundles, animalsFeedBundleMaxDepth);
                if (!removed) {
                    return;
                }
            }
        }

        final UUID playerId = player.getUniqueId();

        // Entity state is changed on the animal's own scheduler so the change runs on the thread
        // that owns the entity.
        animal.getScheduler().run(this, task -> {
            try {
                try {
                    // An animal that cannot breed is made breedable again, with its age lock
                    // lifted, so paying the cost always puts it into love mode.
                    if (!animal.canBreed()) {
                        animal.setAgeLock(false);
                        animal.setBreed(true);
                    }
                } catch (RuntimeException ignored) {
                }

                try {
                    animal.setBreedCause(playerId);
                } catch (RuntimeException ignored) {
                }

                // 600 ticks is 30 seconds of love mode.
                animal.setLoveModeTicks(600);

                Sound feedSound = getFeedSound(animal);
                animal.getWorld().playSound(animal.getLocation(), feedSound, SoundCategory.NEUTRAL, 1.0f, 1.0f);
                spawnBreedHearts(animal);
            } catch (RuntimeException ignored) {
            }
        }, null);
    }

    private int getAnimalFeedCost() {
        return animalFeedCost;
    }

    private void spawnBreedHearts(Animals animal) {
        animal.getWorld().spawnParticle(Particle.HEART,
                animal.getLocation().add(0, 0.6, 0),
                8, 0.35, 0.35, 0.35, 0.0);
    }

    /**
     * The lookup tries the type's eat sound, then its ambient sound, then the generic eat sound
     * from the registry, and finally the enum constant. It always returns a sound, never null.
     */
    private Sound resolveFeedSound(EntityType type) {
        String typeKey = type.name().toLowerCase(Locale.ROOT);

        Sound eat = soundByKey("entity." + typeKey + ".eat");
        if (eat != null) return eat;

        Sound ambient = soundByKey("entity." + typeKey + ".ambient");
        if (ambient != null) return ambient;

        Sound genericEat = soundByKey("entity.generic.eat");
        if (genericEat != null) return genericEat;

        return Sound.ENTITY_GENERIC_EAT;
    }

    private Sound getFeedSound(Animals animal) {
        int ordinal = animal.getType().ordinal();
        Sound[] cached = animalFeedSounds;
        if (ordinal >= 0 && ordinal < cached.length && cached[ordinal] != null) {
            return cached[ordinal];
        }
        return Sound.ENTITY_GENERIC_EAT;
    }

    private Sound soundByKey(String key) {
        return Registry.SOUND_EVENT.get(NamespacedKey.minecraft(key));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAnimalBreed(EntityBreedEvent e) {
        if (!instantAnimals) {
            return;
        }

        LivingEntity child = e.getEntity();
        LivingEntity mom = e.getMother();
        LivingEntity dad = e.getFather();

        if (animalsInstantGrow && child instanceof Ageable a) {
            a.getScheduler().run(this, task -> {
                try {
                    a.setAgeLock(false);
                    // For a Breedable child, only the breed flag is set and it is not forced to
                    // adult. Any other Ageable child is made an adult with age 0.
                    if (a instanceof Breedable b) {
                        b.setBreed(true);
                    } else {
                        a.setAdult();
                        a.setAge(0);
                    }
                } catch (RuntimeException ignored) {
                }
            }, null);
        }

        if (this.animalsResetBreedCooldown) {
            if (mom instanceof Animals am) {
                am.getScheduler().run(this, task -> {
                    try {
                        // Setting love-mode ticks to 0 on both parents right after breeding leaves
                        // them ready to be fed again at once.
                        am.setLoveModeTicks(0);
                    } catch (RuntimeException ignored) {
                    }
                }, null);
            }
            if (dad instanceof Animals ad) {
                ad.getScheduler().run(this, task -> {
                    try {
                        ad.setLoveModeTicks(0);
                    } catch (RuntimeException ignored) {
                    }
                }, null);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCropBreak(BlockBreakEvent e) {
        if (!autoPlant) {
            return;
        }

        Player player = e.getPlayer();
        if (player == null) {
            return;
        }

        if (!autoPlantAllowCreative && player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        Block block = e.getBlock();
        if (block == null) {
            return;
        }

        Material cropType = block.getType();

        if (cropType == Material.SUGAR_CANE) {
            handleColumnPlantBreak(e, player, block, Material.SUGAR_CANE);
            return;
        }
        if (cropType == Material.CACTUS) {
            handleColumnPlantBreak(e, player, block, Material.CACTUS);
            return;
        }

        Material seedType = getReplantSeedForCrop(cropType);
        if (seedType == null) {
            return;
        }

        Material plantType = getReplantPlantForCrop(cropType);
        if (plantType == null) {
            return;
        }

        Block soilBlock = block.getRelative(BlockFace.DOWN);
        Material soil = soilBlock.getType();

        // Nether wart is replanted only on soul sand. Every other crop is replanted only on
        // farmland.
        if (plantType == Material.NETHER_WART) {
            if (soil != Material.SOUL_SAND) {
                return;
            }
        } else {
            if (soil != Material.FARMLAND) {
                return;
            }
        }

        BlockData data = block.getBlockData();
        // An age-based crop that is not fully grown is left to vanilla, so breaking it early
        // neither replants it nor costs a seed.
        if (isAgeBasedCrop(cropType) && data instanceof org.bukkit.block.data.Ageable age) {
            if (age.getAge() < age.getMaximumAge()) {
                return;
            }
        }

        ItemStack tool = player.getInventory().getItemInMainHand();
        Collection<ItemStack> dropsCol = block.getDrops(tool, player);
        if (dropsCol == null || dropsCol.isEmpty()) {
            return;
        }

        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack st : dropsCol) {
            if (!GGQOL.this.isEmpty(st)) {
                drops.add(st.clone());
            }
        }
        if (drops.isEmpty()) {
            return;
        }

        boolean paid = removeOneFromDrops(drops, seedType);

        // In creative mode a missing seed is not charged. Elsewhere, without a seed from the drops
        // or the inventory, the break is left to vanilla and nothing is replanted.
        if (!paid) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                paid = true;
            } else {
                paid = takeOneFromInventory(player, seedType);
            }
        }

        if (!paid) {
            return;
        }

        // Vanilla drops and experience are switched off because the cloned drops, minus the seed
        // used to replant, are handed out below instead.
        e.setDropItems(false);
        e.setExpToDrop(0);

        Location loc = block.getLocation();
        for (ItemStack st : drops) {
            if (GGQOL.this.isEmpty(st)) continue;
            giveToPlayerThenShulkersThenDrop(player, st, loc);
        }

        startReplantTask(block, plantType);
    }

    private void handleColumnPlantBreak(BlockBreakEvent e, Player player, Block broken, Material plantType) {
        if (broken == null || player == null) {
            return;
        }
        if (broken.getType() != plantType) {
            return;
        }

        int x = broken.getX();
        int z = broken.getZ();
        // Neighbouring chunks must belong to this thread's region before touching them.
        if (!Bukkit.isOwnedByCurrentRegion(broken.getWorld(), (x - 1) >> 4, (z - 1) >> 4, (x + 1) >> 4, (z + 1) >> 4)) {
            return;
        }

        // A lone block counts as single when neither neighbour is the same plant. A single block
        // is never replanted, so breaking a one-tall plant still removes it for good.
        boolean single = broken.getRelative(BlockFace.UP).getType() != plantType
                && broken.getRelative(BlockFace.DOWN).getType() != plantType;

        boolean isBase = isColumnBase(broken, plantType);
        boolean canReplant = isBase && !single && canReplantBase(broken, plantType);

        List<Block> toRemove = new ArrayList<>();
        Block cur = broken;
        // The scan runs upward from the broken block only. Blocks below it stay in place, and if
        // the break is above the base the column keeps its stump.
        while (cur.getType() == plantType) {
            toRemove.add(cur);
            cur = cur.getRelative(BlockFace.UP);
        }

        // Breaking cactus from the base also collects a flower on top, which would otherwise be
        // left floating.
        if (plantType == Material.CACTUS && cur.getType() == Material.CACTUS_FLOWER) {
            toRemove.add(cur);
        }

        ItemStack tool = player.getInventory().getItemInMainHand();

        List<ItemStack> drops = new ArrayList<>();
        for (Block b : toRemove) {
            Collection<ItemStack> dc = b.getDrops(tool, player);
            if (dc == null) continue;
            for (ItemStack st : dc) {
                if (!GGQOL.this.isEmpty(st)) drops.add(st.clone());
            }
        }

        boolean willReplant = false;
        if (canReplant) {
            if (player.getGameMode() == GameMode.CREATIVE) {
                willReplant = true;
            } else {
                // A seed is taken from the drops first so that a normal harvest pays for itself.
                // Only when the drops hold none is one taken from the inventory.
                boolean paid = removeOneFromDrops(drops, plantType);
                if (!paid) {
                    paid = takeOneFromInventory(player, plantType);
                }
                willReplant = paid;
            }
        }

        // The vanilla break is cancelled because this method removes every block in the column
        // itself and hands out the combined drops.
        e.setCancelled(true);

        // Blocks are cleared from the top down so that removing a lower block never pops the ones
        // above it as ordinary drops first. Those drops were already gathered into the list by
        // hand.
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            toRemove.get(i).setType(Material.AIR, true);
        }

        // Cactus drops go to the player's location rather than the block, so that when the player
        // is out of room the spill does not land on the cactus.
        Location dropAt = (plantType == Material.CACTUS) ? player.getLocation() : broken.getLocation();

        for (ItemStack st : drops) {
            if (GGQOL.this.isEmpty(st)) continue;
            giveToPlayerThenShulkersThenDrop(player, st, dropAt);
        }

        if (willReplant) {
            startReplantTask(broken, plantType);
        }
    }

    private boolean isColumnBase(Block b, Material type) {
        if (b == null) {
            return false;
        }
        Block below = b.getRelative(BlockFace.DOWN);
        return below.getType() != type;
    }

    private boolean canReplantBase(Block base, Material type) {
        if (base == null) {
            return false;
        }
        if (type == Material.SUGAR_CANE) {
            return canReplantSugarCaneBase(base);
        }
        if (type == Material.CACTUS) {
            return canReplantCactusBase(base);
        }
        return false;
    }

    private boolean canReplantSugarCaneBase(Block base) {
        Block below = base.getRelative(BlockFace.DOWN);
        Material soil = below.getType();

        // This is the list of soils that count as a sugar cane base. The soil must also have water
        // beside it on at least one horizontal side.
        if (soil != Material.SAND && soil != Material.RED_SAND && soil != Material.DIRT && soil != Material.GRASS_BLOCK
                && soil != Material.COARSE_DIRT && soil != Material.PODZOL && soil != Material.ROOTED_DIRT
                && soil != Material.MUD && soil != Material.MYCELIUM && soil != Material.MOSS_BLOCK) {
            return false;
        }

        BlockData bd = below.getBlockData();
        // A waterlogged soil block is refused even if it is on the list.
        if (bd instanceof Waterlogged wl && wl.isWaterlogged()) {
            return false;
        }

        return isWaterLike(below.getRelative(BlockFace.NORTH))
                || isWaterLike(below.getRelative(BlockFace.SOUTH))
                || isWaterLike(below.getRelative(BlockFace.EAST))
                || isWaterLike(below.getRelative(BlockFace.WEST));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSugarCanePlaceInWater(BlockPlaceEvent e) {
        if (e == null) {
            return;
        }
        Block placed = e.getBlockPlaced();
        if (placed == null) {
            return;
        }
        if (placed.getType() != Material.SUGAR_CANE) {
            return;
        }
        BlockState replaced = e.getBlockReplacedState();
        if (replaced == null) {
            return;
        }
        Material rt = replaced.getType();

        // Sugar cane is not allowed to replace water, water plants, or any waterlogged block.
        // Otherwise it could be placed straight into water.
        if (rt == Material.WATER || rt == Material.BUBBLE_COLUMN) {
            e.setCancelled(true);
            return;
        }
        if (rt == Material.SEAGRASS || rt == Material.TALL_SEAGRASS || rt == Material.KELP || rt == Material.KELP_PLANT) {
            e.setCancelled(true);
            return;
        }

        // The precomputed table skips the block-data read for any material that can never be
        // waterlogged.
        if (!this.materialTraits.waterloggable()[rt.ordinal()]) {
            return;
        }
        try {
            BlockData bd = replaced.getBlockData();
            if (bd instanceof Waterlogged wl) {
                if (wl.isWaterlogged()) {
                    e.setCancelled(true);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    private boolean isWaterLike(Block b) {
        if (b == null) {
            return false;
        }
        Material t = b.getType();
        if (t == Material.WATER) {
            return true;
        }
        // The same table makes non-waterloggable blocks return false without reading their block
        // data.
        if (!this.materialTraits.waterloggable()[t.ordinal()]) {
            return false;
        }
        BlockData bd = b.getBlockData();
        return bd instanceof Waterlogged wl && wl.isWaterlogged();
    }

}
