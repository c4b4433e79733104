/*
 * Binds an Event to a wide banner tile with an avatar, a name, a cover background and an ask
 * button. The constructor finds the child views and attaches all three click listeners once. Each
 * listener reads mEvent when tapped, so bindData must have run before the first tap. bindData
 * stores the event and fills the views, and setTileWidth sets the tile height from the width it is
 * given.
 */
package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaActivity;
import com.squareup.picasso.Picasso;

public class EventLawyerHolder extends BaseViewHolder<Event> {

    private int style;

    private ImageView iconView;

    private ImageView backgroundView;

    private TextView nameView;

    private View askBtn;

    /**
     * Event most recently passed to bindData; it is null until then, and every click listener
     * reads it.
     */
    private Event mEvent;
    private int width;

    public EventLawyerHolder(final View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        backgroundView = (ImageView) itemView.findViewById(R.id.background_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        askBtn = itemView.findViewById(R.id.ask_button);
        askBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ask screen for the event's account; the numeric first argument is
                // passed through exactly as written.
                AmaActivity.goActivity(itemView.getContext(), 16l, mEvent.getAccountId());
            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.goProfile(itemView.getContext(), mEvent.AccountID);
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the mActivity inherited from BaseViewHolder, whereas the other two
                // listeners use the item view's context.
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }

    public void bindData(Event data) {
        mEvent = data;
        nameView.setText(mEvent.DeviceName);
        // The avatar is keyed by the absolute AccountID, gets its initials and colour from the
        // name and ID, and is drawn at the icon's layout width.
        FaceLoader.load(iconView.getContext(), Long.valueOf(Math.abs(mEvent.AccountID)), Util.getShortName(mEvent.FirstName, mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), iconView.getLayoutParams().width, iconView);
        // With a cover URL, the background is the signed-URL image center-cropped to 512 by 209.
        // Without one, it falls back to the same generated face at 300 pixels.
        if (!TextUtils.isEmpty(mEvent.CoverUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(mEvent.CoverUrl)).resize(512, 209).centerCrop().into(backgroundView);
        } else {
            FaceLoader.load(backgroundView.getContext(), Long.valueOf(Math.abs(mEvent.AccountID)), Util.getShortName(mEvent.FirstName, mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), 300, backgroundView);
        }
    }

    @Override
    public void setTileWidth(int width) {
        this.width = width;
        // Height keeps a 22:9 ratio in integer math; for example, width 1080 gives 9720 / 22 =
        // 441.
        itemView.getLayoutParams().height = width * 9 / 22;
    }
}
