// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;

/** A shulker box state with 27 slots; also what a shulker box item's BlockStateMeta holds. */
public class StandinShulkerBox extends StandinContainer implements ShulkerBox {
    public StandinShulkerBox(Material type) {
        super(type);
    }
}
