/*
 * An abstract callback with do-nothing hooks for one event or a list of events.
 */
package com.garmeren.android.httpproxy.callback;

import com.garmeren.android.model.Event;

import java.util.List;

public abstract class EventCallback extends BaseCallback {
    public void callback(Event ev) {

    }

    public void callback(List<Event> events) {

    }
}
