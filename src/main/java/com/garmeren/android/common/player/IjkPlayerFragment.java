/*
 * Plays a video URL in an IjkVideoView with a custom controller UI and shows a cover image for
 * audio chats. onCreateView builds the controller and its PlayerUI, wires the error, completion
 * and prepare listeners, and registers on the event bus for host cover updates; onDestroy
 * unregisters. When AppConfiguration's APP is "poollive", an orientation-aware UI is used and
 * rebuilt on each configuration change. In that mode, the chat passed to setEntry supplies the
 * title and the seek-bar visibility, and enableController/disableController do nothing.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class IjkPlayerFragment extends PlayerFragment {

    private static final String TAG = "IjkPlayerFragment";

    /**
     * Title handed to the PlayerUI at init; replaced by newInstance(String) or, in poollive, by
     * setEntry.
     */
    private String title = "Test";

    private IjkVideoView mVideoView;
    private AndroidMediaController mMediaController;
    private PlayerUI mPlayerUI;
    private SystemBarTintManager mTintManager;
    private ImageView coverImageView;
    /**
     * Chat last given to setEntry in poollive; a SubType of 21 hides the seek bar.
     */
    private Chat mChat;

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new IjkPlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the no-argument factory, this sets no arguments Bundle; the title is kept only in the
     * field.
     */
    public static PlayerFragment newInstance(String title) {
        IjkPlayerFragment fragment = new IjkPlayerFragment();
        fragment.title = title;
        return fragment;
    }

    public IjkPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ijk_player, container, false);
        mMediaController = new AndroidMediaController(getActivity(), getActivity());
        // The UI is chosen and initialised with the current title before it is handed to the
        // controller, so the controller gets a UI whose views already exist.
        if("poollive".equals(AppConfiguration.get().APP)){
            mPlayerUI = new OrientPlayerUI(getContext());
        }else {
            mPlayerUI = new DefaultPlayerUI(getContext());
        }
        mPlayerUI.init(title);
        mMediaController.setPlayerUI(mPlayerUI);
        mVideoView = (IjkVideoView) view.findViewById(R.id.video_view);
        coverImageView = (ImageView) view.findViewById(R.id.cover_image_view);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Same mapping as the default player: only what == 200 has a message, the catch
                // covers Snackbar.make finding no parent, and true marks the error as handled.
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
        // FullScreenEvent when tapped.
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

        // hasRegisterBus limits bus registration to one per create/destroy cycle, so a recreated
        // view does not register again. This registration is what delivers HostPhotoCommentEvent
        // to whenHostPhotoComment.
        if (!hasRegisterBus) {
            EventBus.getBus().register(this);
        }
        hasRegisterBus = true;
        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return view;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configOrient(mVideoView, newConfig, "poollive");
        if("poollive".equals(AppConfiguration.get().APP)){
            // In portrait, the video view's top margin is set to 24dp, converted to pixels by
            // dip2px.
            if(!SystemUtil.isLandscape(getContext())){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mVideoView.getLayoutParams();
                layoutParams.topMargin = Util.dip2px(getContext(), 24);
            }
            // rebuild the player UI for the new orientation
            mVideoView.setMediaController(null);
            // A fresh OrientPlayerUI has not had hideSeekBar applied, so SubType 21 chats get it
            // again. The controller is detached while its UI is swapped and attached again
            // afterwards.
            mPlayerUI = new OrientPlayerUI(getContext());
            mPlayerUI.init(title);
            if (mChat != null && mChat.SubType == 21) {
                mPlayerUI.hideSeekBar();
            }
            mMediaController.setPlayerUI(mPlayerUI);
            mVideoView.setMediaController(mMediaController);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy and clears the flag, so a later onCreateView on this
        // instance registers again.
        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        super.onDestroy();
    }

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

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent ev) {
        // Empty or null cover URLs are ignored; otherwise the image is scaled with centerInside to
        // fit the screen's width and height.
        if (!TextUtils.isEmpty(ev.coverUrl)) {
            Picasso.with(getContext()).load(ev.coverUrl).centerInside()
                    .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()))
                    .into(coverImageView);
        }
    }

    @Override
    public void setEntry(Entry entry) {
        super.setEntry(entry);
        // The entry must be a Chat; a null entry skips both blocks below.
        final Chat chat = (Chat)entry;
        if("poollive".equals(AppConfiguration.get().APP)){
            if(chat != null){
                mChat = chat;
                title = chat.Title;
                // If the UI is not built yet, the stored title is the one onCreateView later
                // passes to init.
                if (mPlayerUI != null) {
                    mPlayerUI.setTitle(title);
                    if(mChat != null && mChat.SubType == 21){
                        mPlayerUI.hideSeekBar();
                    }
                }
            }
        }
        // Audio chats show the cover view. It uses FileUrl when non-empty; otherwise it uses a
        // generated face at size 512 built from the absolute AccountID (-42 becomes 42), a short
        // name from the first and last names, and a colour derived from AccountID. This runs on
        // the UI thread and needs onCreateView to have run, since it touches coverImageView.
        if (chat != null && chat.hasExtraInfo("audio") && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    coverImageView.setVisibility(View.VISIBLE);
                    if(!TextUtils.isEmpty(chat.FileUrl)){
                        Picasso.with(getContext()).load(chat.FileUrl).centerInside()
                                .resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity()))
                                .into(coverImageView);
                    }else{
                        FaceLoader.load(getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName),
                                Util.getBackgroundColor(chat.AccountID), 512, coverImageView);
                    }
                }
            });
        }
    }

    @Override
    public void setTitle(String title) {

    }

    public void enableController() {
        // In poollive this does nothing, leaving the controller attached by onCreateView and
        // onConfigurationChanged.
        if(!"poollive".equals(AppConfiguration.get().APP))
            mVideoView.setMediaController(mMediaController);
    }

    public void disableController() {
        if(!"poollive".equals(AppConfiguration.get().APP))
            mVideoView.setMediaController(null);
    }

    /**
     * Requires videoUrl to be set and the view to be created; a null videoUrl throws at
     * startsWith.
     */
    public void start() {
        if ((videoUrl.startsWith("rtsp") || videoUrl.startsWith("rtmp")) && SystemUtil.checkCpuArchInfo()) {
            mVideoView.setIjkPlayer();// set ijk player, when play rtsp or rtmp url
        } else {
            mVideoView.setAndroidPlayer();// set android player
        }
        mVideoView.setIjkPlayer();
        mVideoView.setVideoPath(videoUrl);
        mVideoView.start();

    }

    public void stopPlayback() {
        mVideoView.stopPlayback();
    }

    public void release(boolean clear) {
        mVideoView.release(clear);
    }

    @Override
    public int getCurrentPosition() {
        // Unlike resume and pause, there is no null check here: calling this before onCreateView
        // throws NullPointerException.
        return mVideoView.getCurrentPosition();
    }

}
