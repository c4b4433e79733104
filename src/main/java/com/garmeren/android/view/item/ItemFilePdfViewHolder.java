/*
 * Shows a shared document as a card with a preview image, the sender's name and avatar, a relative
 * post time and the document title. bindData stores the Chat in a field that both click listeners
 * and the asynchronous profile callback read. Tapping the preview opens the signed page URL in the
 * in-app browser, choosing a document viewer by file extension. Tapping the avatar opens the
 * sender's profile.
 */
package com.garmeren.android.view.item;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class ItemFilePdfViewHolder extends BaseViewHolder<Chat> {

    /**
     * Set by bindData and read by both click listeners and the profile callback, so the listeners
     * expect a bind to have happened before the first tap.
     */
    public Chat chat;
    private final ImageView themeImageView;
    private final ImageView headIconView;
    private final TextView userName;
    private final TextView postTime;
    private final TextView contentView;


    public ItemFilePdfViewHolder(final View itemView) {
        super(itemView);
        themeImageView = (ImageView) itemView.findViewById(R.id.theme_image_view);
        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        userName = (TextView) itemView.findViewById(R.id.user_name_view);
        postTime = (TextView) itemView.findViewById(R.id.time_view);
        contentView = (TextView) itemView.findViewById(R.id.content_view);
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is opened with the absolute account id, so a negative id leads to
                // the same profile as its positive value.
                ActivityHelper.goProfile(v.getContext(),Math.abs(chat.getAccountId()));
            }
        });

        themeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PDFs open in the pdf.js viewer, Office documents in the Office online viewer
                  if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf")){
                     // The match is a plain suffix test on PageUrl, so ".../a.pdf" reaches this
                     // branch while ".../a.pdf?v=2" falls through to the last one. The signed URL
                     // is percent-encoded with Uri.encode so that it travels as a single
                     // query-parameter value.
                     BrowserActivity.goActivity(mActivity,mActivity.getString(R.string.document),"https://mozilla.github.io/pdf.js/web/viewer.html?file="+ Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                  }else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx") || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt") || chat.PageUrl.endsWith("pptx")) ){
                      BrowserActivity.goActivity(mActivity,mActivity.getString(R.string.document),"https://view.officeapps.live.com/op/view.aspx?src="+ Uri.encode(TransferMgr.signUrl(chat.PageUrl)));
                  }else{
                     // Any other PageUrl, null included, is signed and opened directly, with the
                     // back string as the title.
                     BrowserActivity.goActivity(mActivity,mActivity.getString(R.string.back),TransferMgr.signUrl(chat.PageUrl));
                  }

            }
        });

    }

    @Override
    public void bindData(Chat data) {
        chat = data;
        Util.getShortName(chat.m_FirstName, chat.m_LastName);
        // The preview comes from FileUrl, not PageUrl. A null or empty FileUrl and a failed load
        // both show the shadow placeholder, and a successful load plays the scale animation on the
        // image.
        if (chat.FileUrl!=null && chat.FileUrl.length()>0){
            String url = TransferMgr.signUrl(chat.FileUrl);
            Picasso.with(mActivity).load(url).into(themeImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    new ImageScaleAnimation(themeImageView).start();
                }

                @Override
                public void onError() {
                    themeImageView.setImageResource(R.mipmap.shadow);
                }
            });
        }else{
            themeImageView.setImageResource(R.mipmap.shadow);
        }

        userName.setText(chat.getAccountName());
        // Produces text of the form "(" + relative time + localized ago + ")", based on ModifyTime
        // rather than TakenTime.
        postTime.setText("(" + DateUtil.getDateTimeAgo(postTime.getContext(), chat.ModifyTime) + postTime.getContext().getResources().getString(R.string.ago) + ")");
        this.contentView.setText(chat.Title);
        // The profile lookup is asynchronous; a recycled holder may receive the result for an
        // earlier chat, so the runnables do nothing unless the requested chat is still bound.
        final Chat requested = chat;
        // The callback may run off the main thread, so each branch posts its view work with
        // runOnUiThread.
        UserProxy.getInstance().getProfile(chat.getAccountId(), new EventCallback() {
            @Override
            public void callback(final Event event) {
                // When ret is 1 and the event carries a host photo URL, that photo is loaded,
                // resized to the avatar's layout size and center-cropped. Every other case draws a
                // generated face from the sender's short name and an id-based background colour.
                if (ret == 1){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != requested) {
                                return;
                            }
                            if (!TextUtils.isEmpty(event.HostPhotoUrl)) {
                                Picasso.with(mActivity).load(event.HostPhotoUrl).resize(headIconView.getLayoutParams().width,headIconView.getLayoutParams().height).centerCrop().into(headIconView);
                            } else {
                                FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), headIconView.getLayoutParams().width, headIconView);
                            }
                        }
                    });

                }else{
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (chat != requested) {
                                return;
                            }
                            FaceLoader.load(headIconView.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), headIconView.getLayoutParams().width, headIconView);
                        }
                    });

                }
            }
        });
    }

    /**
     * Tile width has no effect on this card.
     */
    @Override
    public void setTileWidth(int width) {
    }
}
