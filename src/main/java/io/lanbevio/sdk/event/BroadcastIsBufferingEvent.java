package io.lanbevio.sdk.event;

/**
 * Event raised when the broadcast is buffering.
 */
public class BroadcastIsBufferingEvent extends BroadcastEvent {
}
