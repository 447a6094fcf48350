// Stand-in for the Paper server API, not the real one.
package org.bukkit.block.data;

/** For WATER and LAVA level 0 is a source block. */
public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
