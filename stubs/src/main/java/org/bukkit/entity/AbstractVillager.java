// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

import org.bukkit.inventory.Merchant;

public interface AbstractVillager extends Breedable, Merchant {
}
