// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {
    public void onPacketReceive(PacketReceiveEvent event) {
    }
}
