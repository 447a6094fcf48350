// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ZombieVillager;

/** A zombie villager; it converts while its conversion time is 0 or more (-1: not converting). */
public class StandinZombieVillager extends StandinAgeable implements ZombieVillager {
    private int conversionTime = -1;
    private OfflinePlayer conversionPlayer;

    public StandinZombieVillager(Location location) {
        super(EntityType.ZOMBIE_VILLAGER, location);
    }

    @Override
    public boolean isConverting() {
        return conversionTime >= 0;
    }

    @Override
    public int getConversionTime() {
        return conversionTime;
    }

    @Override
    public void setConversionTime(int ticks) {
        conversionTime = Math.max(-1, ticks);
    }

    @Override
    public OfflinePlayer getConversionPlayer() {
        return conversionPlayer;
    }

    @Override
    public void setConversionPlayer(OfflinePlayer player) {
        conversionPlayer = player;
    }
}
