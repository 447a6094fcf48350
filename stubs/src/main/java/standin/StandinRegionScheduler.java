// Stand-in for the Paper server API, not the real one.
package standin;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** The host has one thread, so the region is ignored: every task goes on the host's queue. */
public final class StandinRegionScheduler implements RegionScheduler {
    private static ScheduledTask queue(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        return Host.current().scheduler().schedule(plugin, null, task, null, delay, period);
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return queue(plugin, task, 1, 0);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return queue(plugin, task, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
            long delayTicks) {
        // A delay below 1 becomes 1 here, where Paper throws IllegalArgumentException.
        return queue(plugin, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return queue(plugin, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
            long initialDelayTicks, long periodTicks) {
        // A period below 1 runs the task once here, where Paper rejects it.
        return queue(plugin, task, initialDelayTicks, periodTicks);
    }
}
