// Stand-in for the Paper server API, not the real one.
package io.papermc.paper.threadedregions.scheduler;

/**
 * cancel returns nothing here; the real one returns a CancelledState.
 */
public interface ScheduledTask {
    /** The task never runs again. */
    void cancel();
}
