package io.lanbevio.sdk.event;

/**
 * Base of the events the broadcaster raises (part of the broadcast SDK kept in this tree).
 */
public class BroadcastEvent {
}
