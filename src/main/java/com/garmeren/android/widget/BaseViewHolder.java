/*
 * Provides the shared base for list item holders: it keeps the host activity, adapter and channel,
 * separates single from double taps on a view, and turns a tapped chat into navigation to the
 * matching screen. Subclasses supply bindData and setTileWidth and override onSingleClicked or
 * onDoubleClicked, which setOnMultiClick calls. forChat and forChatList use mActivity, so
 * setActivity must run first, and forChatList acts only after setAdapter was given a
 * MainListAdapter.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.module.sat.SatActivity;

public abstract class BaseViewHolder<O extends Entry> extends RecyclerView.ViewHolder {
    private static final long CLICK_INTERVAL = 500;
    protected Activity mActivity;
    protected Event channel;
    protected RecyclerView.Adapter adapter;
    /**
     * These hold the time of the last waiting tap and of the last delivered click callback;
     * setOnMultiClick reads and writes both, and 0 in preClickTime means no tap is waiting.
     */
    protected long preClickTime = 0;
    protected long preCallbackTime = 0;
    private View.OnClickListener onClickListener = null;
    public boolean shouldFullSpan = false;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void setActivity(Activity act) {
        mActivity = act;
    }

    public Event getChannel() {
        return channel;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public abstract void bindData(O event);

    public abstract void setTileWidth(int width);

    /**
     * Always throws, and static methods are not overridden, so calling this through BaseViewHolder
     * always fails.
     */
    public static BaseViewHolder creator(Context context, ViewGroup parent) {
        throw new IllegalStateException("No implement");
    }

    /**
     * Returns true only when the host is a ContentListActivity with forSelect set; any other host,
     * including null, gives false.
     */
    protected boolean isSelectFunction() {
        if (mActivity instanceof ContentListActivity) {
            ContentListActivity selectActivity = (ContentListActivity) mActivity;
            return selectActivity.forSelect;
        }
        return false;
    }

    public void setOnMultiClick(View view) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final long thisTime = System.currentTimeMillis();

                // A second tap within 500 ms is a double tap, unless a callback fired in the last
                // 500 ms. Example: taps at 0 and 200 ms give onDoubleClicked at 200, and clearing
                // preClickTime cancels the first tap's pending check; a third tap at 400 ms starts
                // a new wait, but its check fails because 400 minus 200 is not above 500, so it is
                // dropped.
                if ((thisTime - preClickTime < CLICK_INTERVAL) && ((thisTime - preCallbackTime) > CLICK_INTERVAL)) {
                    onDoubleClicked();
                    preClickTime = 0;
                    preCallbackTime = thisTime;
                } else {
                    preClickTime = thisTime;

                    // This Handler binds to the thread handling the click; after 500 ms it calls
                    // onSingleClicked only if no double tap has cleared preClickTime in the
                    // meantime.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if ((preClickTime > 0) && ((thisTime - preCallbackTime) > CLICK_INTERVAL)) {
                                onSingleClicked();
                                preCallbackTime = thisTime;
                            }
                        }
                    }.sendEmptyMessageDelayed(0, CLICK_INTERVAL);
                }
            }
        });
    }

    public void setChannel(Event channel) {
        this.channel = channel;
    }

    public void onSingleClicked() {
    }

    public void onDoubleClicked() {
    }

    public void onScroll() {

    }

    /**
     * Routes a chat by checking its fields in a fixed order: a negative FromID first, then a
     * nonzero ReferenceID by SubType, then Type, related items and attachments.
     */
    protected void forChat(final Chat chat) {
        if (chat.FromID < 0) {
            // A negative FromID holds an event id as its negation; the event is fetched, and
            // navigation is posted through runOnUiThread.
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mActivity, event);

                            }
                        });
                    }
                }
            });

        } else {
            // When a reference is set, only the three link subtypes act; any other SubType does
            // nothing.
            if (chat.ReferenceID != 0) {
                if (chat.SubType == Chat.SUBTYPE_LINK_EV) {//event
                    EventTimelineActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
                } else if (chat.SubType == Chat.SUBTYPE_LINK_ROOM) {
                    RoomActivity.goActivity(mActivity, Math.abs(chat.ReferenceID));
                } else if (chat.SubType == Chat.SUBTYPE_LINK_CHAT) {
                    HLSPlayerActivity.goPlay(itemView.getContext(), channel != null ? channel.ID : null, Math.abs(chat.ReferenceID), chat.PageUrl, chat.ID);
                }
            } else {
                if (chat.Type == Chat.TYPE_JOB || chat.Type == Chat.TYPE_MARKET || chat.Type == Chat.TYPE_FORUM) {
                    ItemActivity.goActivity(mActivity, chat.ID);
                } else if (chat.Type == Chat.TYPE_CHAT && chat.SubType == Chat.SUBTYPE_AMA_END) {
                    ItemActivity.goActivity(mActivity, chat.ID);
                } else if (chat.Type == Chat.TYPE_SAT) {
                    SatActivity.showData(chat);
                    SatActivity.go(mActivity, 20, chat.FollowingID, chat.ID, chat.Title);

                } else if (chat.Type == 50) {
                    ActivityHelper.goProfile(mActivity, chat.AccountID);
                } else if (chat.relationItems != null && chat.relationItems.size() > 1) {
                    Long[] ids = new Long[chat.relationItems.size()];
                    AutoPlayActivity.goPlay(mActivity, Util.toPrimitives(chat.relationItems.toArray(ids)));

                } else if (chat.hasExtraInfo("file")) {
                    // The suffix checks are case-sensitive and test the raw PageUrl. PDFs and
                    // office files open through web viewer pages that get the signed URL encoded
                    // as a query parameter; anything else opens the signed URL directly.
                    if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")) {
                        BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document), "http://mozilla.github.io/pdf.js/web/viewer.html?file=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                    } else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx") || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt") || chat.PageUrl.endsWith("pptx"))) {
                        BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.document), "https://view.officeapps.live.com/op/view.aspx?src=" + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                    } else {
                        BrowserActivity.goActivity(mActivity, mActivity.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
                    }
                } else {
                    // ReferenceID is 0 on this branch, so the player gets chat.ID and 0.
                    HLSPlayerActivity.goPlay(itemView.getContext(), channel != null ? channel.ID : null, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, chat.PageUrl, chat.ReferenceID != 0 ? chat.ID : 0);
                }
            }
        }
    }

    /**
     * Passes every item id from a MainListAdapter to AutoPlayActivity; a null or empty id array,
     * or any other adapter, does nothing.
     */
    protected void forChatList() {
        if (adapter != null && adapter instanceof MainListAdapter) {
            MainListAdapter mainListAdapter = (MainListAdapter) this.adapter;
            long[] ids = mainListAdapter.getDataIds();
            if (ids != null && ids.length > 0) {
                AutoPlayActivity.goPlay(mActivity, ids);
            }
        }
    }

    public void unregister() {

    }
}
