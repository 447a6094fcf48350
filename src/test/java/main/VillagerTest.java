/*
 * Checks the plug-in's villager features by spawning villagers and zombie villagers on the host
 * and firing the events the server would fire. Interacting with or opening a villager resets its
 * trades to unlimited and clears negative gossip about the player, and acquired trades come out
 * unlimited. A setting turns the reset off while a one-time repair of old-style trades still runs.
 * Golden apples cure weakened zombie villagers on the next tick, lecterns give a job site to a
 * nearby adult, and villager-trade XP orbs split into 1-point orbs.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.entity.villager.Reputation;
import com.destroystokyo.paper.entity.villager.ReputationType;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Villager;
import org.bukkit.entity.memory.MemoryKey;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import standin.StandinExperienceOrb;
import standin.StandinMerchantInventory;
import standin.StandinPlayer;
import standin.StandinView;
import standin.StandinVillager;
import standin.StandinZombieVillager;

class VillagerTest extends Scene {

    private static MerchantRecipe used() {
        // A trade after use: 4 of 12 uses spent, XP reward on, 2 villager XP, price multiplier
        // 0.05, demand 3 and special price 2.
        MerchantRecipe r = new MerchantRecipe(item(Material.BREAD, 1), 4, 12, true, 2, 0.05F, 3, 2, false);
        r.addIngredient(item(Material.EMERALD, 1));
        return r;
    }

    private static MerchantRecipe legacy() {
        // Old-style offer: unlimited uses, no XP reward, no villager XP and every other value
        // zero.
        return new MerchantRecipe(item(Material.BREAD, 1), 0, Integer.MAX_VALUE, false, 0, 0.0F, 0, 0, false);
    }

    /**
     * The shape every reset or acquired trade is expected to have: no uses, Integer.MAX_VALUE max
     * uses, no demand and no special price.
     */
    private static void assertUnlimited(MerchantRecipe r) {
        assertEquals(0, r.getUses());
        assertEquals(Integer.MAX_VALUE, r.getMaxUses());
        assertEquals(0, r.getDemand());
        assertEquals(0, r.getSpecialPrice());
    }

    private StandinVillager villager(double x, MerchantRecipe... offers) {
        StandinVillager v = host.spawn(new StandinVillager(new Location(world, x, 64, 0.5)));
        v.setRecipes(List.of(offers));
        return v;
    }

    private static void gossip(StandinVillager v, StandinPlayer p, int majorNeg, int minorNeg, int minorPos) {
        // Sets three gossip types for the player; any other type is left at its default.
        Reputation rep = new Reputation();
        rep.setReputation(ReputationType.MAJOR_NEGATIVE, majorNeg);
        rep.setReputation(ReputationType.MINOR_NEGATIVE, minorNeg);
        rep.setReputation(ReputationType.MINOR_POSITIVE, minorPos);
        v.setReputation(p.getUniqueId(), rep);
    }

    private InventoryOpenEvent open(StandinPlayer p, StandinVillager v) {
        // The view is opened on the player before the open event fires.
        StandinView view = new StandinView(new StandinMerchantInventory(v), p.getInventory(), p, InventoryType.MERCHANT);
        p.openInventory(view);
        return host.fire(new InventoryOpenEvent(p, view));
    }

    @Test
    void rightClickMakesTradesUnlimitedAndClearsNegativeGossip() {
        start();
        StandinPlayer p = player();
        MerchantRecipe discounted = used();
        // A negative special price; the reset is expected to keep it while lifting max uses, yet
        // clear the positive 2 on the first trade.
        discounted.setSpecialPrice(-3);
        StandinVillager v = villager(2.5, used(), discounted);
        gossip(v, p, 10, 5, 7);
        // An off-hand interaction is expected to change nothing: uses stay 4 and major negative
        // gossip stays 10.
        host.fire(new PlayerInteractAtEntityEvent(p, v, EquipmentSlot.OFF_HAND));
        assertEquals(4, v.getRecipe(0).getUses());
        assertEquals(10, v.getReputation(p.getUniqueId()).getReputation(ReputationType.MAJOR_NEGATIVE));
        host.fire(new PlayerInteractAtEntityEvent(p, v, EquipmentSlot.HAND));
        assertUnlimited(v.getRecipe(0));
        assertEquals(-3, v.getRecipe(1).getSpecialPrice());
        assertEquals(Integer.MAX_VALUE, v.getRecipe(1).getMaxUses());
        Reputation rep = v.getReputation(p.getUniqueId());
        assertEquals(0, rep.getReputation(ReputationType.MAJOR_NEGATIVE));
        assertEquals(0, rep.getReputation(ReputationType.MINOR_NEGATIVE));
        // Only the negative types are cleared; minor positive 7 is kept.
        assertEquals(7, rep.getReputation(ReputationType.MINOR_POSITIVE));
    }

    @Test
    void openingTheMerchantResetsTradesAndGossipNextTick() {
        start();
        StandinPlayer p = player();
        StandinVillager v = villager(2.5, used());
        gossip(v, p, 10, 5, 0);
        open(p, v);
        // The reset from opening lands on the next tick, not during the event.
        host.tick();
        assertUnlimited(v.getRecipe(0));
        assertEquals(0, v.getReputation(p.getUniqueId()).getReputation(ReputationType.MAJOR_NEGATIVE));
    }

    @Test
    void acquiredTradeIsUnlimited() {
        start();
        StandinVillager v = villager(2.5);
        VillagerAcquireTradeEvent e = host.fire(new VillagerAcquireTradeEvent(v, used()));
        // The recipe carried by the returned event is checked, since this villager was spawned
        // with no offers.
        assertUnlimited(e.getRecipe());
    }

    @Test
    void tradeResetOffLeavesOffersButLegacyRepairRunsOnce() {
        start("villagers-reset-trade-cooldown: false");
        StandinPlayer p = player();
        StandinVillager v = villager(2.5, used(), legacy());
        gossip(v, p, 10, 0, 0);
        host.fire(new PlayerInteractAtEntityEvent(p, v, EquipmentSlot.HAND));
        open(p, v);
        host.tick();
        assertEquals(4, v.getRecipe(0).getUses());
        assertEquals(12, v.getRecipe(0).getMaxUses());
        // With the reset off, offers and gossip stay as they were.
        assertEquals(10, v.getReputation(p.getUniqueId()).getReputation(ReputationType.MAJOR_NEGATIVE));
        // A newly acquired trade keeps its demand of 3.
        assertEquals(3, host.fire(new VillagerAcquireTradeEvent(v, used())).getRecipe().getDemand());
        // The old-style offer gets an XP reward and 1 villager XP, and a byte marker under
        // villager_trade_repair_v2 is stored on the villager.
        assertEquals(1, v.getRecipe(1).getVillagerExperience());
        assertTrue(v.getRecipe(1).hasExperienceReward());
        assertTrue(v.getPersistentDataContainer().has(new NamespacedKey(plugin, "villager_trade_repair_v2"), PersistentDataType.BYTE));

        v.setRecipes(List.of(used(), legacy()));
        // With the marker present, the same old-style offer set again is left alone, so the repair
        // runs once per villager.
        host.fire(new PlayerInteractAtEntityEvent(p, v, EquipmentSlot.HAND));
        assertFalse(v.getRecipe(1).hasExperienceReward());
        assertEquals(0, v.getRecipe(1).getVillagerExperience());
    }

    private StandinZombieVillager zombie(boolean weak) {
        StandinZombieVillager zv = host.spawn(new StandinZombieVillager(new Location(world, 2.5, 64, 0.5)));
        if (weak) {
            // Weakness for 600 ticks at the lowest level, which the golden apple cure depends on.
            zv.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 600, 0, false, true));
        }
        return zv;
    }

    @Test
    void goldenAppleCuresNextTickAndCuredVillagerLikesThePlayer() {
        start();
        StandinPlayer p = player();
        p.getInventory().setItemInMainHand(item(Material.GOLDEN_APPLE, 1));
        StandinZombieVillager zv = zombie(true);
        host.fire(new PlayerInteractAtEntityEvent(p, zv, EquipmentSlot.HAND));
        zv.setConversionTime(3600); // the server starts the conversion after the interaction
        host.tick();
        // One tick later the conversion time is cut to 1 and the player is recorded as the one
        // curing it.
        assertEquals(1, zv.getConversionTime());
        assertEquals(p, zv.getConversionPlayer());

        StandinVillager v = villager(2.5);
        Reputation rep = new Reputation();
        rep.setReputation(ReputationType.MAJOR_POSITIVE, 30);
        v.setReputation(p.getUniqueId(), rep);
        // After the cure event and a tick, major positive 30 is kept and minor positive is set to
        // 25 for the player.
        host.fire(new EntityTransformEvent(zv, List.of(v), EntityTransformEvent.TransformReason.CURED));
        host.tick();
        rep = v.getReputation(p.getUniqueId());
        assertEquals(30, rep.getReputation(ReputationType.MAJOR_POSITIVE));
        assertEquals(25, rep.getReputation(ReputationType.MINOR_POSITIVE));
    }

    @Test
    void cureNeedsWeaknessAndLoadedConvertingZombiesFinish() {
        start();
        StandinPlayer p = player();
        p.getInventory().setItemInMainHand(item(Material.GOLDEN_APPLE, 1));
        StandinZombieVillager zv = zombie(false);
        host.fire(new PlayerInteractAtEntityEvent(p, zv, EquipmentSlot.HAND));
        zv.setConversionTime(3600);
        host.tick(2);
        // Without weakness the apple starts no cure: the time stays 3600 and no player is
        // recorded, so the cured villager gets no minor positive gossip for them.
        assertEquals(3600, zv.getConversionTime());
        assertNull(zv.getConversionPlayer());
        StandinVillager v = villager(2.5);
        host.fire(new EntityTransformEvent(zv, List.of(v), EntityTransformEvent.TransformReason.CURED));
        host.tick();
        assertEquals(0, v.getReputation(p.getUniqueId()).getReputation(ReputationType.MINOR_POSITIVE));

        StandinZombieVillager loaded = zombie(false);
        loaded.setConversionTime(2000);
        // A zombie already converting when added to the world is expected to have its time cut to
        // 1 on the next tick.
        host.fire(new EntityAddToWorldEvent(loaded, world));
        host.tick();
        assertEquals(1, loaded.getConversionTime());
    }

    private Location placeLectern() {
        // The state is taken before the lectern is set, so the place event carries what the
        // lectern replaced.
        BlockState before = world.getBlockAt(0, 64, 0).getState();
        Block lectern = block(0, 64, 0, Material.LECTERN);
        host.fire(new BlockPlaceEvent(lectern, before));
        host.tick();
        return lectern.getLocation();
    }

    @Test
    void lecternGivesNearbyUnemployedAdultItsJobSite() {
        start();
        StandinVillager v = villager(1.5);
        // The villager 1.5 blocks along x from the lectern is expected to remember the lectern's
        // location as its potential job site.
        assertEquals(placeLectern(), v.getMemory(MemoryKey.POTENTIAL_JOB_SITE));
    }

    @Test
    void babyOrNitwitGetsNoJobSite() {
        start();
        StandinVillager baby = villager(1.5);
        baby.setBaby();
        StandinVillager nitwit = villager(-0.5);
        nitwit.setProfession(Villager.Profession.NITWIT);
        // Both stand as near as the adult in the other test, so only being a baby or a nitwit
        // keeps the memory unset.
        placeLectern();
        assertNull(baby.getMemory(MemoryKey.POTENTIAL_JOB_SITE));
        assertNull(nitwit.getMemory(MemoryKey.POTENTIAL_JOB_SITE));
    }

    @Test
    void tradeOrbSplitsIntoOnePointOrbsButOnePointOrbIsLeft() {
        start();
        Location at = new Location(world, 0.5, 64, 0.5);
        // One orb worth 5 XP is expected to become 5 orbs worth 1 each, keeping the total at 5.
        StandinExperienceOrb orb = new StandinExperienceOrb(at, 5, 1, ExperienceOrb.SpawnReason.VILLAGER_TRADE);
        host.fire(new EntitySpawnEvent(orb));
        assertEquals(1, orb.getExperience());
        assertEquals(5, orb.getCount());

        // Three 1-point orbs are left exactly as they are.
        StandinExperienceOrb one = new StandinExperienceOrb(at, 1, 3, ExperienceOrb.SpawnReason.VILLAGER_TRADE);
        host.fire(new EntitySpawnEvent(one));
        assertEquals(1, one.getExperience());
        assertEquals(3, one.getCount());
    }
}
