// Stand-in for the ProtocolLib type com.comphenix.protocol.PacketType: the packet types the plug-in listens to.
package com.comphenix.protocol;

/**
 * No equals here, so matching is by identity of the constants; ProtocolLib's PacketType overrides
 * equals and hashCode.
 */
public final class PacketType {
    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Packets of the play phase. */
    public static final class Play {
        private Play() {
        }

        /** Packets a client sends. */
        public static final class Client {
            /**
             * Only these client packets exist here, far fewer than ProtocolLib defines.
             */
            public static final PacketType POSITION = new PacketType("POSITION");
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK");
            public static final PacketType LOOK = new PacketType("LOOK");
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION");
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG");
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE");
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY");
            public static final PacketType USE_ITEM = new PacketType("USE_ITEM");
            public static final PacketType WINDOW_CLICK = new PacketType("WINDOW_CLICK");
            public static final PacketType ENTITY_ACTION = new PacketType("ENTITY_ACTION");
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT");
            public static final PacketType VEHICLE_MOVE = new PacketType("VEHICLE_MOVE");
            public static final PacketType STEER_VEHICLE = new PacketType("STEER_VEHICLE");
            public static final PacketType ABILITIES = new PacketType("ABILITIES");
            public static final PacketType SETTINGS = new PacketType("SETTINGS");
            public static final PacketType TAB_COMPLETE = new PacketType("TAB_COMPLETE");
            public static final PacketType CHAT = new PacketType("CHAT");
            public static final PacketType KEEP_ALIVE = new PacketType("KEEP_ALIVE");

            private Client() {
            }
        }
    }
}
