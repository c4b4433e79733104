/*
 * Fills a chat card with a cover image, the title, the owner's avatar and name, a count with an
 * icon and, for SubType 22, a duration. bindData stores the chat and hands it to setChatData,
 * which lays out everything except the owner and count. When ReferenceID is 0, setNum fills those
 * from the chat itself. Otherwise setNum fills them from the referenced chat, fetched with
 * ChatProxy.getChat and applied on the UI thread through mActivity.runOnUiThread. Click handling
 * sits on the whole itemView and is installed again on every bind. setTileWidth ignores its
 * argument.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.SelectItemEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatVSHolder extends BaseViewHolder<Chat> {
    private static final String TAG = "ChatVSHolder";
    /**
     * Compared by identity in the async callback to detect that the holder has been rebound.
     */
    public Chat chat;
    public Chat linkChat;
    private TextView tvName;
    private TextView tvTitle;
    private ImageView imageView;
    private ImageView headimageView;
    private TextView totalTime;
    private TextView num;
    private ImageView flagImage;

    public ChatVSHolder(View view) {
        super(view);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        imageView = (ImageView) view.findViewById(R.id.theme_image_view);
        flagImage = (ImageView) view.findViewById(R.id.flagImage);
        headimageView = (ImageView) view.findViewById(R.id.head_icon_view);
        tvName = (TextView) view.findViewById(R.id.user_name_view);
        num = (TextView) view.findViewById(R.id.price_amount_view);
        totalTime = (TextView) view.findViewById(R.id.tv_time);
    }

    @Override
    public void bindData(Chat chat) {
        this.chat = chat;
        setChatData(this.chat);
    }

    public void setChatData(Chat chat) {
        if (chat != null) {
            // a live playlist untouched for five minutes is switched to its event playlist
            if (chat.PageUrl != null && chat.PageUrl.endsWith("-.m3u8") && (System.currentTimeMillis() - chat.ModifyTime) > Constant.FIVE_MINUTES) {
                chat.PageUrl = chat.PageUrl.replaceAll("-.m3u8", "-event.m3u8");
            }
            tvTitle.setText(chat.getTitle());
            if (chat.FileUrl != null && chat.FileUrl.length() > 0) {
                String signUrl = TransferMgr.signUrl(chat.FileUrl);
                // With a FileUrl, a failed load shows grey through Picasso's error drawable.
                // Without a FileUrl, the grey is set as the view's background instead.
                Picasso.with(imageView.getContext()).load(signUrl).error(R.color.grey).into(imageView);
            } else {
                imageView.setBackgroundResource(R.color.grey);
            }

            // When ReferenceID is set, the count and owner come from the referenced chat, which is
            // fetched without blocking. A late reply is dropped if the holder has been rebound to
            // another chat.
            if (chat.ReferenceID != 0) {
                ChatProxy.getInstance().getChat(chat.ReferenceID, new ChatCallback() {
                    @Override
                    public void callback(final Chat mchat, List<Comment> comments) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Identity check. If the holder is bound to chat A, then rebound
                                // to B before A's reference reply arrives, this.chat is B and A's
                                // data is discarded.
                                if (mchat != null && ChatVSHolder.this.chat == chat) {
                                    setNum(mchat);
                                }
                            }
                        });

                    }
                });
            } else {
                setNum(chat);
            }

            if (isSelectFunction()) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This captures setChatData's parameter. When called from bindData, that
                        // parameter is the same object as this.chat.
                        EventBus.getBus().post(new SelectItemEvent(chat));
                        mActivity.finish();
                    }
                });
            } else {
                setOnMultiClick(itemView);
            }


        }
    }

    /**
     * The chat passed in may be the referenced chat rather than the bound one. SubType 21 shows
     * the friends icon with LiveCount; every other subtype shows the viewer icon with ViewerCount.
     */
    private void setNum(Chat chat) {
        String shortname = Util.getShortName(chat.m_FirstName, chat.m_LastName);
        if (chat != null && chat.SubType == 21) {
            flagImage.setImageResource(R.mipmap.poollive_friends);
            num.setText("" + chat.LiveCount);

        } else {
            flagImage.setImageResource(R.mipmap.poollive_viewer);
            num.setText("" + chat.ViewerCount);
        }
        // Only SubType 22 shows the duration. Its text is built from PhotoID * 10 seconds, split
        // into hours, minutes and seconds.
        if (chat != null && chat.SubType == 22) {
            totalTime.setVisibility(View.VISIBLE);
            String totalTimeStr = "";
            // The hours part appears only when it is above 0. Worked example: PhotoID 370 gives
            // 3700 seconds, which makes "1 : 01 : 40".
            if (chat.PhotoID * 10 / 3600 > 0) {
                totalTimeStr += chat.PhotoID * 10 / 3600 + " : ";

            }
            if (chat.PhotoID * 10 % 3600 / 60 >= 10) {
                totalTimeStr += chat.PhotoID * 10 % 3600 / 60 + " : ";
            }
            // Minutes under 10 get a leading zero. Worked example: PhotoID 6 gives 60 seconds,
            // which makes "01 : 00", with no hours part.
            if (chat.PhotoID * 10 % 3600 / 60 >= 0 && chat.PhotoID * 10 % 3600 / 60 < 10) {
                totalTimeStr += "0" + chat.PhotoID * 10 % 3600 / 60 + " : ";
            }
            if (chat.PhotoID * 10 % 60 >= 10) {
                totalTimeStr += chat.PhotoID * 10 % 60;
            } else if (chat.PhotoID * 10 % 60 > 0) {
                totalTimeStr += "0" + chat.PhotoID * 10 % 60;
            } else {
                totalTimeStr += "00";
            }
            totalTime.setText(totalTimeStr);
        }

        // The avatar is drawn at the head view's layout width, with the colour picked from the
        // unsigned account id. The null check lets a layout leave out the head view.
        if (headimageView != null) {
            FaceLoader.load(headimageView.getContext(),
                    Math.abs(chat.AccountID),
                    shortname,
                    Util.getBackgroundColor(Math.abs(chat.AccountID)),
                    headimageView.getLayoutParams().width,
                    headimageView);
        }
        tvName.setText(chat.getAccountName());
    }

    @Override
    public void setTileWidth(int maxWidth) {

    }

    @Override
    public void onSingleClicked() {
        forChat(this.chat);
    }

    @Override
    public void onDoubleClicked() {
        forChatList();
    }
}
