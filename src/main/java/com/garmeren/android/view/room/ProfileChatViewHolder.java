/*
 * Shows a shared profile as a chat message: a head image, a name taken from chat.Title and an
 * optional description taken from chat.Message. bindData resolves chat.FileUrl to a signed URL, a
 * StreamEntry path or a plain path, and turns bare paths into file URIs through toLoadUri. It then
 * loads the head with Picasso, falling back to a people icon. A click looks up the event named by
 * chat.ReferenceID and, once it arrives, opens the profile of that event's account through
 * uiHandler.
 */
package com.garmeren.android.view.room;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ProfileChatViewHolder extends BaseChatViewHolder {

    public ImageView userHeadView;
    public TextView userNameView;
    public TextView userDescriptionView;
    /**
     * A Handler built without a looper binds to the thread that constructs the holder.
     * executeClick posts to it from the event callback, so the navigation runs on that thread
     * whatever thread the callback uses.
     */
    public Handler uiHandler = new Handler();

    public ProfileChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);
        userHeadView = itemView.findViewById(R.id.user_head_view);
        userNameView = itemView.findViewById(R.id.user_name_view);
        userDescriptionView = itemView.findViewById(R.id.user_description_view);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        // Positive states show the go button, and getExtraAction offers detail only when the state
        // is zero or below, so the two never appear together.
        if (chat.state > 0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }
        userNameView.setText(chat.Title);
        if (!TextUtils.isEmpty(chat.Message)) {
            userDescriptionView.setText(chat.Message);
            userDescriptionView.setVisibility(View.VISIBLE);
        } else {
            userDescriptionView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(chat.FileUrl)) {
            String realUri;
            if (chat.FileUrl.startsWith("http://") || chat.FileUrl.startsWith("https://")) {
                realUri = TransferMgr.signUrl(chat.FileUrl);
            } else {
                if (Util.validateNumber(chat.FileUrl)) {
                    StreamEntry item = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                    realUri = item != null ? item.path : chat.FileUrl;
                } else {
                    realUri = chat.FileUrl;
                }
            }
            // The head is resized to the view's layout width and height and center-cropped. A
            // failed load shows the people icon instead.
            Picasso.with(userHeadView.getContext()).load(toLoadUri(realUri))
                    .resize(userHeadView.getLayoutParams().width, userHeadView.getLayoutParams().height)
                    .centerCrop()
                    .into(userHeadView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            userHeadView.setImageResource(R.mipmap.people);
                        }
                    });
        } else {
            userHeadView.setImageResource(R.mipmap.people);
        }
    }

    private static String toLoadUri(String path) {
        if (path == null || Uri.parse(path).getScheme() != null) return path;
        return Uri.fromFile(new File(path)).toString();
    }

    @Override
    protected void configClick() {
        userHeadView.setOnClickListener(itemClickListener);
        userNameView.setOnClickListener(itemClickListener);
        userDescriptionView.setOnClickListener(itemClickListener);
        userHeadView.setOnLongClickListener(this);
        userNameView.setOnLongClickListener(this);
        userDescriptionView.setOnLongClickListener(this);
    }

    @Override
    protected void executeClick() {
        if (chat != null) {
            EventProxy.getInstance().getEvent(chat.ReferenceID, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // A missing event leaves the click with no effect.
                    if (event == null) return;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ActivityHelper.goProfile(itemView.getContext(), event.AccountID);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> options = NameValue.list();
        if (chat.state <= 0)
            options.add(new NameValue(itemView.getContext().getString(R.string.detail), Integer.valueOf(6)));
        return options;
    }
}
