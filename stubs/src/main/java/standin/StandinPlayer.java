// Stand-in for the Paper server API, not the real one.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player: inventory, ender chest, game mode (survival) and the view it has open. */
public class StandinPlayer extends StandinLivingEntity implements Player {
    private final String name;
    private final PlayerInventory inventory = new StandinPlayerInventory(this);
    private final Inventory enderChest = new StandinInventory(InventoryType.ENDER_CHEST, 27, this);
    private final InventoryView craftingView = new StandinView(
            new StandinCraftingInventory(InventoryType.CRAFTING, this), inventory, this, InventoryType.CRAFTING);
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final List<Sound> sounds = new ArrayList<>();

    public StandinPlayer(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : craftingView;
    }

    @Override
    public void openInventory(InventoryView view) {
        // Only stores the view; unlike Paper, no InventoryOpenEvent is fired.
        openView = view;
    }

    /**
     * Does nothing here, whereas Paper resends the inventory to the client.
     */
    @Override
    public void updateInventory() {
    }

    /**
     * Only the sound is recorded; location, category, volume and pitch are dropped.
     */
    @Override
    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
    }

    /** The sounds played to this player, oldest first. */
    public List<Sound> sounds() {
        return sounds;
    }
}
