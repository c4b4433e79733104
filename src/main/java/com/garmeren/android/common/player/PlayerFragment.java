/*
 * Abstract base for player fragments. It keeps the entry, the video path and a status listener
 * that callers set, and it declares the playback controls each subclass must supply: start, pause,
 * resume, stop, release, controller enable and disable, and current position. configOrient is a
 * shared helper a subclass can call on a configuration change to resize its player view.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

public abstract class PlayerFragment extends Fragment {
    protected Entry entry;
    protected String videoUrl;
    protected boolean hasRegisterBus = false;
    /**
     * Null until setOnStatusListener is called, so any use must check for null.
     */
    protected OnStatusListener statusListener;

    public PlayerFragment() {
    }

    public void setEntry(Entry en) {
        this.entry = en;
    }

    public abstract void release(boolean cleartargetstate);

    public abstract void pause();

    public abstract void resume();

    public abstract void stopPlayback();

    public abstract void start();

    public abstract void setTitle(String title);

    public abstract void disableController();

    public abstract void enableController();

    public abstract int getCurrentPosition();

    public void setOnStatusListener(OnStatusListener listener) {
        statusListener = listener;
    }

    public interface OnStatusListener {
        void onCompletion();

        void onInitial();
    }

    /**
     * Resizes the view for the new orientation when the given app name matches the configured app:
     * 16:9 of the screen width in portrait, full height otherwise.
     */
    protected void configOrient(final View view, Configuration newConfig, String activityName) {
        // activityName must not be null, since equals is called on it; for any other name the view
        // is left unchanged.
        if (activityName.equals(AppConfiguration.get().APP)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Integer math: a 1080 px wide screen gives 1080 * 9 / 16 = 607 px. topMargin is
                // left as it is in this branch.
                params.height = (SystemUtil.getScreenWidth(getActivity())) * 9 / 16;
            } else {
                params.topMargin = Util.dip2px(getContext(), 0f);
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // The Handler binds to the calling thread's looper, and the layout is requested 200 ms
            // later rather than at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.requestLayout();
                }
            }, 200);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void setVideoPath(String videoPath) {
        this.videoUrl = videoPath;
    }
}
