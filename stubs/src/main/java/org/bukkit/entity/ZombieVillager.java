// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface ZombieVillager extends Ageable {
    /** True while the conversion time is 0 or more. */
    boolean isConverting();

    int getConversionTime();

    /** A negative time stops the conversion. */
    void setConversionTime(int ticks);

    OfflinePlayer getConversionPlayer();

    void setConversionPlayer(OfflinePlayer player);
}
