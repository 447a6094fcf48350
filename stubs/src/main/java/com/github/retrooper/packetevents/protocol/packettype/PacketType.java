// Stand-in for PacketEvents, not the real one.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        /** Packets a client sends while playing. */
        public enum Client {
            SELECT_BUNDLE_ITEM
        }
    }
}
