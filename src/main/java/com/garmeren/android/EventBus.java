package com.garmeren.android;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app-wide Otto bus. Subscribers touch views, so events are delivered on the main
 * thread: a post made there is dispatched at once, and a post made on any other thread (network
 * and upload callbacks post from theirs) is handed to the main thread and dispatched there.
 */
public class EventBus {
    private static final Bus bus = new MainThreadBus();

    public static Bus getBus() {
        return bus;
    }

    private static class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.MAIN);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
