/*
 * Routes a tap on a chat card to a screen chosen from the Chat's fields. A negative FromID or
 * ReferenceID is read as a negated event id, which is fetched through EventProxy and opened on the
 * UI thread. Job, market and forum chats open the item screen, and chats with several related
 * items start autoplay. File chats open in a browser, and every other chat goes to the HLS player.
 * forChat reads mContext and mChatId, which nothing in this class assigns, so they must be set
 * before it runs.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.CardView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;

public class CardDeforeHolder {

    private CardView cardView;

    protected Activity mContext;

    protected Long mChatId;

    public void initView() {

    }

    public void bindData(Chat data) {

    }


    public void start() {}

    public void pause() {}

    public void release() {}

    public CardView getView() {
        return cardView;
    }

    public void forChat(final Chat chat) {

        // FromID is checked first, so when both ids are negative the event comes from FromID; for
        // example, FromID -42 fetches event 42.
        if (chat.FromID < 0) {
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1){
                        // Posting through runOnUiThread makes the screen open on the UI thread,
                        // whichever thread delivers the callback.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext,  event);
                            }
                        });
                    }
                }
            });
        } else if (chat.ReferenceID < 0) {
            // A negative ReferenceID holds an event id too; a positive one is an item, played below.
            EventProxy.getInstance().getEvent(Math.abs(chat.ReferenceID), new EventCallback() {
                @Override
                public void callback(final Event event) {
                    if (ret == 1){
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext,  event);
                            }
                        });
                    }
                }
            });
        }else if (chat.Type == Chat.TYPE_JOB || chat.Type == Chat.TYPE_MARKET
                || chat.Type == Chat.TYPE_FORUM) {
            ItemActivity.goActivity(mContext, chat.ID);
        } else {

            // Autoplay needs more than one related item, so a single related item falls through to
            // the file and player cases below. The Long list is copied into an array and then
            // turned into primitives for goPlay.
            if (chat.relationItems != null && chat.relationItems.size() > 1) {

                Long[] items = new Long[chat.relationItems.size()];
                items = chat.relationItems.toArray(items);
                AutoPlayActivity.goPlay(mContext, Util.toPrimitives(items));
            } else {
                if (chat.hasExtraInfo("file")) {
                    // The extension test looks only at the end of PageUrl. A URL with a query
                    // string after the file name therefore misses every document case and opens
                    // directly in the browser.
                    if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")) {
                        String prex = "http://mozilla.github.io/pdf.js/web/viewer.html?file=";
                        // The signed URL is percent-encoded because it becomes the value of the
                        // online viewer's file parameter.
                        String url = prex + Uri.encode(TransferMgr.signUrl(chat.PageUrl));
                        BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), url);
                    } else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx")
                            || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt")
                            || chat.PageUrl.endsWith("pptx"))) {

                        String prex = "https://view.officeapps.live.com/op/view.aspx?src=";
                        BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), prex + Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                    } else {
                        BrowserActivity.goActivity(mContext, mContext.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
                    }
                } else {

                    // A positive ReferenceID (negatives were handled above) becomes the item id,
                    // and the chat ID goes as the last argument. Otherwise the chat ID is the item
                    // id and 0 is passed. For example, ReferenceID 55 with ID 9 gives item 55 and
                    // 9.
                    HLSPlayerActivity.goPlay(mContext, mChatId, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, chat.PageUrl,chat.ReferenceID != 0 ? chat.ID : 0);
                }
            }
        }
    }

}
