// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/** A connected client. */
public final class User {
    private final UUID uuid;

    public User(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
