/*
 * Binds a comment that carries a photo: sender avatar, relative send time, sender name and a
 * thumbnail that opens full size when tapped. bindData fixes the thumbnail at tile size, resolves
 * PageUrl to a remote or local source, and asks Picasso for a down-scaled copy sized by
 * Util.parseImageUrlSize. The load callback then lets the view wrap the bitmap or restores tile
 * size. The tap listener reads the comment field set by bindData.
 */
package com.garmeren.android.view.item;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.StreamEntry;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ItemPhotoCommentViewHolder extends BaseViewHolder<Comment> {
    public static final int FRAGMENT_IMAGE = 1;
    public static final int FRAGMENT_VIDEO = 2;
    public ImageView senderHeadView;
    public TextView senderNameView;
    public TextView sendTimeView;
    public ImageView imageView;
    public Comment comment;
    public int flag;

    public ItemPhotoCommentViewHolder(View v) {
        super(v);
        senderHeadView = v.findViewById(R.id.sender_head_view);
        senderNameView = v.findViewById(R.id.sender_name_view);
        sendTimeView = v.findViewById(R.id.send_time_view);
        imageView = v.findViewById(R.id.image_content_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // The signed URL only decides whether to open the viewer; the stored PageUrl
                // itself is what gets passed on.
                String PageUrl = TransferMgr.signUrl(comment.PageUrl);
                if (!TextUtils.isEmpty(PageUrl)) {
                    ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, comment.PageUrl);
                }
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(final Comment data) {
        comment = data;
        String shortname = Util.getShortName(data.m_FirstName, data.m_LastName);
        // The absolute account id keys the avatar and picks its background color; initials come
        // from first and last name, and the view's layout width sets the size.
        FaceLoader.load(senderHeadView.getContext(), Math.abs(data.AccountID), shortname, Util.getBackgroundColor(Math.abs(data.AccountID)), senderHeadView.getLayoutParams().width, senderHeadView);
        String date = DateUtil.getDateTimeAgo24(sendTimeView.getContext(), data.CreateTime);
        sendTimeView.setText(date);
        senderNameView.setText(data.getAccountName());
        // Tile-sized space is reserved before the async load so the row keeps a stable size while
        // the image is pending.
        imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
        imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
        Picasso picasso = Picasso.with(imageView.getContext());
        RequestCreator requestCreator;
        String realUri;
        // realUri ends up as the value the resize target is derived from: the local path for
        // StreamEntry ids, the raw value for other paths, and for http(s) the unsigned URL, since
        // it is reset after the signed one goes to Picasso.
        if (!comment.PageUrl.startsWith("http://") && !comment.PageUrl.startsWith("https://")) {
            if (Util.validateNumber(comment.PageUrl)) {
                StreamEntry streamEntry = StreamEntry.load(StreamEntry.class, Long.parseLong(comment.PageUrl));
                String localPath = streamEntry != null ? streamEntry.path : comment.PageUrl;
                requestCreator = picasso.load(new File(localPath));
                realUri = localPath;
            } else {
                requestCreator = picasso.load(new File(comment.PageUrl));
                realUri = comment.PageUrl;
            }
        } else {
            realUri = TransferMgr.signUrl(comment.PageUrl);
            requestCreator = picasso.load(realUri);
            realUri = comment.PageUrl;
        }
        requestCreator.error(R.mipmap.photolib_white);
        int[] resizeInfo = Util.parseImageUrlSize(realUri, imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width));
        requestCreator.resize(resizeInfo[0], resizeInfo[1]);
        // Images already smaller than the computed target keep their own size instead of being
        // enlarged.
        requestCreator.onlyScaleDown();
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // On success the view wraps the decoded bitmap; on error it returns to tile size
                // so the placeholder keeps the usual footprint.
                imageView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                imageView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            @Override
            public void onError() {
                imageView.getLayoutParams().width = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_width);
                imageView.getLayoutParams().height = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.category_tile_height);
            }
        });
    }
}
