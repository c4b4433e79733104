/*
 * Row holder for a training entry, held as a Like. It shows the avatar and title, and a tap only
 * shows a toast.
 */
package com.garmeren.module.poker;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class RoomTrainHolder extends BaseViewHolder<Like> {
    private ImageView iconView;
    public TextView nameView;
    private Like like;
    public View checkbox;

    public RoomTrainHolder(View itemView) {
        super(itemView);
        iconView = (ImageView) itemView.findViewById(R.id.icon_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mActivity, "Go Train", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void bindData(Like l) {
        this.like = l;
        // Uses the same avatar loading as the other room holders: initials and color come from the
        // account, and the size comes from the icon's layout width.
        FaceLoader.load(ApplicationContext.getApplication(), like.AccountID, Util.getShortName(like.m_FirstName, like.m_LastName), Util.getBackgroundColor(like.AccountID), iconView.getLayoutParams().width, iconView);
        nameView.setText(like.Title);
    }

    @Override
    public void setTileWidth(int w) {
    }
}
