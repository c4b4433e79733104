/*
 * Binds a Chat item to a card with three link rows, each showing placeholder text until the item's
 * comments load. The edit icons open ChangeItemActivity with codes 10, 11 and 12, and the same
 * numbers, read from a comment's PhotoID, decide which row that comment fills. bindData resets the
 * placeholders, hides the edit icons for accounts other than the configured one, and then fetches
 * the comments asynchronously. The results are applied on the UI thread only if the holder is
 * still bound to the same item.
 */
package com.garmeren.module.wepro.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.widget.BaseViewHolder;

import java.util.List;

public class WeproProfileLinkHolder extends BaseViewHolder<Chat> {
    public TextView contentView;

    private Chat mItem;

    private final TextView tvLinkIn;
    private final TextView tvLinkWeb;
    private final TextView tvLinkPublication;
    private ImageView ivAddLinkIn;
    private ImageView ivAddWebsite;
    private ImageView ivAddPublication;
    private ImageView ivHeadIcon;
    private ImageView ivInIcon;
    private ImageView ivWebIcon;
    private ImageView ivPublicationIcon;
    private TextView tvTitle;

    public WeproProfileLinkHolder(final View itemView) {
        super(itemView);
        ivAddLinkIn = (ImageView) itemView.findViewById(R.id.iv_edit_link_in);
        ivAddWebsite = (ImageView) itemView.findViewById(R.id.iv_edit_link_website);
        ivAddPublication = (ImageView) itemView.findViewById(R.id.iv_edit_link_publication);
        ivHeadIcon = (ImageView) itemView.findViewById(R.id.iv_head_icon);
        ivHeadIcon.setImageResource(R.mipmap.link_icon);
        ivInIcon = (ImageView) itemView.findViewById(R.id.iv_link_in_icon);
        ivWebIcon = (ImageView) itemView.findViewById(R.id.iv_link_web_icon);
        ivPublicationIcon = (ImageView) itemView.findViewById(R.id.iv_link_publication_icon);
        tvLinkIn = itemView.findViewById(R.id.tv_link_in);
        tvLinkWeb = itemView.findViewById(R.id.tv_link_web);
        tvLinkPublication = itemView.findViewById(R.id.tv_link_publication);

        // The gray tint is applied once at construction and is not changed by any bind.
        ivInIcon.setColorFilter(Color.GRAY);
        ivWebIcon.setColorFilter(Color.GRAY);
        ivPublicationIcon.setColorFilter(Color.GRAY);
        ivAddLinkIn.setColorFilter(Color.GRAY);
        ivAddWebsite.setColorFilter(Color.GRAY);
        ivAddPublication.setColorFilter(Color.GRAY);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);

        ivAddLinkIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mItem comes from the latest bindData; code 10 here matches the PhotoID 10 row
                // that bindData fills.
                ChangeItemActivity.newInstance(mActivity,mItem.getFollowingId(),mItem.getId(),10);
            }
        });

        ivAddWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity,mItem.getFollowingId(),mItem.getId(),11);
            }
        });

        ivAddPublication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity,mItem.getFollowingId(),mItem.getId(),12);
            }
        });
    }

    @Override
    public void bindData(final Chat data) {
        this.mItem = data;
        // The edit icons are hidden when the item's account ID differs from the configured
        // ACCOUNT_ID.
        if(mItem.getAccountId() != AppConfiguration.get().ACCOUNT_ID.longValue()){
            ivAddLinkIn.setVisibility(View.GONE);
            ivAddPublication.setVisibility(View.GONE);
            ivAddWebsite.setVisibility(View.GONE);
        }
        tvTitle.setText(mItem.getTitle());
        // The placeholders are set before the request so that a recycled holder does not show the
        // previous item's links while loading.
        tvLinkIn.setText("Add your linked in");
        tvLinkWeb.setText("Add your website");
        tvLinkPublication.setText("Add your publication");
        CommentProxy.getInstance().getList(mItem.getFollowingId(), mItem.getId(), Comment.TYPE_CHAT, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reference check: if the holder was bound to another Chat before this
                        // response arrived, the stale comments are dropped.
                        if (mItem != data) {
                            return;
                        }
                        if (comments.size() > 0) {
                            for (int i = 0; i < comments.size(); i++) {
                                // Rows are matched by PhotoID; when several comments share an ID
                                // the last one in the list wins, and other IDs are ignored. For
                                // example, comments with IDs 11 and 12 fill the website and
                                // publication rows, and the first row keeps its placeholder.
                                if (comments.get(i).PhotoID == 10) {
                                    tvLinkIn.setText(comments.get(i).getContent());
                                } else if (comments.get(i).PhotoID == 11) {
                                    tvLinkWeb.setText(comments.get(i).getContent());
                                } else if (comments.get(i).PhotoID == 12) {
                                    tvLinkPublication.setText(comments.get(i).getContent());
                                }
                            }
                        } else {
                            // An empty list restores the same placeholders that were set before
                            // the request.
                            tvLinkIn.setText("Add your linked in");
                            tvLinkWeb.setText("Add your website");
                            tvLinkPublication.setText("Add your publication");
                        }
                    }
                });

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
