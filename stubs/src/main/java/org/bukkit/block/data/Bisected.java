// Stand-in for the Paper server API, not the real one.
package org.bukkit.block.data;

public interface Bisected extends BlockData {
    enum Half { TOP, BOTTOM }

    Half getHalf();

    void setHalf(Half half);
}
