// Stand-in for the Paper server API, not the real one.
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** A queued task: due at {@code nextRun}, repeated every {@code period} ticks when period > 0. */
public final class StandinScheduledTask implements ScheduledTask {
    final Plugin plugin;
    final Entity entity;
    final Consumer<ScheduledTask> body;
    final Runnable retired;
    final long period;
    long nextRun;
    boolean done;

    StandinScheduledTask(Plugin plugin, Entity entity, Consumer<ScheduledTask> body, Runnable retired, long nextRun, long period) {
        this.plugin = plugin;
        this.entity = entity;
        this.body = body;
        this.retired = retired;
        this.nextRun = nextRun;
        this.period = period;
    }

    @Override
    public void cancel() {
        done = true;
    }
}
