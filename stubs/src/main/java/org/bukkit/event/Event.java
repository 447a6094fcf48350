// Stand-in for the Paper server API, not the real one.
package org.bukkit.event;

/** Base of every event the host fires; the cancelled flag serves the events that are Cancellable. */
public abstract class Event {
    /**
     * In Paper each cancellable event keeps its own flag; Event has none.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
