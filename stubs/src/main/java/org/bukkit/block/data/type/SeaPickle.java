// Stand-in for the Paper server API, not the real one.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface SeaPickle extends Waterlogged {
    int getPickles();

    void setPickles(int pickles);
}
