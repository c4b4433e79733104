/*
 * Base class for the autoplay pages: it runs a progress timer and reports the play state to one
 * listener. onViewCreated builds the timer, and each tick becomes a percentage that is sent, with
 * the final time-over event, to the PlayStateCallback on the UI thread. The lifecycle hooks
 * resume, pause and cancel the timer only after a subclass has set isReady. Subclasses must
 * therefore set that flag before any lifecycle timer call can apply, and they supply their own
 * start, dispose and pause.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garmeren.android.widget.Timer;

public abstract class AbstractAutoplayFragment extends Fragment {

    protected Timer mTimer;

    /**
     * Gates every inherited timer call in onResume, onPause and onDestroy. Until a subclass sets
     * it, those hooks leave the timer alone.
     */
    protected boolean isReady = false;

    protected PlayStateCallback mCallback;

    public interface PlayStateCallback {
        void onProgress(int progress);

        void onStarted();

        void onFinished();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no delay, a 100 ms interval and 200 repeats, a full run takes about 200 × 100 ms =
        // 20,000 ms.
        mTimer = new Timer.Builder().setDelay(0).setInterval(100).setRepeatMax(200).setTask(new Timer.TimerTask() {
            @Override
            public void repeat(final int current) {
                // A null activity means the fragment is detached, so the tick is dropped instead
                // of posted.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) {
                                // Integer percentage of the 200 repeats. For example, current 50
                                // gives 50 * 100 / 200 = 25, and current 200 gives 100.
                                mCallback.onProgress(current * 100 / 200);
                            }
                        }
                    });
                }
            }

            @Override
            public void timeover() {
                if (mCallback != null && getActivity() != null) {
                    // As with the progress tick, a detached fragment drops the time-over.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onFinished();
                        }
                    });
                }
            }
        }).build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer is started only from a subclass once playback begins, so resuming before
        // isReady would act on a timer that never ran.
        if (isReady) {
            mTimer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isReady) {
            mTimer.pause();
        }
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled before the superclass teardown so no tick is posted to a
        // destroyed fragment.
        if (isReady) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * May be null or replaced at any time. Every dispatch above checks it at the moment it fires.
     */
    public void setPlayStateCallback(PlayStateCallback callback) {
        mCallback = callback;
    }

    public abstract void start();

    public abstract void dispose();

    public abstract void pause();

}
