/*
 * Shows an expert entry: a generated face, the name, and an ask button that calls
 * AmaActivity.goActivity with the event's account. Both listeners are set once in the constructor
 * and read mEvent when tapped, so they follow the latest bindData. setTileWidth makes the row,
 * icon and separator one third of the tile width tall.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaActivity;

public class EventExpertHolder extends BaseViewHolder<Event> {
    private Event mEvent;
    private int width;
    private int style;
    private ImageView iconView;
    private TextView nameView;
    private View askBtn;
    private View seperatorView;

    public EventExpertHolder(View itemView, int style) {
        super(itemView);
        this.style = style;
        iconView = (ImageView) itemView.findViewById(R.id.head_icon_view);
        nameView = (TextView) itemView.findViewById(R.id.user_name_view);
        askBtn = (TextView) itemView.findViewById(R.id.ask_button);
        askBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mEvent is read when the button is tapped, not when the listener is created.
                AmaActivity.goActivity(itemView.getContext(), 16L, mEvent.getAccountId());
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row calls goProfile with the AccountID held in the event.
                ActivityHelper.goProfile(itemView.getContext(), mEvent.AccountID);
            }
        });
        seperatorView = itemView.findViewById(R.id.seperator_line);
    }

    @Override
    public void bindData(Event data) {
        mEvent = data;
        nameView.setText(mEvent.DeviceName);
        FaceLoader.load(iconView.getContext(), Math.abs(mEvent.AccountID), Util.getShortName(mEvent.FirstName, mEvent.LastName), Util.getBackgroundColor(mEvent.AccountID), iconView.getLayoutParams().width, iconView);

    }

    @Override
    public void setTileWidth(int w) {
        this.width = w;
        itemView.getLayoutParams().height = width / 3;
        iconView.getLayoutParams().height = width / 3;
        seperatorView.getLayoutParams().height = width / 3;
        // Width is taken from the height set just above, giving a 3:4 icon, e.g. tile width 300
        // yields 100 tall and 75 wide; reordering these lines would break that.
        iconView.getLayoutParams().width = iconView.getLayoutParams().height * 3 / 4;
    }
}
