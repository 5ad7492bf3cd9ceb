// Stand-in for the ProtocolLib type com.comphenix.protocol.events.ListenerPriority: the order packet listeners run in.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
