package com.garmeren.android.events;

/**
 * Asks the broadcast UI to send a call request to the host.
 */
public class SendCallComment {
}
