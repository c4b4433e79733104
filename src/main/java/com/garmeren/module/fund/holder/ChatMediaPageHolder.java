/*
 * Shows one Chat as a page card: a looping video when PageUrl is set, otherwise a still image from
 * FileUrl, with buttons to favorite, share, open the room or item, and go full screen. The
 * constructor inflates the card and wires every listener once, and bind swaps in a new Chat, so
 * each listener reads mChat at click time. The video view's tag doubles as a ready marker: it is
 * set once a playable URL is known, and play and full-screen taps do nothing until then. start,
 * pause and release reach the player only while the video view is visible.
 */
package com.garmeren.module.fund.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class ChatMediaPageHolder extends BasePageHolder<Chat> {

    private CardView cardView;
    private IjkVideoView videoView;
    private ImageView imageView;
    private TextView titleView, nameView, indexView;
    /**
     * Null until bind runs; all button listeners read it when tapped, so bind must run before the
     * card can be clicked.
     */
    private Chat mChat;

    public ChatMediaPageHolder(Activity activity, ViewGroup container, Long channelId) {
        mActivity = activity;
        mContainer = container;
        mChannelId = channelId;
        View view = LayoutInflater.from(activity).inflate(R.layout.chat_media_page_item_view, container, false);
        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // Tagging the card with its holder lets code that has only the view get the holder back.
        cardView.setTag(this);
        videoView = (IjkVideoView) view.findViewById(R.id.video_view);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        titleView = (TextView) view.findViewById(R.id.title_view);
        nameView = (TextView) view.findViewById(R.id.name_view);
        indexView = (TextView) view.findViewById(R.id.index_text_view);

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means no URL is ready yet, for example while a YouTube link is still
                // being resolved or after it failed.
                if (videoView.getTag() != null)
                    HLSPlayerActivity.goPlay(mActivity, mChannelId, mChat.ID, mChat.PageUrl);
            }
        });

        view.findViewById(R.id.like_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> paras = NameValue.list();
                // The favorite request always sends the fixed message "From Youtube" together with
                // the chat's title and URLs.
                paras.add(new NameValue("message", "From Youtube"));
                paras.add(new NameValue("title", mChat.Title));
                paras.add(new NameValue("fileurl", mChat.FileUrl));
                paras.add(new NameValue("pageurl", mChat.PageUrl));
                ChatProxy.getInstance().chatApi(Event.EVENT_FAVORITE, null, paras, new ChatCallback() {

                    @Override
                    public void callback(final Chat chat, List<Comment> children) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A ret of 1 is shown as success and any other value as failure;
                                // runOnUiThread posts the toast to the main thread whatever thread
                                // the callback runs on.
                                Toast.makeText(mActivity, ret == 1 ? "Add to favorite success" : "Operation failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        view.findViewById(R.id.share_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The profile is read once at tap time and used later in the callback for the
                // account name in the share text.
                final Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                List<NameValue> paras = NameValue.list();
                paras.add(new NameValue("tmp", System.currentTimeMillis()));
                paras.add(new NameValue("title", mChat.Title));
                paras.add(new NameValue("message", mChat.Message));
                paras.add(new NameValue("fileurl", mChat.FileUrl));
                paras.add(new NameValue("pageurl", mChat.PageUrl));
                paras.add(new NameValue("type", Chat.TYPE_SHARE));
                paras.add(new NameValue("subtype", Chat.SUBTYPE_LINK_ROOM));
                // The reference is the room id when one is set, otherwise the sender id FromID.
                paras.add(new NameValue("referenceid", mChat.t_RoomId != null ? mChat.t_RoomId : mChat.FromID));
                ChatProxy.getInstance().chatApi(Event.EVENT_SHARE, null, paras, new ChatCallback() {

                    @Override
                    public void callback(final Chat chat) {
                        // The share sheet opens only when ret is 1 and a chat came back. It uses
                        // the title, falling back to the message when the title is empty, and
                        // signs the image URL only when FileUrl is non-empty, else passes null.
                        if (ret == 1 && chat != null) {
                            final ShareEntry entry = new ShareEntry(5, "From " + profile.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                    TextUtils.isEmpty(chat.Title) ? chat.Message : chat.Title, chat.PageUrl, TextUtils.isEmpty(chat.FileUrl) ? null : TransferMgr.signUrl(chat.FileUrl), profile.getAccountName(), "");

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, entry);
                                }
                            });
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.more_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A room id that is null, zero or negative opens the item page for the chat's own
                // ID instead.
                if (mChat.t_RoomId != null && mChat.t_RoomId > 0) {
                    RoomActivity.goActivity(mActivity, mChat.t_RoomId);
                } else {
                    ItemActivity.goActivity(mActivity, mChat.ID);
                }
            }
        });

        view.findViewById(R.id.full_screen_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag passed on is the original page URL for YouTube links and the signed URL
                // for other videos.
                if (videoView.getTag() != null)
                    ContainerActivity.go(mActivity, ContainerActivity.TYPE_VIDEO, videoView.getTag().toString());
            }
        });
    }

    @Override
    public void bind(Chat data, int position, int total) {
        mChat = data;
        titleView.setText(mChat.Title);
        // The position is shown as passed, with no offset: position 3 of total 10 gives "3/10".
        indexView.setText(position + "/" + total);

        // A non-empty PageUrl selects the video layout; only when it is empty is FileUrl shown as
        // a plain image.
        if (!TextUtils.isEmpty(mChat.PageUrl)) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setAndroidPlayer();
            // Restarting on completion makes the video loop for as long as the page is bound.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                        videoView.start();

                }
            });
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {

                }
            });

            // Short youtu.be links and watch?v= links are resolved asynchronously to a stream URL;
            // every other URL is signed and played directly.
            if (mChat.PageUrl.contains("://youtu.be/") || mChat.PageUrl.contains("youtube.com/watch?v=") ) {
                    YoutubeUtil.extractUrl(mActivity, mChat.PageUrl, new BaseCallback() {
                        @Override
                        public void callback() {
                            // Nothing is set on failure, so the tag stays null and play and
                            // full-screen taps are ignored.
                            if(ret == 1 && mActivity != null){
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The player gets the extracted stream URL, but the tag
                                        // keeps the page URL, which is what full screen later
                                        // receives.
                                        videoView.setVideoPath(result);
                                        videoView.setTag(mChat.PageUrl);

                                    }
                                });

                            }
                        }
                    });
            }else{
                String videoUrl = TransferMgr.signUrl(mChat.PageUrl);
                videoView.setVideoPath(videoUrl);
                // Here the tag and the player share the same signed URL, so the video is marked
                // ready at once.
                videoView.setTag(videoUrl);
            }


            // load cover image
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                String imageUrl = TransferMgr.signUrl(mChat.FileUrl);
                // The cover is decoded at most 360 by 360 and then blurred with 20 as a backdrop
                // for the video.
                Picasso.with(mActivity).load(imageUrl).resize(360, 360).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap bmp = ImageUtil.blurImage(bitmap, 20, false);
                        imageView.setImageBitmap(bmp);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else {
                // With no cover image, the video area gets a plain black background.
                videoView.setBackground(new ColorDrawable(Color.BLACK));
            }
        } else {
            // With neither URL set, neither view's visibility is changed, so both keep what the
            // layout or an earlier bind gave them.
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                Picasso.with(mActivity).load(TransferMgr.signUrl(mChat.FileUrl)).into(imageView);
            }
        }
    }

    @Override
    public void start() {
        // Image-only pages hide the video view, so start, pause and release do nothing for them.
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.start();
        }
    }

    @Override
    public void pause() {
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.pause();
        }
    }

    @Override
    public void release() {
        if (videoView.getVisibility() == View.VISIBLE) {
            videoView.release(true);
        }
    }

    @Override
    public CardView getView() {
        return cardView;
    }
}
