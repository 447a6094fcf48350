// Stand-in for the Paper server API, not the real one.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the built GGQOL jar, lets a player break ripe wheat and shows the replant. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of("target/example-data");
        if (Files.exists(data)) {
            try (Stream<Path> old = Files.walk(data)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Host host = Host.start();
        JavaPlugin plugin = host.load(Path.of("target/GGQOL-1.0.0.jar"), data);
        System.out.println("Config written to " + data.resolve("config.yml").toAbsolutePath());

        StandinWorld world = host.createWorld("world");
        world.getBlockAt(0, 64, 0).setType(Material.FARMLAND);
        Block wheat = world.getBlockAt(0, 65, 0);
        wheat.setType(Material.WHEAT);
        Ageable ripe = (Ageable) wheat.getBlockData();
        ripe.setAge(7);
        wheat.setBlockData(ripe);
        StandinPlayer player = host.addPlayer("Alex", new Location(world, 1, 65, 0));

        host.breakBlock(player, wheat);
        host.tick(3);

        System.out.println("Block after the ticks: " + wheat.getType() + " age " + ((Ageable) wheat.getBlockData()).getAge());
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null) {
                System.out.println("Inventory: " + stack.getAmount() + " x " + stack.getType());
            }
        }
        host.disable(plugin);
    }
}
