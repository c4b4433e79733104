/*
 * Binds one game room, held as a Like, to a list row showing the creator's avatar, the room title,
 * the room ID, the bet and the player minimum. Tapping the row opens that room in
 * PokerGameActivity. The click listener reads the like field at tap time, so a recycled row opens
 * the room it was last bound to.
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

public class RoomPlayerHolder extends BaseViewHolder<Like> {
    private ImageView iconView;
    public TextView nameView;
    private TextView messageView;
    private TextView betView;
    private TextView playerMinView;
    private Like like;
    public View checkbox;

    public RoomPlayerHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        messageView = (TextView) itemView.findViewById(R.id.message_view);
        playerMinView = (TextView) itemView.findViewById(R.id.player_min_view);
        betView = (TextView) itemView.findViewById(R.id.bet_view);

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
        // The avatar is requested at the icon's current layout width. Its initials and background
        // color are derived from the account and the creator's names.
        FaceLoader.load(ApplicationContext.getApplication(), like.AccountID, Util.getShortName(like.m_FirstName, like.m_LastName), Util.getBackgroundColor(like.AccountID), iconView.getLayoutParams().width, iconView);

        nameView.setText(like.Title);
        messageView.setText("Room ID " + like.ID);
        // CashPoints fills the bet view and Points fills the player-minimum view. These are the
        // fields MainPokerFragment fills from the create form's bet and limit.
        betView.setText(like.CashPoints + "");
        playerMinView.setText(like.Points + "");
    }

    @Override
    public void setTileWidth(int w) {
    }
}
