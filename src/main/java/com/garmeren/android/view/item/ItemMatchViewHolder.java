/*
 * Binds a match card for a Chat entry: title, project text, formatted time, eggs, earn, player and
 * a cover image. bindData stores the entry and the cover URL in fields that the two listeners set
 * up in the constructor read later. Tapping the cover opens the large-image screen with a signed
 * copy of that URL. Tapping share asks ChatProxy to create a share record, then hands a ShareEntry
 * built from the result to ShareHelper on the UI thread. Entries that are not Chat leave every
 * view untouched.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemMatchViewHolder extends BaseViewHolder<Entry> {

    private final ImageView matchCoverView,matchShare;
    /**
     * Raw FileUrl of the last bound Chat; the cover listener signs it only at tap time.
     */
    private String url;
    private final TextView matchTitle, matchPlayer, matchTime, matchProject, matchEarn, matchEggs;
    public Entry entry;

    public ItemMatchViewHolder(View v) {
        super(v);
        matchCoverView = v.findViewById(R.id.match_cover_view);
        matchShare = v.findViewById(R.id.match_share);
        matchTitle = v.findViewById(R.id.match_title);
        matchPlayer = v.findViewById(R.id.match_player);
        matchTime = v.findViewById(R.id.match_time);
        matchProject = v.findViewById(R.id.match_project);
        matchEarn = v.findViewById(R.id.match_earn);
        matchEggs = v.findViewById(R.id.match_eggs);
        matchCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivity.go(matchCoverView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(url));
            }
        });
        matchShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the entry bound at tap time and casts it to Chat, the only type bindData
                // renders.
                final Chat model = (Chat) entry;
                // The result arrives through a callback, so the share sheet is opened via
                // runOnUiThread; ret other than 1 or a null chat does nothing visible.
                ChatProxy.getInstance().newShareItem(Event.EVENT_SHARE, model.ID, model.Title, model.Message, 6, new ChatCallback() {
                    @Override
                    public void callback(Chat resultChat, List<Comment> members) {
                        if (ret == 1) {
                            if (resultChat != null) {
                                // The title reads "From <account name> (<app name>)"; the body is
                                // the chat title, or the message when the title is empty; the
                                // image URL is signed when FileUrl is non-empty, else null. This
                                // local entry shadows the holder's field.
                                final ShareEntry entry = new ShareEntry(
                                        5, "From " + resultChat.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                        TextUtils.isEmpty(model.Title) ? model.Message : model.Title,
                                        resultChat.getShareUrl(),
                                        TextUtils.isEmpty(model.FileUrl) ? null : TransferMgr.signUrl(model.FileUrl),
                                        resultChat.getAccountName(),
                                        "");

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareHelper.sendShare(ItemActivity.instance, entry);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Entry data) {
        entry = data;
        RequestCreator requestCreator;
        List<String> urls = new ArrayList<>();
        if (data instanceof Chat) {
            Chat match = (Chat) data;
            String title = match.Title;
            url = match.FileUrl;
            String project = match.Message;
            // time, eggs and earn all come from the chat's extra info rather than its own fields.
            String time = match.getExtraInfo("time");
            String eggs = match.getExtraInfo("eggs");
            String earn = match.getExtraInfo("earn");
            String player = match.Address;

            Util.setRichText(matchTitle, title);
            Util.setRichText(matchProject, project);
            // time must be a numeric string because it is parsed with Long.parseLong; an empty
            // value shows as an empty string.
            String formatTime = TextUtils.isEmpty(time) ? "" : DateUtil.formatTime(Long.parseLong(time), "yyyy\u5e74MM\u6708dd\u65e5 HH\u65f6mm\u5206");
            Util.setRichText(matchTime, formatTime);
            Util.setRichText(matchEggs, eggs);
            Util.setRichText(matchEarn, earn);
            Util.setRichText(matchPlayer, player);

            if (!TextUtils.isEmpty(url)) {
                Picasso picasso = Picasso.with(matchCoverView.getContext());
                // http and https URLs are signed and loaded remotely. All-digit values are looked
                // up as StreamEntry ids and load that entry's path, or the raw value as a path
                // when none exists. Other values load as file paths.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    if (Util.validateNumber(url)) {
                        StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(url));
                        requestCreator = picasso.load(new File(streamEntry != null ? streamEntry.path : url));
                    } else {
                        requestCreator = picasso.load(new File(url));
                    }
                } else {
                    String realUri = TransferMgr.signUrl(url);
                    requestCreator = picasso.load(realUri);
                }
                requestCreator.error(R.mipmap.photolib_white);
                requestCreator.into(matchCoverView);
                // The cover is made visible once a load has been queued.
                matchCoverView.setVisibility(View.VISIBLE);
            }
        }
    }
}
