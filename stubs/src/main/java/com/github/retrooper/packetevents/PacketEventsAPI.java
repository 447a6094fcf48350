// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public final class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private boolean initialized;

    /**
     * Only sets the flag; real PacketEvents injects into the server here.
     */
    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public EventManager getEventManager() {
        return eventManager;
    }
}
