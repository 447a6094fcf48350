// Stand-in for the Paper server API, not the real one.
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** The host's one task queue: region and entity tasks alike run on {@link Host#tick()}. */
public final class StandinScheduler {
    private final Host host;
    private final List<StandinScheduledTask> tasks = new ArrayList<>();

    StandinScheduler(Host host) {
        this.host = host;
    }

    /**
     * Queues a task due {@code delay} ticks from now (at least 1); {@code period} > 0 repeats it.
     * An entity task runs {@code retired} instead once its entity is no longer valid.
     */
    public ScheduledTask schedule(Plugin plugin, Entity entity, Consumer<ScheduledTask> body, Runnable retired,
            long delay, long period) {
        StandinScheduledTask task = new StandinScheduledTask(plugin, entity, body, retired,
                host.currentTick() + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs the tasks due at this tick, in the order they were queued; task exceptions propagate. */
    void runDue(int tick) {
        for (StandinScheduledTask task : List.copyOf(tasks)) {
            if (task.done || task.nextRun > tick) {
                continue;
            }
            if (task.entity != null && !task.entity.isValid()) {
                task.done = true;
                if (task.retired != null) {
                    task.retired.run();
                }
                continue;
            }
            if (task.period > 0) {
                task.nextRun = tick + task.period;
            } else {
                task.done = true;
            }
            task.body.accept(task);
        }
        tasks.removeIf(t -> t.done);
    }

    /** How many of the plug-in's tasks are still due to run. */
    public long pending(Plugin plugin) {
        return tasks.stream().filter(t -> t.plugin == plugin && !t.done).count();
    }

    /** Drops every task of the plug-in. */
    void cancelAll(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }
}
