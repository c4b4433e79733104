/*
 * Plays one feed item in the autoplay flow. For a share-type item, onCreateView first fetches the
 * referenced chat, falls back to the item itself, and binds on the UI thread; other items are
 * bound at once. bindData labels the item live or replay from its URL, fills in the author, title
 * and age, and wires the profile and enter buttons. configPlayer then picks a picture, default or
 * Ijk player, adds it as a child fragment and sets a blurred background. The player's onInitial
 * marks isReady, fires onStarted and starts the inherited timer; onCompletion fires onFinished.
 * start, pause and dispose delegate to that child player.
 */
package com.garmeren.android.fragments.autoplay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.IjkPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.nag.NagDao;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class AutoplayMediaFragment extends AbstractAutoplayFragment {

    /**
     * The entry as passed in. Its ID is what start() removes from the nag cache.
     */
    private Chat mItem;

    /**
     * The entry actually displayed and played: the referenced chat for a share, otherwise the same
     * object as mItem.
     */
    private Chat mChat;

    private Long mNagId;

    private PlayerFragment playerFragment;

    private View contentView;

    private TextView titleView;

    private TextView usernameView;

    private TextView timeView;

    private ImageView userHeadView;

    private TextView actionTextView;

    private TextView viewerCountView;

    private ImageView viewerCountIcon;

    private View actionBtn;

    private View enterBtn;

    public static AutoplayMediaFragment newInstance(Long nagId, Chat item) {
        AutoplayMediaFragment fragment = new AutoplayMediaFragment();
        fragment.mItem = item;
        fragment.mNagId = nagId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_autoplay_media, container, false);
        actionTextView = (TextView) contentView.findViewById(R.id.action_text_view);
        viewerCountView = (TextView) contentView.findViewById(R.id.viewer_count_view);
        titleView = (TextView) contentView.findViewById(R.id.title_view);
        usernameView = (TextView) contentView.findViewById(R.id.username_view);
        timeView = (TextView) contentView.findViewById(R.id.time_view);
        userHeadView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        viewerCountIcon = (ImageView) contentView.findViewById(R.id.viewer_count_icon);
        actionBtn = contentView.findViewById(R.id.action_layout);
        enterBtn = contentView.findViewById(R.id.enter_btn);
        // Share path: binding waits for the network reply. Until then mChat and playerFragment
        // stay null.
        if (mItem != null && mItem.Type == Chat.TYPE_SHARE) {
            ChatProxy.getInstance().getChat(mItem.ReferenceID, new ChatCallback() {
                @Override
                public void callback(Chat item, List<Comment> comments) {
                    // When the lookup fails or returns no chat, the share entry itself is shown.
                    if (ret == 1 && item != null) {
                        mChat = item;
                    } else {
                        mChat = mItem;
                    }

                    // The reply can arrive after the fragment has detached. In that case nothing
                    // is bound.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindData();
                            }
                        });
                    }
                }
            });
        } else {
            mChat = mItem;
            bindData();
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // playerFragment is set here only if bindData already ran synchronously. For a share still
        // being fetched it is null, so this check fails. A picture player becomes ready at once,
        // so the inherited resume and pause calls reach the timer.
        if (playerFragment instanceof PicturePlayerFragment) {
            isReady = true;
        }
    }

    private void bindData() {
        // A live HLS URL ending in "-.m3u8" that was modified more than five minutes ago is
        // rewritten in place. For example, "a/b-.m3u8" becomes "a/b-event.m3u8". Later checks and
        // the enter button therefore see the rewritten URL.
        if (mChat != null && !TextUtils.isEmpty(mChat.PageUrl) && mChat.PageUrl.endsWith("-.m3u8")) {
            if (System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                mChat.PageUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
        }

        // An empty URL is styled as replay. So is a stale live URL, because the rewrite above
        // leaves it matching none of the live patterns.
        if (mChat != null && TextUtils.isEmpty(mChat.PageUrl)) {
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_blue));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_blue));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_pink);
            actionTextView.setText(R.string.broadcast_state_replay);

        } else if (mChat != null && (mChat.PageUrl.endsWith("-.m3u8")
                || mChat.PageUrl.startsWith("rtsp://")
                || mChat.PageUrl.startsWith("rtmp://"))) {
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_red));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_red));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_red);
            actionTextView.setText(R.string.broadcast_state_living);
        } else {
            viewerCountView.setTextColor(getResources().getColor(R.color.pink_2_blue));
            viewerCountIcon.setColorFilter(getResources().getColor(R.color.pink_2_blue));
            actionBtn.setBackgroundResource(R.drawable.rounder_dark_pink);
            actionTextView.setText(R.string.broadcast_state_replay);
        }
        // From here on mChat is dereferenced without a null check, so it must be non-null.
        viewerCountView.setText(mChat.ViewerCount + "");
        usernameView.setText(mChat.getAccountName());
        titleView.setText(mChat.Title);
        timeView.setText("(" + DateUtil.getDateTimeAgo(getContext(), mChat.ModifyTime) + getResources().getString(R.string.ago) + ")");

        // The absolute account id serves both as the face key and as the seed for the fallback
        // background colour.
        FaceLoader.load(userHeadView.getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName)
                , Util.getBackgroundColor(Math.abs(mChat.AccountID)), userHeadView.getLayoutParams().width, userHeadView);

        userHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(getContext(), mChat.AccountID);
            }
        });

        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full player with the absolute reference id when it is non-zero,
                // otherwise with the item's own id.
                HLSPlayerActivity.goPlay(getContext(), null, mChat.ReferenceID != 0 ? Math.abs(mChat.ReferenceID) : mChat.ID, mChat.PageUrl);
            }
        });

        configPlayer();
    }

    private void configPlayer() {
        // Three cases. An empty URL shows a picture from FileUrl, a YouTube link uses the default
        // player, and anything else uses the Ijk player.
        String playUrl = mChat.PageUrl;
        if (TextUtils.isEmpty(playUrl)) {
            playerFragment = PicturePlayerFragment.newInstance();
            playUrl = mChat.FileUrl;
        } else {
            if (playUrl.contains("://youtu.be/")
                    || playUrl.contains("youtube.com/watch?v=")) {
                playerFragment = DefaultPlayerFragment.newInstance();
            } else {
                // The native libraries are loaded only when the CPU check passes. The Ijk player
                // fragment is created either way.
                if (SystemUtil.checkCpuArchInfo()) {
                    IjkMediaPlayer.loadLibrariesOnce(null);
                    IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                }
                playerFragment = IjkPlayerFragment.newInstance();
                // Only the local playUrl is rewritten here. The rule is the same five-minute
                // "-.m3u8" to "-event.m3u8" swap as in bindData.
                if (mChat.PageUrl.endsWith("-.m3u8")) {
                    if (System.currentTimeMillis() - mChat.ModifyTime > Constant.FIVE_MINUTES) {
                        playUrl = mChat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
                    }
                }
                // A "vod.m3u8" URL gets the current time in milliseconds as a query value, so each
                // load requests a different URL.
                if (playUrl.endsWith("vod.m3u8")) {
                    playUrl = playUrl + "?photoid=" + System.currentTimeMillis();
                }
            }
        }

        // This listener is what links playback to the inherited timer and the play-state callback.
        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
                if (mCallback != null) {
                    // If no callback is set, isReady stays false and the timer never starts. The
                    // inherited lifecycle hooks then leave it alone.
                    isReady = true;

                    mCallback.onStarted();
                    mTimer.start();
                }
            }

            @Override
            public void onCompletion() {
                if (mCallback != null) {
                    mCallback.onFinished();
                }
            }
        });
        // For the picture player this path is FileUrl, not PageUrl.
        playerFragment.setVideoPath(playUrl);
        playerFragment.setEntry(mChat);
        FragmentManager fragmentManager = getChildFragmentManager();
        // The player is placed in the fragment_player container of this fragment's own child
        // manager. commit() is not immediate, so the player attaches later.
        fragmentManager.beginTransaction().add(R.id.fragment_player, playerFragment)
                .show(playerFragment).commit();
        // Only a FileUrl containing "sc" followed by the item id is used as a cover. For example,
        // id 42 needs "sc42". The image is signed, resized to 300×300 and blurred with radius 70.
        if (!TextUtils.isEmpty(mChat.FileUrl) && mChat.FileUrl.contains("sc" + mChat.ID)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(mChat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap bgBmp = ImageUtil.blurImage(bitmap, 70, false);
                    if (getActivity() != null) {
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bgBmp));
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // A failed cover load leaves a solid red background.
                    contentView.setBackgroundColor(Color.RED);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // A null placeholder leaves the current background unchanged.
                    if (placeHolderDrawable != null) {
                        contentView.setBackground(placeHolderDrawable);
                    }
                }
            });
        } else {
            // Without a usable cover, the author's avatar is rendered at 200 dp and blurred into
            // the background instead.
            FaceLoader.load(getContext(), Math.abs(mChat.AccountID), Util.getShortName(mChat.m_FirstName, mChat.m_LastName)
                    , Util.getBackgroundColor(Math.abs(mChat.AccountID)), Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bitmap) {
                            Bitmap bgBmp = ImageUtil.blurImage(bitmap, 70, false);
                            if (getActivity() != null) {
                                contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bgBmp));
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // If the type-11 fetch has not returned yet, playerFragment is still null.
        if (playerFragment != null) {
            // Playback is stopped before the player is released.
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void start() {
        // Requires that bindData has run. For a share item, playerFragment is null until the fetch
        // returns. mNagId is unboxed below.
        playerFragment.start();

        if (mNagId > 0) {
            // Removes the original entry's id, not the resolved chat's id.
            NagDao.removeCacheItem(getContext(), mNagId, mItem.ID);
        }
    }

    @Override
    public void dispose() {
        // Unlike onDestroy, this does not null-check, so the player must already exist.
        playerFragment.stopPlayback();
        playerFragment.release(true);
    }

    @Override
    public void pause() {
        // The timer is paused only once playback has marked the fragment ready.
        playerFragment.pause();

        if (isReady) {
            mTimer.pause();
        }
    }

}
