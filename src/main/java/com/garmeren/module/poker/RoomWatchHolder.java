/*
 * Binds a room, held as a Like, to a tile showing the host's avatar and name, the title, a viewer
 * count and a LIVE or REPLAY badge. Tapping the tile opens the room in PokerGameActivity.
 * setTileWidth resizes the avatar to a third of the tile. Because bindData requests the avatar at
 * the icon's layout width, the width set before binding decides the requested image size.
 */
package com.garmeren.module.poker;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.model.Like;
import com.garmeren.android.poker.activities.PokerGameActivity;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class RoomWatchHolder extends BaseViewHolder<Like> {
    private int tileWidth;
    private ImageView iconView;
    public TextView nameView;
    public TextView titleView;
    private Like like;
    public View checkbox;
    public View actionLayout;
    public TextView actionTextView;
    public TextView viewerCountView;
    public ImageView viewerCountIcon;

    public RoomWatchHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        titleView = (TextView) itemView.findViewById(R.id.title_view);

        actionLayout = itemView.findViewById(R.id.action_layout);
        actionTextView = (TextView) itemView.findViewById(R.id.action_text_view);
        viewerCountView = (TextView) itemView.findViewById(R.id.viewer_count_view);
        viewerCountIcon = (ImageView) itemView.findViewById(R.id.viewer_count_icon);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PokerGameActivity.play(mActivity, like.ID);
            }
        });
    }

    @Override
    public void bindData(Like l) {
        this.like = l;
        FaceLoader.load(ApplicationContext.getApplication(), like.AccountID, Util.getShortName(like.m_FirstName, like.m_LastName), Util.getBackgroundColor(like.AccountID), iconView.getLayoutParams().width, iconView);

        // The name comes from getAccountName, unlike RoomPlayerHolder, which shows the title as
        // the name.
        nameView.setText(like.getAccountName());
        titleView.setText(like.Title);

        // VoteNumber is shown as the viewer count.
        viewerCountView.setText(like.VoteNumber + "");
        // Subtypes below SUBTYPE_POKER_COMPLETED count as live. Both branches set the background,
        // text, count color and icon filter, because a recycled tile must overwrite the badge left
        // by its previous room.
        if (like.SubType < Like.SUBTYPE_POKER_COMPLETED) {
            actionLayout.setBackgroundResource(R.drawable.rounder_dark_red);
            actionTextView.setText("LIVE");
            viewerCountView.setTextColor(mActivity.getResources().getColor(R.color.pink_2_red));
            viewerCountIcon.setColorFilter(mActivity.getResources().getColor(R.color.pink_2_red));
        } else {
            actionLayout.setBackgroundResource(R.drawable.rounder_dark_blue_f5);
            actionTextView.setText("REPLAY");
            viewerCountView.setTextColor(mActivity.getResources().getColor(R.color.dark_blue_f5));
            viewerCountIcon.setColorFilter(mActivity.getResources().getColor(R.color.dark_blue_f5));
        }

    }

    @Override
    public void setTileWidth(int w) {
        tileWidth = w;
        // Integer division keeps the icon square. A tile width of 300 gives a 100 by 100 icon, and
        // 301 also gives 100.
        iconView.getLayoutParams().width = tileWidth / 3;
        iconView.getLayoutParams().height = tileWidth / 3;
    }
}
