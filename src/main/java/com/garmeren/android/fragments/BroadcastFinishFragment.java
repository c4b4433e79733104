/*
 * Shows the screen after a stream ends: the duration and viewer count, vote and share counts,
 * share buttons, and either a cover picker for the owner or an ad slot. The chat and channel come
 * in through newInstance or the setters. setChat fills every view once the layout exists, and
 * onCreateView calls it itself when a chat was given earlier. Button handlers call the chat and
 * user proxies, and some post back to the UI thread before starting or finishing activities. An
 * event-bus subscription records the stream type, which shouldDelete reads when setChat decides
 * whether the finished item is removed on the server.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.broadcast.StreamTargetChangeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

/**
 * Only isLive travels in the arguments Bundle; channel, chat and linkId are plain fields set by
 * newInstance or the setters.
 */
public class BroadcastFinishFragment extends Fragment {
    /**
     * Channel of the broadcast. When it has transfer info "live", setChat hides the owner's cover
     * controls and the share buttons, and shouldDelete returns true. It may be null, and every use
     * checks for that.
     */
    private Event channel;
    private Chat chat;
    private View pickBtn;
    private ProgressDialog progressDialog;
    private ImageView coverView;
    private View contentView;
    private ViewGroup coverContainer;
    private WebView dataLinkWeb;
    private TextView favCountView;
    private TextView shareCountView;
    /**
     * Passed to ItemActivity by the nav button; it stays 0 unless the three-argument newInstance
     * set it.
     */
    private long linkId;

    private LinearLayout mainContainerLayoutView;
    private AdsProxy adsProxy;
    /**
     * Read from the "isLive" argument in onCreateView; false when there are no arguments.
     */
    private boolean isLive = false;
    /**
     * Stream type from the last StreamTargetChangeEvent, or 0 if none has arrived; shouldDelete
     * treats 0 and 2 specially.
     */
    private int mLiveType;
    private int mRtmpOnly;
    private TextView broadcastInfoView;
    private View titleView;

    public BroadcastFinishFragment() {
        // Required empty public constructor
    }

    public void setChannel(Event channel) {
        this.channel = channel;
    }

    /**
     * Otto delivers this only while the fragment is registered, between onCreateView and
     * onDestroyView; it just stores the values for later.
     */
    @Subscribe
    public void whenStreamTargetChange(StreamTargetChangeEvent ev) {
        mLiveType = ev.streamType;
        mRtmpOnly = ev.rtmpOnly;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        contentView = inflater.inflate(R.layout.fragment_broadcast_finish, container, false);
        // Paired with the unregister in onDestroyView, so each inflated view registers once.
        EventBus.getBus().register(this);

        Bundle extras = getArguments();
        if (extras != null) {
            isLive = extras.getBoolean("isLive");
        } else {
            isLive = false;
        }

        mainContainerLayoutView = (LinearLayout) contentView.findViewById(R.id.main_container_layout);
        broadcastInfoView = (TextView) contentView.findViewById(R.id.broadcast_info_view);
        coverView = (ImageView) contentView.findViewById(R.id.stream_cover_view);
        coverContainer = (ViewGroup) contentView.findViewById(R.id.stream_cover_container);
        titleView = contentView.findViewById(R.id.title_view);
        dataLinkWeb = (WebView) contentView.findViewById(R.id.data_link_webview);
        favCountView = (TextView) contentView.findViewById(R.id.fav_count_view);
        shareCountView = (TextView) contentView.findViewById(R.id.share_count_view);

        pickBtn = contentView.findViewById(R.id.cover_select_btn);
        pickBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the signed-in account's profile before opening the picker. An account
                // whose CreateTime is less than two days (2 × TIME_ONE_DAY) before now gets a
                // warning dialog instead; for example, one created 30 hours ago is blocked. If ret
                // is not 1 or host is null, the picker opens.
                UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                    @Override
                    public void callback(Event host) {
                        if (ret == 1 && host != null && System.currentTimeMillis() - host.CreateTime < Constant.TIME_ONE_DAY * 2L) {
                            new AlertDialog.Builder(getContext())
                                .setTitle(R.string.warning)
                                .setMessage(R.string.tip_new_user_cannot_change_image)
                                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        } else {
                            PickPhotoActivity.pickPhoto(getActivity(), 1);
                        }
                    }
                });
            }
        });

        // Each share button first asks the server for a new share item for this chat, then builds
        // a ShareEntry from the reply. The title falls back to Message when Title is empty, and
        // the image is the signed FileUrl or null. chat must be non-null by the time any button is
        // tapped, since it is used directly.
        contentView.findViewById(R.id.wechat_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, chat.ID, chat.Title, chat.Message, Chat.SUBTYPE_LINK_CHAT, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            // Share code 0 for this button; the weibo, facebook and twitter
                            // buttons pass 1, 2 and 3.
                            ShareEntry entry = new ShareEntry(0, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                    c.getShareUrl(),
                                    !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null, c.getAccountName(), "");

                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    }
                });
            }
        });

        contentView.findViewById(R.id.weibo_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, chat.ID, chat.Title, chat.Message, Chat.SUBTYPE_LINK_CHAT, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            ShareEntry entry = new ShareEntry(1, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                    c.getShareUrl(),
                                    !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null, c.getAccountName(), "");

                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    }
                });
            }
        });
        contentView.findViewById(R.id.twitter_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, chat.ID, chat.Title, chat.Message, Chat.SUBTYPE_LINK_CHAT, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            ShareEntry entry = new ShareEntry(3, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                    c.getShareUrl(),
                                    !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null, c.getAccountName(), "");

                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    }
                });
            }
        });
        contentView.findViewById(R.id.facebook_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, chat.ID, chat.Title, chat.Message, Chat.SUBTYPE_LINK_CHAT, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            ShareEntry entry = new ShareEntry(2, "From " + chat.getAccountName() + " (" + getContext().getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message,
                                    c.getShareUrl(),
                                    !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null, c.getAccountName(), "");

                            ShareHelper.sendShare(getActivity(), entry);
                        }
                    }
                });
            }
        });

        // Both close buttons only finish the host activity.
        contentView.findViewById(R.id.cls_btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        contentView.findViewById(R.id.cls_btn2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        contentView.findViewById(R.id.nav_item_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the item from a freshly fetched copy of the chat, passing that copy's
                // FollowingID and ID together with linkId.
                ChatProxy.getInstance().getChat(chat.ID, new ChatCallback() {
                    @Override
                    public void callback(final Chat c, List<Comment> comments) {
                        // The getActivity check skips the jump if the fragment is detached when
                        // the reply arrives. The start and finish are posted to the UI thread.
                        if (ret == 1 && c != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ItemActivity.goActivity(getContext(), c.FollowingID, c.ID, linkId);
                                    getActivity().finish();
                                }
                            });
                        }
                    }
                });
            }
        });

        // A chat given by newInstance before the view existed is applied here, because setChat
        // needs the views bound above.
        if (chat != null) {
            setChat(chat);
        }
        return contentView;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait stacks the main container's children vertically; any other orientation places
        // them side by side.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainContainerLayoutView.setOrientation(LinearLayout.VERTICAL);
        } else {
            mainContainerLayoutView.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cover container, which may hold an inserted ad, and releases the ad proxy if
        // setChat created one. This assumes onCreateView has bound coverContainer.
        coverContainer.removeAllViews();
        if (adsProxy != null)
            adsProxy.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, StreamTargetChangeEvent no longer updates mLiveType or mRtmpOnly.
        EventBus.getBus().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 2 is handled, and only the first path of the
        // "photos" array is uploaded; an empty array does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            String[] pathes = data.getStringArrayExtra("photos");
            if (pathes.length > 0) {
                final String path = pathes[0];
                // Example key: account 42, chat 7 and a current time ending in 51234 give
                // flash/42/sc7-1234.jpg. The "sc" plus chat ID part is what setChat later looks
                // for to treat FileUrl as an uploaded cover.
                final String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000L + ".jpg";
                TransferMgr transferMgr = new TransferMgr(getActivity());
                // The dialog cannot be cancelled; both the success and failure paths dismiss it.
                progressDialog = ProgressDialog.show(getActivity(), null, "Uploading", false, false);
                transferMgr.upload(key, path, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, final String key) {
                        // Removes the local file once the upload has succeeded.
                        File tmpFile = new File(path);
                        if (tmpFile.exists())
                            tmpFile.delete();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The stored URL joins the S3 domain from TransferConfig with the
                                // same key used for the upload.
                                String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;

                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("fileurl", url));
                                // Saves the new cover on the chat through a fileurl parameter. On
                                // success, a ChatChangedEvent with code 0 carries the updated chat
                                // to subscribers and the activity closes. Otherwise a snackbar
                                // reports the failure and the screen stays open.
                                ChatProxy.getInstance().chatApi(null, chat.getId(), params, new ChatCallback() {
                                    @Override
                                    public void callback(Chat c, List<Comment> comments) {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        if (ret == 1) {
                                            EventBus.getBus().post(new ChatChangedEvent(0, c));
                                            getActivity().finish();
                                        } else {
                                            Snackbar.make(pickBtn, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        Snackbar.make(coverView, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Fills every view from the chat, so it needs the views from onCreateView and must not run
     * before the view exists. Besides updating the display, it may insert ads and may delete the
     * item on the server through shouldDelete.
     */
    public void setChat(final Chat chat) {
        this.chat = chat;

        String bigUrl = "http://big.statshost.example/stat?a=" + AppConfiguration.get().APP + "&u=" + AppConfiguration.get().ACCOUNT_ID + "&i=" + chat.ID;
        dataLinkWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        dataLinkWeb.loadUrl(bigUrl);

        favCountView.setText("" + chat.VoteNumber);
        shareCountView.setText("" + chat.ShareCount);

        // A positive FollowingID shows the downstair section; zero or negative shows the failed
        // section instead.
        if (chat.FollowingID > 0) {
            contentView.findViewById(R.id.downstair_container).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.failed_container).setVisibility(View.GONE);
        } else {
            contentView.findViewById(R.id.downstair_container).setVisibility(View.GONE);
            contentView.findViewById(R.id.failed_container).setVisibility(View.VISIBLE);
        }

        contentView.findViewById(R.id.data_link_webview).setVisibility(View.GONE);

        if (getActivity() != null) {
            // Ownership compares the absolute AccountID with the signed-in account, so -42 and 42
            // both match account 42. An owner of a non-live channel sees the cover picker, title
            // and cover. Any other viewer, and the owner of a live channel, gets those hidden and
            // an ad in the cover container.
            if (Math.abs(chat.AccountID.longValue()) == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                if (channel != null && channel.hasTransferInfo("live")) {
                    pickBtn.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);

                    adsProxy = new AdsProxy();
                    adsProxy.insertAds(getActivity(), coverContainer, 1);
                } else {
                    pickBtn.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                }

            } else {
                pickBtn.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                coverView.setVisibility(View.GONE);

                adsProxy = new AdsProxy();
                adsProxy.insertAds(getActivity(), coverContainer, 1);
            }
        }

        // For a live channel, the share hint, all four share buttons and the nav button become
        // INVISIBLE, so they keep their space in the layout.
        if (channel != null && channel.hasTransferInfo("live")) {
            contentView.findViewById(R.id.share_tip_view).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.facebook_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.twitter_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.weibo_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.wechat_share_btn).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.nav_item_btn).setVisibility(View.INVISIBLE);
        }


        // The duration is PhotoID times ten; for example, PhotoID 36 passes 360 to
        // getDurationTime. The viewer count goes on the second line.
        String info = DateUtil.getDurationTime(chat.PhotoID.intValue() * 10)+ "\n" + chat.ViewerCount;

        // The text is built in order: the stream-ended label, then duration and count coloured
        // font_yellow, then the people-watched label.
        broadcastInfoView.setText(getString(R.string.stream_ended) + " ");
        SpannableString spanText = new SpannableString(info);
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_yellow)), 0, spanText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        broadcastInfoView.append(spanText);
        broadcastInfoView.append(" ");
        broadcastInfoView.append(getString(R.string.people_watched));

        // The sharp cover is loaded for the owner (Math.abs, as above) when a FileUrl exists.
        if (Math.abs(chat.AccountID.longValue()) == AppConfiguration.get().ACCOUNT_ID.longValue() && !TextUtils.isEmpty(chat.FileUrl)) {
            Picasso.with(getActivity())
                .load(TransferMgr.signUrl(chat.FileUrl)).resize(coverView.getLayoutParams().width, coverView.getLayoutParams().height)
                .centerCrop().into(coverView);
        }

        // A FileUrl containing "sc" plus the chat ID is treated as an uploaded cover: it is loaded
        // at 300×300, blurred through ImageUtil.blurImage and set as the background. Otherwise the
        // account's generated face image is blurred the same way.
        if (!TextUtils.isEmpty(chat.FileUrl) && chat.FileUrl.contains("sc" + chat.ID)) {
            Picasso.with(getActivity()).load(TransferMgr.signUrl(chat.FileUrl)).resize(300, 300).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap bgBmp = ImageUtil.blurImage(bitmap, 70, false);

                    // Skips the background if the fragment is no longer attached, since the
                    // resources come from getActivity.
                    if (getActivity() != null)
                        contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bgBmp));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // A failed cover load leaves a solid red background.
                    contentView.setBackgroundColor(Color.RED);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (placeHolderDrawable != null)
                        contentView.setBackground(placeHolderDrawable);
                }
            });
        } else {
            // The face is keyed by the absolute account ID. It uses initials from the first and
            // last name, a background colour derived from that same ID, and a size of 200 dp
            // converted to pixels.
            FaceLoader.load(getContext(), Math.abs(chat.AccountID),
                    Util.getShortName(chat.m_FirstName, chat.m_LastName),
                    Util.getBackgroundColor(Math.abs(chat.AccountID)),
                    Util.dip2px(getContext(), 200), new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bitmap) {
                            Bitmap bgBmp = ImageUtil.blurImage(bitmap, 70, false);

                            if (getActivity() != null)
                                contentView.setBackground(new BitmapDrawable(getActivity().getResources(), bgBmp));
                        }
                    });
        }

        // Deletion ignores the server's answer, because the callback is empty, and the nav button
        // is hidden immediately whatever the reply.
        if (shouldDelete()) {
            EventProxy.getInstance().deleteItem(chat.ID, Comment.TYPE_CHAT, new BaseCallback() {
                @Override
                public void callback() {
                }
            });
            contentView.findViewById(R.id.nav_item_btn).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A live channel always deletes. When AppConfiguration.rtmpOnly is 1, type 0 keeps the item,
     * and any other type keeps it only if saveLiveItem() is true. Otherwise only type 2 deletes.
     * Example: rtmpOnly 0 with mLiveType 1 returns false; rtmpOnly 1 with mLiveType 1 and an empty
     * replay domain returns true.
     */
    private boolean shouldDelete() {
        if (channel != null && channel.hasTransferInfo("live")) {
            return true;
        } else if (AppConfiguration.get().rtmpOnly == 1) {
            if (mLiveType == 0) {
                return false;
            } else {
                if (saveLiveItem()) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            if (mLiveType == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the vhost, domain and replay domain are all non-empty and the rtmp domain
     * contains the fixed host string below. Any missing piece returns false.
     */
    public boolean saveLiveItem() {
        if (!TextUtils.isEmpty(AppConfiguration.get().rtmpVhost)
                && !TextUtils.isEmpty(AppConfiguration.get().rtmpDomain)
                && AppConfiguration.get().rtmpDomain.indexOf("video-center.alivecdn.com") != -1
                && !TextUtils.isEmpty(AppConfiguration.get().rtmpReplayDomain)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * No arguments are set, so isLive stays false and the chat must be supplied later through
     * setChat.
     */
    public static BroadcastFinishFragment newInstance() {
        return new BroadcastFinishFragment();
    }

    public static BroadcastFinishFragment newInstance(boolean isLive) {
        // The only factory that writes isLive into arguments; channel and chat still have to be
        // set afterwards.
        BroadcastFinishFragment fragment = new BroadcastFinishFragment();
        Bundle args = new Bundle();
        args.putBoolean("isLive", isLive);
        fragment.setArguments(args);
        return fragment;
    }

    public static BroadcastFinishFragment newInstance(Event channel, Chat chat, long linkId) {
        BroadcastFinishFragment fragment = new BroadcastFinishFragment();
        // Stored straight into fields; onCreateView applies the chat once the views exist.
        fragment.channel = channel;
        fragment.chat = chat;
        fragment.linkId = linkId;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume, orientation follows the user's rotation setting and the system status
        // bar is shown again.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        SystemUtil.showSystemStatusBar(getActivity());
    }
}
