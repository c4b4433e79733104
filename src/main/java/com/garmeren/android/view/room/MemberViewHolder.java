/*
 * Shows one room member as an avatar and name, and opens that member's profile when the row is
 * clicked.
 */
package com.garmeren.android.view.room;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.ApplicationContext;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class MemberViewHolder extends BaseViewHolder<Comment> {

    private ImageView iconView;
    public TextView nameView;

    public MemberViewHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.icon_view);
        nameView = itemView.findViewById(R.id.name_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                // The listener reads the member field at click time, so after a rebind the click
                // goes to the most recently bound member.
                ActivityHelper.goProfile(itemView.getContext(), member.AccountID);
            }
        });
    }

    private Comment member;

    @Override
    public void bindData(Comment member) {
        this.member = member;
        // FaceLoader gets the account id, a short name built from first and last name, and a
        // background color chosen from the absolute account id. It uses the icon's layout width as
        // the size.
        FaceLoader.load(ApplicationContext.getApplication(), member.AccountID
                , Util.getShortName(member.m_FirstName, member.m_LastName)
                , Util.getBackgroundColor(Math.abs(member.AccountID)), iconView.getLayoutParams().width, iconView);
        nameView.setText(member.getAccountName());
    }

    /**
     * Tile width is ignored; the row keeps its layout size.
     */
    @Override
    public void setTileWidth(int w) {

    }
}
