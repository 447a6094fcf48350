// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents;

/** Holds the one PacketEvents instance; the server sets it up. */
public final class PacketEvents {
    private static PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI instance) {
        api = instance;
    }
}
