// Stand-in for the Paper server API, not the real one.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Ageable;

public interface Bamboo extends Ageable {
    enum Leaves { NONE, SMALL, LARGE }

    Leaves getLeaves();

    void setLeaves(Leaves leaves);
}
