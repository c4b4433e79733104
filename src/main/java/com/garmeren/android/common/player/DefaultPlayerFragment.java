/*
 * Plays a video URL in an IjkVideoView inside a fragment and reports preparation and completion to
 * the status listener. Callers set the URL with setVideoPath, then call start once the view
 * exists; YouTube links are first resolved to a stream URL asynchronously. Both the fragment
 * lifecycle and the explicit resume/pause methods start or pause the view. The media controller
 * can be attached or detached on demand.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.CLog;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class DefaultPlayerFragment extends PlayerFragment {

    private static final String TAG = "DefaultPlayerFragment";

    private AndroidMediaController mMediaController;
    private IjkVideoView mVideoView;

    /**
     * The arguments are an empty Bundle; all other state arrives later through setters.
     */
    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new DefaultPlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DefaultPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_player, container, false);
        mMediaController = new AndroidMediaController(getActivity(), getActivity());
        mVideoView = (IjkVideoView) view.findViewById(R.id.video_view);
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Only what == 200 gets a specific message; every other code shows "Unknown". The
                // catch covers Snackbar.make throwing when it finds no suitable parent view, and
                // returning true reports the error as handled.
                String err_msg = "Unknown";
                switch (what) {
                    case 200:
                        err_msg = "Invalid progressive playback";
                        break;
                }
                try {
                    Snackbar.make(mVideoView, err_msg, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (statusListener != null) {
                    CLog.i(TAG, "-------------------Play video finished-----------------");
                    statusListener.onCompletion();
                }
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (statusListener != null) {
                    statusListener.onInitial();
                }
            }
        });

        // Only in AutoPlayActivity: each direct child of the video view that exists now posts
        // FullScreenEvent when tapped; children added later get no listener.
        if (getActivity() instanceof AutoPlayActivity) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            };
            for (int i = 0; i < mVideoView.getChildCount(); i++) {
                View childView = mVideoView.getChildAt(i);
                childView.setOnClickListener(clickListener);
            }
        }

        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return view;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configOrient(mVideoView, newConfig, "poollive");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts playback whenever the view exists, including media that was paused; before
        // onCreateView it does nothing.
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only while playing, so a stopped or unprepared view is left alone.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    /**
     * Mirrors the lifecycle pair for callers that pause and resume playback while the fragment
     * itself stays resumed.
     */
    @Override
    public void resume() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void pause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener can hear onInitial twice: once here when the view is created, and again
        // when the media is prepared.
        if (statusListener != null) {
            statusListener.onInitial();
        }
    }

    public void enableController() {
        // Requires onCreateView to have run; mVideoView is null before that.
        mVideoView.setMediaController(mMediaController);
    }

    public void disableController() {
        mVideoView.setMediaController(null);
    }

    public void start() {
        if (videoUrl.contains("://youtu.be/") || videoUrl.contains("youtube.com/watch?v=")) {
            parseYoutubeUrl(videoUrl);
        } else {
            CLog.i(TAG, "Play video : " + videoUrl);
            mVideoView.setVideoPath(videoUrl);
            mVideoView.start();
            mVideoView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void stopPlayback() {
        mVideoView.stopPlayback();
    }

    public void release(boolean clear) {
    }

    @Override
    public void setVideoPath(String url) {
        // Only stores the URL; nothing plays until start is called.
        videoUrl = url;
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;
        // Returns 0 before the view exists; otherwise it logs the view's position and returns it.
        if(mVideoView != null){
            CLog.e(TAG, "CurrentPosition:" + mVideoView.getCurrentPosition());
            position = mVideoView.getCurrentPosition();
        }
        return position;
    }

    public void parseYoutubeUrl(String youtubeUrl) {
        YoutubeUtil.extractUrl(getContext(), youtubeUrl, new BaseCallback() {
            @Override
            public void callback() {
                // A ret of 1 counts as success, and result then holds the playable URL. On
                // failure, or if the fragment is detached, playback stays unstarted and no message
                // is shown. The view calls go through runOnUiThread so they run on the main
                // thread, whatever thread the callback arrives on.
                if (ret == 1 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mVideoView.setVideoPath(result);
                            mVideoView.start();
                            mVideoView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    });
                }
            }
        });
    }
}
