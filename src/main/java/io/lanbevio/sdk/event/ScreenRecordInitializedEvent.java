package io.lanbevio.sdk.event;

/**
 * Event raised when the screen recording service has started.
 */
public class ScreenRecordInitializedEvent {
}
