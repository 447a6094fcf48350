// Stand-in for the Paper server API, not the real one.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BrewingStartEvent extends BlockEvent {
    private int brewingTime;

    public BrewingStartEvent(Block block, int brewingTime) {
        super(block);
        this.brewingTime = brewingTime;
    }

    public int getBrewingTime() {
        return brewingTime;
    }

    public void setBrewingTime(int ticks) {
        brewingTime = ticks;
    }
}
