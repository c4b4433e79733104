/*
 * Binds a Comment to a row showing the author's face, the message text, and an optional attached
 * image. The comment field is set on bind and read by the listeners installed once in the
 * constructor. Tapping the face opens the author's profile unless the author is the current
 * account. Tapping the image opens the signed PageUrl at large size when one exists.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

public class NewsViewHolder extends BaseViewHolder<Comment> {
    private ImageView headIconView;
    private TextView infoView;
    private ImageView imageView;
    /**
     * Holds the last bound comment for the constructor's listeners.
     */
    private Comment comment;

    public NewsViewHolder(View itemView) {
        super(itemView);

        headIconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        infoView = (TextView) itemView.findViewById(R.id.information_view);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        headIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Account ids are compared by absolute value, so a negative id still counts as the
                // current account. Tapping your own face does nothing.
                if (Math.abs(comment.AccountID) != AppConfiguration.get().ACCOUNT_ID) {
                    ActivityHelper.goProfile(view.getContext(), Long.valueOf(Math.abs(comment.AccountID)));
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(comment.PageUrl)) {
                    ContainerActivity.go(imageView.getContext(), ContainerActivity.TYPE_LARGE_IMAGE, TransferMgr.signUrl(comment.PageUrl));
                }
            }
        });
    }

    @Override
    public void bindData(final Comment data) {
        comment = data;

        // FaceLoader receives the account id, the short name, a colour derived from the id, and
        // the icon's layout width as its size.
        FaceLoader.load(ApplicationContext.getApplication(), comment.AccountID, Util.getShortName(comment.m_FirstName, comment.m_LastName), Util.getBackgroundColor(comment.AccountID), headIconView.getLayoutParams().width, headIconView);

        infoView.setText(comment.Message);

        // The image becomes visible only after Picasso succeeds. On error it keeps its previous
        // visibility, and without a PageUrl it is hidden.
        if (!TextUtils.isEmpty(comment.PageUrl)) {
            int[] newSize = Util.resize(imageView.getLayoutParams().width, imageView.getLayoutParams().height);
            Picasso.with(ApplicationContext.getApplication()).load(TransferMgr.signUrl(comment.PageUrl)).resize(newSize[0], newSize[1]).centerCrop().into(imageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * This row ignores the tile width.
     */
    @Override
    public void setTileWidth(int width) {

    }
}
