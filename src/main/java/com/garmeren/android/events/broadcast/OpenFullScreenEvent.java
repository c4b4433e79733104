/*
 * Carries one need flag, set by its only constructor.
 */
package com.garmeren.android.events.broadcast;

public class OpenFullScreenEvent {
    public boolean need;

    public OpenFullScreenEvent(boolean n) {
        need = n;
    }
}
