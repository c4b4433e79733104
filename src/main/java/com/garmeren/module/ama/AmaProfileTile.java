/*
 * Shows the profile header of an AMA list: avatar, name, item count and description come from an
 * Event. A button opens the question list for that account, and it is shown only when the account
 * is the signed-in user's own. The click handler reads the Event stored by bindData.
 */
package com.garmeren.module.ama;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;

public class AmaProfileTile extends BaseViewHolder<Event> {
    private TextView userNameView,itemCountView, descriptionView;
    private ImageView userHeadView;
    private View myListBtn;
    private Event profile;

    public AmaProfileTile(View itemView) {
        super(itemView);
        userHeadView = itemView.findViewById(R.id.user_head_view);
        userNameView = itemView.findViewById(R.id.user_name_view);
        itemCountView = itemView.findViewById(R.id.item_count_view);
        descriptionView = itemView.findViewById(R.id.description_view);
        myListBtn = itemView.findViewById(R.id.question_list_btn);
        myListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the profile saved at bind time, so the button relies on bindData having
                // run.
                AmaActivity.goActivity(myListBtn.getContext(), Event.EVENT_QUESTION, profile.AccountID);
            }
        });
    }

    @Override
    public void bindData(Event event) {
        profile = event;
        String shortname = Util.getShortName(profile.FirstName, profile.LastName);
        FaceLoader.load(userHeadView.getContext(), Math.abs(profile.AccountID), shortname, Util.getBackgroundColor(Math.abs(profile.AccountID)), userHeadView.getLayoutParams().width, userHeadView);
        // The count is the Event's m_TotalAMA followed by the items word.
        itemCountView.setText(profile.m_TotalAMA + " " + itemView.getContext().getString(R.string.items));
        userNameView.setText(profile.getAccountName());
        // An empty description leaves whatever text the view already had.
        if (!TextUtils.isEmpty(profile.Description)) {
            descriptionView.setText(profile.Description);
        }
        // Compared by long value with no Math.abs, so the button shows only on an exact match with
        // the signed-in ID.
        if (profile.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
            myListBtn.setVisibility(View.VISIBLE);
        } else {
            myListBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTileWidth(int w) {
    }
}
