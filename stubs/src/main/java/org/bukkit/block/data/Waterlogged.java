// Stand-in for the Paper server API, not the real one.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
