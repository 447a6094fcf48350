package main;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ShulkerBox;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class GGQOL extends JavaPlugin implements Listener {
private static final boolean[] ARMOR_MATERIALS = new boolean[MATERIAL_COUNT];

	private static final class DurabilityCooldown {
		volatile long lastWarnNanos;
	}

	private final ConcurrentHashMap<UUID, DurabilityCooldown> durabilityWarnCooldown = new ConcurrentHashMap<>();

	private final Set<UUID> armorNearBreakDamagePass = ConcurrentHashMap.newKeySet();

	private boolean preventArmorBreak;
	private boolean inventoryTotem;
	private boolean inventoryTotemUseShulkers;
	private boolean inventoryTotemUseBundles;
	private boolean inventoryTotemCheckEnderChest;
	private boolean inventoryTotemSkipIfHeld;
	private int inventoryTotemBundleMaxDepth;

	private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, PinnedDrop>> pistonDropPins = new ConcurrentHashMap<>();


	// Re-applies the damage with the armor temporarily removed, so nearly broken armor takes no wear.
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onArmorNearBreakLetDamageThrough(EntityDamageEvent e) {
		if (!preventArmorBreak) return;
		if (e == null) return;

		if (!(e.getEntity() instanceof Player p)) return;
		if (p.getGameMode() == GameMode.CREATIVE) return;
		if (p.getGameMode() == GameMode.SPECTATOR) return;
		if (!hasNearBreakingArmor(p)) return;

		double raw;
		try {
			raw = e.getDamage();
		} catch (RuntimeException ignored) {
			return;
		}
		if (raw <= 0.0d) return;

		DamageSource src;
		try {
			src = e.getDamageSource();
		} catch (RuntimeException ignored) {
			return;
		}
		if (src == null) return;

		UUID pid = p.getUniqueId();
		// The set marks players whose damage is being re-applied; p.damage below fires this
		// handler again, and a failed add ends that nested call so it passes through untouched.
		boolean alreadyBypassing = !armorNearBreakDamagePass.add(pid);
		if (alreadyBypassing) return;

		ItemStack[] savedArmor = null;
		try {
			// The original hit is cancelled first so the player is not damaged twice: once here
			// and once by the re-applied call.
			e.setCancelled(true);

			// Armor is copied before it is cleared so the finally block can put back the same
			// pieces even if the re-applied damage throws.
			savedArmor = cloneItems(p.getInventory().getArmorContents());
			// An empty four-slot array strips every armor piece, so the re-applied hit reaches the
			// player unreduced and no armor item loses durability.
			p.getInventory().setArmorContents(new ItemStack[4]);

			p.damage(raw, src);

			playRepairWarn(p);
		} catch (RuntimeException ignored) {
		} finally {
			// Restoring armor and clearing the pass flag happen in finally, so a failure mid-way
			// never leaves the player without armor or stuck in the pass set.
			try {
				if (savedArmor != null) {
					p.getInventory().setArmorContents(savedArmor);
					try {
						p.updateInventory();
					} catch (RuntimeException ignored) {
					}
				}
			} catch (RuntimeException ignored) {
			}
			// Removing the id last keeps the guard active for the whole nested damage call.
			armorNearBreakDamagePass.remove(pid);
		}
	}

	private boolean hasNearBreakingArmor(Player p) {
		if (p == null) return false;
		ItemStack[] armor;
		try {
			armor = p.getInventory().getArmorContents();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (armor == null) return false;

		for (ItemStack it : armor) {
			if (isEmpty(it)) continue;
			if (!isArmorMaterial(it.getType())) continue;
			// A threshold of 1 means armor with one or zero durability points left counts as near
			// breaking.
			if (isNearBreaking(it, 1)) return true;
		}
		return false;
	}

	private boolean isNearBreaking(ItemStack item, int remaining) {
		if (isEmpty(item)) return false;
		int max;
		try {
			max = item.getType().getMaxDurability();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (max <= 0) return false;

		ItemMeta meta = item.getItemMeta();
		if (!(meta instanceof Damageable dmg)) return false;
		try {
			if (meta.isUnbreakable()) return false;
		} catch (RuntimeException ignored) {
		}

		int cur;
		try {
			cur = dmg.getDamage();
		} catch (RuntimeException ignored) {
			return false;
		}

		// Example: max 363 and damage 362 leave 1, which meets a need of 1 and returns true.
		int left = max - cur;
		// Values of remaining below 1 are raised to 1, so an item is always flagged at its last
		// point.
		int need = Math.max(1, remaining);
		return left <= need;
	}

	private void setItemDamageSafe(ItemStack stack, int newDamage) {
		if (isEmpty(stack)) return;
		ItemMeta meta = stack.getItemMeta();
		if (!(meta instanceof Damageable dmg)) return;
		// Negative damage is clamped to 0, an undamaged item.
		if (newDamage < 0) newDamage = 0;
		try {
			dmg.setDamage(newDamage);
			stack.setItemMeta(dmg);
		} catch (RuntimeException ignored) {
		}
	}

	private boolean isArmorMaterial(Material m) {
		return m != null && ARMOR_MATERIALS[m.ordinal()];
	}

	private boolean isProtectedToolNearBreaking(ItemStack it, int remaining) {
		if (isEmpty(it)) return false;
		Material m = it.getType();
		if (m == null) return false;

		// Armor and elytra are left out here; armor is handled by the damage re-apply path.
		if (isArmorMaterial(m)) return false;
		if (m == Material.ELYTRA) return false;

		int max;
		try {
			max = m.getMaxDurability();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (max <= 0) return false;

		ItemMeta meta = it.getItemMeta();
		if (!(meta instanceof Damageable damageable)) return false;
		try {
			if (meta.isUnbreakable()) return false;
		} catch (RuntimeException ignored) {
		}

		int damage;
		try {
			damage = damageable.getDamage();
		} catch (RuntimeException ignored) {
			return false;
		}
		return (max - damage) <= Math.max(1, remaining);
	}

	private void playRepairWarn(Player p) {
		if (p == null) return;
		long now = System.nanoTime();
		UUID id = p.getUniqueId();
		DurabilityCooldown cooldown = durabilityWarnCooldown.computeIfAbsent(id, uuid -> new DurabilityCooldown());
		// Warnings are rate-limited per player to one every 1.2 seconds (1_200_000_000 ns); a
		// value of 0 means no warning has played yet.
		if (cooldown.lastWarnNanos != 0L && (now - cooldown.lastWarnNanos) < 1_200_000_000L) return;
		cooldown.lastWarnNanos = now;
		try {
			p.playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 0.9f, 1.2f);
		} catch (RuntimeException ignored) {
		}
	}


	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onInventoryTotemPreventDeath(EntityDamageEvent e) {
		if (!inventoryTotem) return;
		if (e == null) return;

		if (!(e.getEntity() instanceof Player p)) return;
		if (p.getGameMode() == GameMode.SPECTATOR) return;
		if (inventoryTotemSkipIfHeld && isHoldingTotem(p)) return;

		double health;
		double finalDamage;
		try {
			health = p.getHealth();
			finalDamage = e.getFinalDamage();
		} catch (RuntimeException ignored) {
			return;
		}
		if (health <= 0.0d) return;
		// Only a hit that would bring health to zero or below triggers a rescue; any hit leaving
		// health above zero passes.
		if ((health - finalDamage) > 0.0d) return;

		boolean used = consumeOneTotemFromPlayerStorage(p);
		if (!used) return;

		// The event is cancelled only after a totem was actually removed, so a failed search still
		// lets the player die.
		e.setCancelled(true);

		applyTotemRescueEffects(p);

		try {
			p.updateInventory();
		} catch (RuntimeException ignored) {
		}
	}

	private boolean isHoldingTotem(Player p) {
		if (p == null) return false;
		ItemStack main;
		ItemStack off;
		try {
			main = p.getInventory().getItemInMainHand();
			off = p.getInventory().getItemInOffHand();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (!isEmpty(main) && main.getType() == Material.TOTEM_OF_UNDYING) return true;
		if (!isEmpty(off) && off.getType() == Material.TOTEM_OF_UNDYING) return true;
		return false;
	}

	private boolean consumeOneTotemFromPlayerStorage(Player p) {
		if (p == null) return false;

		try {
			// The player's own inventory is searched before the ender chest, and the ender chest
			// only when enabled.
			if (tryConsumeTotemInInventory(p.getInventory(), inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemBundleMaxDepth)) {
				return true;
			}
		} catch (RuntimeException ignored) {
		}

		if (!inventoryTotemCheckEnderChest) return false;
		try {
			Inventory ec = p.getEnderChest();
			return tryConsumeTotemInInventory(ec, inventoryTotemUseShulkers, inventoryTotemUseBundles, inventoryTotemBundleMaxDepth);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private boolean tryConsumeTotemInInventory(Inventory inv, boolean useShulkers, boolean useBundles, int bundleDepth) {
		if (inv == null) return false;
		int size;
		try {
			size = inv.getSize();
		} catch (RuntimeException ignored) {
			return false;
		}

		// Search order within one inventory: loose totems, then bundles, then shulker boxes, so
		// containers are only opened when no loose totem exists.
		for (int i = 0; i < size; i++) {
			ItemStack it = null;
			try {
				it = inv.getItem(i);
			} catch (RuntimeException ignored) {
			}
			if (isEmpty(it)) continue;
			if (it.getType() != Material.TOTEM_OF_UNDYING) continue;
			if (consumeOneInInventorySlot(inv, i, it)) return true;
		}

		if (useBundles && bundleDepth > 0) {
			for (int i = 0; i < size; i++) {
				ItemStack it = null;
				try {
					it = inv.getItem(i);
				} catch (RuntimeException ignored) {
				}
				if (isEmpty(it) || !isBundleItem(it)) continue;

				// Work happens on a clone and is written back with setItem, so the slot is
				// unchanged when no totem is found inside.
				ItemStack updated = it.clone();
				if (!consumeOneTotemFromBundleItem(updated, bundleDepth)) continue;
				try {
					inv.setItem(i, updated);
					return true;
				} catch (RuntimeException ignored) {
				}
			}
		}

		if (useShulkers) {
			for (int i = 0; i < size; i++) {
				ItemStack it = null;
				try {
					it = inv.getItem(i);
				} catch (RuntimeException ignored) {
				}
				if (!isShulkerBoxItem(it)) continue;

				ItemStack updated = it.clone();
				// Shulker contents may themselves hold bundles, which are searched at the same
				// bundle depth.
				if (!consumeOneTotemFromShulkerItem(updated, useBundles, bundleDepth)) continue;

				try {
					inv.setItem(i, updated);
					return true;
				} catch (RuntimeException ignored) {
				}
			}
		}

		return false;
	}

	private boolean consumeOneInInventorySlot(Inventory inv, int slot, ItemStack it) {
		if (inv == null) return false;
		if (slot < 0) return false;
		if (isEmpty(it)) return false;
		int amt = it.getAmount();
		try {
			// A stack of one empties the slot; larger stacks are replaced by a clone one smaller.
			if (amt <= 1) {
				inv.setItem(slot, null);
			} else {
				ItemStack ns = it.clone();
				ns.setAmount(amt - 1);
				inv.setItem(slot, ns);
			}
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private boolean consumeOneTotemFromShulkerItem(ItemStack boxItem, boolean useBundles, int bundleDepth) {
		if (!isShulkerBoxItem(boxItem)) return false;

		ItemMeta meta = boxItem.getItemMeta();
		if (!(meta instanceof BlockStateMeta bsm)) return false;

		org.bukkit.block.BlockState st = bsm.getBlockState();
		if (!(st instanceof ShulkerBox shulker)) return false;

		Inventory shInv;
		try {
			shInv = shulker.getInventory();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (shInv == null) return false;

		int size;
		try {
			size = shInv.getSize();
		} catch (RuntimeException ignored) {
			return false;
		}

		for (int i = 0; i < size; i++) {
			ItemStack it = null;
			try {
				it = shInv.getItem(i);
			} catch (RuntimeException ignored) {
			}
			if (isEmpty(it)) continue;
			if (it.getType() != Material.TOTEM_OF_UNDYING) continue;

			if (!consumeOneInInventorySlot(shInv, i, it)) continue;

			try {
				// Changing the shulker inventory edits only the block state; it is stored back
				// into the meta and the meta into the item for the change to stick.
				bsm.setBlockState(shulker);
				return boxItem.setItemMeta(bsm);
			} catch (RuntimeException ignored) {
				return false;
			}
		}

		if (useBundles && bundleDepth > 0) {
			for (int i = 0; i < size; i++) {
				ItemStack it = null;
				try {
					it = shInv.getItem(i);
				} catch (RuntimeException ignored) {
				}
				if (isEmpty(it) || !isBundleItem(it)) continue;

				ItemStack updated = it.clone();
				if (!consumeOneTotemFromBundleItem(updated, bundleDepth)) continue;
				try {
					shInv.setItem(i, updated);
					bsm.setBlockState(shulker);
					return boxItem.setItemMeta(bsm);
				} catch (RuntimeException ignored) {
					return false;
				}
			}
		}

		return false;
	}

	private boolean consumeOneTotemFromBundleItem(ItemStack bundleItem, int depth) {
		if (isEmpty(bundleItem)) return false;
		if (!isBundleItem(bundleItem)) return false;
		if (depth <= 0) return false;

		ItemMeta meta = bundleItem.getItemMeta();
		if (!(meta instanceof BundleMeta bm)) return false;

		List<ItemStack> items;
		try {
			items = bm.getItems();
		} catch (RuntimeException ignored) {
			return false;
		}
		if (items == null || items.isEmpty()) return false;

		// Items are cloned into a new list so a failed or partial change never alters the bundle's
		// current contents.
		List<ItemStack> newItems = new ArrayList<>(items.size());
		for (ItemStack it : items) {
			newItems.add(it == null ? null : it.clone());
		}

		for (int i = 0; i < newItems.size(); i++) {
			ItemStack inside = newItems.get(i);
			if (isEmpty(inside)) continue;

			if (inside.getType() == Material.TOTEM_OF_UNDYING) {
				int amt = inside.getAmount();
				if (amt <= 1) {
					// Removing the entry is safe mid-loop because the method returns right after.
					newItems.remove(i);
				} else {
					inside.setAmount(amt - 1);
					newItems.set(i, inside);
				}
				return commitBundleItems(bundleItem, bm, newItems);
			}

			// Nested bundles are searched only while depth stays above 1, so depth limits how many
			// bundle levels are opened; depth 1 checks only the outer bundle.
			if (isBundleItem(inside) && depth > 1) {
				ItemStack updated = inside.clone();
				if (consumeOneTotemFromBundleItem(updated, depth - 1)) {
					newItems.set(i, updated);
					return commitBundleItems(bundleItem, bm, newItems);
				}
			}
		}

		return false;
	}

	private void applyTotemRescueEffects(Player p) {
		if (p == null) return;

		double maxHealth = 20.0d;
		try {
			AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
			if (attr != null) maxHealth = attr.getValue();
		} catch (RuntimeException ignored) {
		}
		// Max health is kept at least 1 so the rescued player is set to a valid, positive health.
		if (maxHealth < 1.0d) maxHealth = 1.0d;

		try {
			p.setHealth(Math.min(1.0d, maxHealth));
		} catch (RuntimeException ignored) {
		}

		try {
			// All active effects are cleared before the rescue effects are added, as with a held
			// totem.
			for (PotionEffect eff : p.getActivePotionEffects()) {
				if (eff == null) continue;
				p.removePotionEffect(eff.getType());
			}
		} catch (RuntimeException ignored) {
		}

		try {
			p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 800, 1, true, true));
		} catch (RuntimeException ignored) {
		}
		try {
			p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 100, 1, true, true));
		} catch (RuntimeException ignored) {
		}
		try {
			p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0, true, true));
		} catch (RuntimeException ignored) {
		}

		try {
			// 40 ticks of damage immunity stop a follow-up hit in the same moment from killing the
			// rescued player.
			p.setNoDamageTicks(40);
		} catch (RuntimeException ignored) {
		}
		try {
			// Resetting fall distance stops a fall in progress from dealing lethal damage again on
			// landing.
			p.setFallDistance(0.0f);
		} catch (RuntimeException ignored) {
		}

		try {
			p.playEffect(EntityEffect.PROTECTED_FROM_DEATH);
		} catch (RuntimeException ignored) {
		}
		try {
			p.getWorld().playSound(p.getLocation(), Sound.ITEM_TOTEM_USE, SoundCategory.PLAYERS, 1.0f, 1.0f);
		} catch (RuntimeException ignored) {
		}
		try {
			p.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, p.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.1);
		} catch (RuntimeException ignored) {
		}
	}


	private static long posKey(Block b) {
		return posKey(b.getX(), b.getY(), b.getZ());
	}

	// Packs x (26 bits), z (26 bits) and y (12 bits) into one long.
	private static long posKey(int x, int y, int z) {
		// x and z keep 26 low bits and y 12; the unpack methods sign-extend, so x and z in
		// [-33554432, 33554431] and y in [-2048, 2047] round-trip. Example: y = -64 is stored as
		// 0xFC0 and unpacks back to -64.
		return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
	}

	private static int unpackBlockX(long key) {
		return (int) (key >> 38);
	}

	private static int unpackBlockY(long key) {
		// Shifting left 52 then arithmetically right 52 sign-extends the low 12 bits of y.
		return (int) ((key << 52) >> 52);
	}

	private static int unpackBlockZ(long key) {
		// Shifting left 26 drops the x bits; the arithmetic right shift by 38 sign-extends z.
		return (int) ((key << 26) >> 38);
	}

	private static long packXZ(int x, int z) {
		// z is masked to 32 bits so a negative z does not fill the x half with ones.
		return (((long) x) << 32) | (z & 0xFFFFFFFFL);
	}

	private static int unpackX(long key) {
		return (int) (key >> 32);
	}

	private static int unpackZ(long key) {
		return (int) key;
	}

	private static boolean isPistonHarvestPlant(Material type) {
		return type == Material.SUGAR_CANE || type == Material.BAMBOO || type == Material.BAMBOO_SAPLING;
	}

	private static boolean isPistonHarvestColumnBlock(Material type, Material itemType) {
		if (itemType == Material.SUGAR_CANE) return type == Material.SUGAR_CANE;
		if (itemType == Material.BAMBOO) return type == Material.BAMBOO || type == Material.BAMBOO_SAPLING;
		return false;
	}

	private Location getPinLocationForPistonPlant(Block anyPlant, Material itemType) {
		if (anyPlant == null) return null;
		Block base = itemType == Material.BAMBOO ? getBambooBaseBlock(anyPlant) : getColumnBase(anyPlant, Material.SUGAR_CANE);
		if (base == null) return null;
		return base.getLocation().add(0.5, 0.2, 0.5);
	}

	private static PinnedDrop getMatchingPinnedDrop(ConcurrentHashMap<Long, PinnedDrop> map, long key, Material itemType) {
		PinnedDrop pinned = map.get(key);
		// A pin is only returned when its item type matches, so a sugar cane pin never absorbs
		// bamboo drops at the same key.
		return pinned != null && pinned.itemType == itemType ? pinned : null;
	}

	private static boolean isPinnedDropExpired(PinnedDrop pinned, int currentTick) {
		return (currentTick - pinned.markedAtTick) > pinned.windowTicks;
	}

	private void clearPinnedDropPositions(PinnedDrop pinned) {
		if (pinned == null) return;
		ConcurrentHashMap<Long, PinnedDrop> map = pistonDropPins.get(pinned.worldId);
		if (map == null) return;
		int minY;
		int maxY;
		// The Y range is read under the pin's lock, as other code may widen it concurrently.
		synchronized (pinned) {
			minY = pinned.minTrackedY;
			maxY = pinned.maxTrackedY;
		}
		// The two-argument remove deletes a key only while it still maps to this pin, leaving
		// newer pins at the same position intact.
		for (int y = minY; y <= maxY; y++) map.remove(posKey(pinned.blockX, y, pinned.blockZ), pinned);
		// The per-world map is dropped once empty, and again only if it is still the mapped
		// instance.
		if (map.isEmpty()) pistonDropPins.remove(pinned.worldId, map);
	}

	private static int countPistonHarvestColumn(Block first, Material itemType) {
		if (first == null) return 0;
		int count = 0;
		Block cur = first;
		int maxY = cur.getWorld().getMaxHeight();
		// Counting stops at the world's max height even if the column check still holds.
		while (cur.getY() < maxY && isPistonHarvestColumnBlock(cur.getType(), itemType)) {
			count++;
			cur = cur.getRelative(BlockFace.UP);
		}
		return count;
	}

	private void combinePinnedDrop(ItemSpawnEvent event, Item original, PinnedDrop pinned) {
		if (event == null || original == null || pinned == null) return;

		ItemStack incoming;
		int pickupDelay;
		UUID owner;
		UUID thrower;
		try {
			incoming = original.getItemStack().clone();
			pickupDelay = original.getPickupDelay();
			owner = original.getOwner();
			thrower = original.getThrower();
		} catch (RuntimeException ignored) {
			return;
		}

		int amount = incoming.getAmount();
		if (amount <= 0) return;

		// The stored stack is kept at amount 1 as a type template; the real total is tracked in
		// combinedAmount as a long.
		incoming.setAmount(1);

		boolean columnComplete;
		synchronized (pinned) {
			if (pinned.combinedStack == null || pinned.combinedStack.isSimilar(incoming)) {
				long updatedAmount = pinned.combinedAmount + amount;
				// Expected drops equal the broken Y span; example: minBrokenY 64 and maxBrokenY 66
				// expect 3 items.
				long expectedAmount = (long) pinned.maxBrokenY - pinned.minBrokenY + 1;
				columnComplete = updatedAmount >= expectedAmount;
				// A delayed flush is scheduled only once per pin, so an incomplete column is still
				// dropped after the window ends.
				if (!columnComplete && pinned.flushTask == null) {
					try {
						pinned.flushTask = Bukkit.getRegionScheduler().runDelayed(this, pinned.pinLoc, task -> {
							flushPinnedDrop(pinned);
						}, Math.max(1L, pinned.windowTicks));
					} catch (RuntimeException ignored) {
						// If scheduling fails the spawn is left uncancelled, so the drop falls
						// normally and no item is lost.
						return;
					}
				}
				if (pinned.combinedStack == null) {
					pinned.combinedStack = incoming;
					pinned.pickupDelay = pickupDelay;
					pinned.owner = owner;
					pinned.thrower = thrower;
				}
				pinned.combinedAmount = updatedAmount;
			} else return;
		}

		// The spawned item is cancelled because its amount has been merged into the pin.
		event.setCancelled(true);
		if (columnComplete) flushPinnedDrop(pinned);
	}

}
