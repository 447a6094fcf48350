/*
 * Tests for animal handling, each driven through events fired at the host: wolf taming on
 * right-click, growing egg-hatched chicks, what happens after breeding, and paid feeding. Each
 * test calls start(), sometimes with setting lines, and spawns its entities at one fixed spot. It
 * then fires or simulates an event and ticks the host so that work a listener scheduled has run
 * before the assertions. Feeding tests read the returned event's cancelled flag to tell whether
 * feeding was taken over or left to vanilla, and count the wheat left afterwards.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.junit.jupiter.api.Test;
import standin.StandinAnimal;
import standin.StandinChicken;
import standin.StandinPlayer;
import standin.StandinWolf;

class AnimalTest extends Scene {

    /**
     * Every spawn in this class uses this one spot at x 2, y 64, z 2.
     */
    private Location at() {
        return new Location(world, 2, 64, 2);
    }

    private StandinAnimal cow() {
        return host.spawn(new StandinAnimal(EntityType.COW, at()));
    }

    private StandinWolf wolf() {
        return host.spawn(new StandinWolf(EntityType.WOLF, at()));
    }

    /**
     * Ticks once after the right-click so anything a listener defers to the next tick has run. The
     * event is returned so callers can check whether it was cancelled.
     */
    private PlayerInteractEntityEvent click(StandinPlayer player, org.bukkit.entity.Entity entity, EquipmentSlot hand) {
        PlayerInteractEntityEvent event = host.rightClick(player, entity, hand);
        host.tick();
        return event;
    }

    /**
     * Makes a new player with the given amount of wheat in the main hand. Feeding costs are read
     * back through count().
     */
    private StandinPlayer holding(int wheat) {
        StandinPlayer player = player();
        player.getInventory().setItemInMainHand(item(Material.WHEAT, wheat));
        return player;
    }

    @Test
    void rightClickTamesAnUntamedWolf() {
        start();
        StandinPlayer player = player();
        StandinWolf wolf = wolf();
        // A main-hand click by a fresh player is enough to tame a wild wolf and make that player
        // its owner.
        click(player, wolf, EquipmentSlot.HAND);
        assertTrue(wolf.isTamed());
        assertSame(player, wolf.getOwner());
    }

    @Test
    void eggHatchedChickGrowsUpNaturalChickStaysBaby() {
        start();
        // Both chicks start as babies; only the spawn reason of the fired event differs.
        StandinChicken egg = host.spawn(new StandinChicken(at()));
        StandinChicken natural = host.spawn(new StandinChicken(at()));
        egg.setBaby();
        natural.setBaby();
        host.fire(new CreatureSpawnEvent(egg, SpawnReason.EGG));
        host.fire(new CreatureSpawnEvent(natural, SpawnReason.NATURAL));
        // The egg chick grows on the next tick, not while the spawn event is being handled.
        assertFalse(egg.isAdult());
        host.tick();
        assertTrue(egg.isAdult());
        assertFalse(natural.isAdult());
    }

    @Test
    void feedingTakesTheCostAndStartsLoveMode() {
        start();
        StandinPlayer player = holding(5);
        StandinAnimal cow = cow();
        // With no settings, holding 5 wheat and ending with 3 shows a feed cost of two wheat. The
        // click is cancelled, love mode is set to 600 ticks and this player becomes the breed
        // cause.
        assertTrue(click(player, cow, EquipmentSlot.HAND).isCancelled());
        assertEquals(3, count(player, Material.WHEAT));
        assertEquals(600, cow.getLoveModeTicks());
        assertEquals(player.getUniqueId(), cow.getBreedCause());
    }

    @Test
    void breedingGrowsTheChildAndResetsTheParents() {
        start();
        StandinAnimal mother = cow();
        StandinAnimal father = cow();
        StandinAnimal child = cow();
        mother.setLoveModeTicks(600);
        father.setLoveModeTicks(600);
        // The child is an age-locked baby, so the test shows the listener both grows it and clears
        // the lock.
        child.setBaby();
        child.setAgeLock(true);
        host.fire(new EntityBreedEvent(child, mother, father));
        // The server puts both parents on their breeding cooldown once the event goes through.
        mother.setAge(6000);
        father.setAge(6000);
        host.tick();
        assertTrue(child.isAdult());
        assertFalse(child.getAgeLock());
        assertEquals(0, mother.getLoveModeTicks());
        assertEquals(0, father.getLoveModeTicks());
        // The age of 6000 set above would block breeding. canBreed being true after the tick shows
        // the parents' cooldown and love mode were both reset.
        assertTrue(mother.canBreed());
        assertTrue(father.canBreed());
    }

    @Test
    void feedCostIsPaidFromHandThenBundleThenShulkerBox() {
        // A multiplier of 3.0 makes one feeding cost three wheat. It is taken as 1 from the hand,
        // then the 1 wheat in the bundle (the stick stays), then 1 of the 2 in the shulker box,
        // leaving the box with 1.
        start("fuel-cost-multiplier: 3.0");
        StandinPlayer player = holding(1);
        ItemStack bundle = item(Material.BUNDLE, 1);
        BundleMeta bundleMeta = (BundleMeta) bundle.getItemMeta();
        bundleMeta.setItems(List.of(item(Material.WHEAT, 1), item(Material.STICK, 1)));
        bundle.setItemMeta(bundleMeta);
        ItemStack box = item(Material.SHULKER_BOX, 1);
        BlockStateMeta boxMeta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox shulker = (ShulkerBox) boxMeta.getBlockState();
        shulker.getInventory().addItem(item(Material.WHEAT, 2));
        boxMeta.setBlockState(shulker);
        box.setItemMeta(boxMeta);
        player.getInventory().setItem(5, bundle);
        player.getInventory().setItem(6, box);

        StandinAnimal cow = cow();
        assertTrue(click(player, cow, EquipmentSlot.HAND).isCancelled());
        // count() reports 0 although the box still holds one wheat, so the bundle and box contents
        // are checked separately below.
        assertEquals(0, count(player, Material.WHEAT));
        List<ItemStack> left = ((BundleMeta) player.getInventory().getItem(5).getItemMeta()).getItems();
        assertEquals(List.of(Material.STICK), left.stream().map(ItemStack::getType).toList());
        ShulkerBox after = (ShulkerBox) ((BlockStateMeta) player.getInventory().getItem(6).getItemMeta()).getBlockState();
        assertEquals(1, after.getInventory().getItem(0).getAmount());
        assertEquals(600, cow.getLoveModeTicks());
    }

    @Test
    void feedingThatCannotBePaidIsCancelledAndOffHandIsSkipped() {
        start();
        StandinPlayer poor = holding(1);
        StandinAnimal cow = cow();
        // One wheat cannot cover the two-wheat cost, so the click is cancelled without taking
        // anything or starting love mode.
        assertTrue(click(poor, cow, EquipmentSlot.HAND).isCancelled());
        assertEquals(1, count(poor, Material.WHEAT));
        assertFalse(cow.isLoveMode());

        StandinPlayer both = holding(2);
        both.getInventory().setItemInOffHand(item(Material.WHEAT, 2));
        // The off-hand click is not cancelled and all 4 wheat stay, so off-hand interactions are
        // ignored.
        assertFalse(click(both, cow, EquipmentSlot.OFF_HAND).isCancelled());
        assertEquals(4, count(both, Material.WHEAT));
        assertFalse(cow.isLoveMode());
    }

    @Test
    void costOfOneLeavesFeedingToVanilla() {
        // At a multiplier of 1.0 the click passes through uncancelled, and no wheat is taken on
        // this path.
        start("fuel-cost-multiplier: 1.0");
        StandinPlayer player = holding(2);
        StandinAnimal cow = cow();
        assertFalse(click(player, cow, EquipmentSlot.HAND).isCancelled());
        assertEquals(2, count(player, Material.WHEAT));
        assertFalse(cow.isLoveMode());
    }

    @Test
    void tamedWolfAndSpectatorAreLeftAlone() {
        start();
        StandinPlayer owner = player();
        StandinPlayer other = player();
        StandinWolf tamed = wolf();
        tamed.setTamed(true);
        tamed.setOwner(owner);
        // Another player's click on a tamed wolf must not change its owner.
        click(other, tamed, EquipmentSlot.HAND);
        assertSame(owner, tamed.getOwner());

        // A spectator's click on a wild wolf leaves it untamed and without an owner.
        other.setGameMode(GameMode.SPECTATOR);
        StandinWolf wild = wolf();
        click(other, wild, EquipmentSlot.HAND);
        assertFalse(wild.isTamed());
        assertNull(wild.getOwner());
    }
}
