// Stand-in for the Paper server API, not the real one.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Queues tasks bound to one entity on the host's queue. */
public final class StandinEntityScheduler implements EntityScheduler {
    private final Entity entity;

    public StandinEntityScheduler(Entity entity) {
        this.entity = entity;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return runAtFixedRate(plugin, task, retired, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
            long initialDelayTicks, long periodTicks) {
        // No argument checks here; Paper rejects delays or periods below one tick with
        // IllegalArgumentException.
        return Host.current().scheduler().schedule(plugin, entity, task, retired, initialDelayTicks, periodTicks);
    }
}
