// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

public interface Player extends HumanEntity, OfflinePlayer {
    void updateInventory();

    void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch);
}
