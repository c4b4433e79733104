/*
 * Shows an image chat message in a room list: bindData fills the inherited holder with a Chat,
 * sets the go button and loads the picture with Picasso, and a click opens the picture large in
 * ContainerActivity. Both loading and the click resolve chat.FileUrl the same way. An http or
 * https address is signed through TransferMgr, a numeric value is looked up as a StreamEntry id,
 * and anything else is read as a local file path. The long-press menu offers the detail option
 * only for chats whose state is not zero.
 */
package com.garmeren.android.view.room;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

public class ImageChatViewHolder extends BaseChatViewHolder {

    public ImageView imageView;

    public ImageChatViewHolder(View itemView, boolean isHost) {
        super(itemView, isHost);
        imageView = itemView.findViewById(R.id.image_content_view);
    }

    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        // State 0 shows the go button and any other state hides it. getExtraAction offers detail
        // in exactly those other states, so the two never appear together.
        if (chat.state == 0) {
            goItemBtn.setVisibility(View.VISIBLE);
        } else {
            goItemBtn.setVisibility(View.GONE);
        }
        // An empty or null FileUrl skips loading, and nothing here clears the view, so it keeps
        // whatever it showed before.
        if (!TextUtils.isEmpty(chat.FileUrl)) {
            loadImage();
        }
    }

    private void loadImage() {
        Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator creator;
        if (chat.FileUrl.startsWith("http://") || chat.FileUrl.startsWith("https://")) {
            String imageUrl = TransferMgr.signUrl(chat.FileUrl);
            CLog.i("ImageUrl", imageUrl);
            creator = picasso.load(imageUrl);
        } else {
            // a numeric FileUrl is the id of a locally stored stream entry
            if (Util.validateNumber(chat.FileUrl)) {
                // Example: FileUrl "42" loads entry 42 and reads its path. If no entry exists, the
                // string "42" itself becomes the file path.
                StreamEntry item = StreamEntry.load(StreamEntry.class, Long.parseLong(chat.FileUrl));
                creator = picasso.load(new File(item != null ? item.path : chat.FileUrl));
            } else {
                creator = picasso.load(new File(chat.FileUrl));
            }
        }

        Callback loadCallback = new Callback() {
            @Override
            public void onSuccess() {
                // After a successful load the view wraps its width and is fixed at 180 dp tall,
                // converted to pixels for the device.
                imageView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().height = Util.dip2px(itemView.getContext(), 180);
            }

            @Override
            public void onError() {

            }
        };

        // Only names ending in jpg, in any letter case, keep the view's current scale type. Every
        // other file is drawn CENTER_INSIDE.
        if (chat.FileUrl.toLowerCase().endsWith("jpg")) {
            creator.into(imageView, loadCallback);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            creator.into(imageView, loadCallback);
        }
    }

    @Override
    protected void configClick() {
        imageView.setOnClickListener(itemClickListener);
    }

    @Override
    protected void executeClick() {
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

            ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, realUri);
        }
    }

    @Override
    protected List<NameValue> getExtraAction() {
        List<NameValue> options = NameValue.list();
        if (chat.state != 0) {
            options.add(new NameValue(itemView.getContext().getString(R.string.detail), Integer.valueOf(6)));
        }
        return options;
    }
}
