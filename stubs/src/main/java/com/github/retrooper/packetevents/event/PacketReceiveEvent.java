// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import java.nio.ByteBuffer;

/** A packet a client sent: its type, sender and body bytes. */
public final class PacketReceiveEvent {
    private final PacketType.Play.Client packetType;
    private final Object player;
    private final User user;
    private final ByteBuffer body;

    public PacketReceiveEvent(PacketType.Play.Client packetType, Object player, User user, ByteBuffer body) {
        this.packetType = packetType;
        this.player = player;
        this.user = user;
        this.body = body;
    }

    public PacketType.Play.Client getPacketType() {
        return packetType;
    }

    /** The server's player object for the sender. */
    public Object getPlayer() {
        return player;
    }

    public User getUser() {
        return user;
    }

    /** The packet body, read from the start. */
    public ByteBuffer getByteBuf() {
        // A fresh view from the start on each call, unlike the real shared buffer that reads
        // advance.
        return body.duplicate().rewind();
    }
}
