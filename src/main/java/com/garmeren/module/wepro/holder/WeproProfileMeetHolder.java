/*
 * Binds a Chat item as a profile card about where to meet. The card shows a title and then either
 * a horizontal row of labelled icons, one per comma-separated entry of the message, or the raw
 * message text. bindData splits the message into the holder's split field, and the inner adapter
 * reads that field for both its item count and each row's label. The edit icon opens
 * ChangeItemActivity with the bound item's ids and PhotoID.
 */
package com.garmeren.module.wepro.holder;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

public class WeproProfileMeetHolder extends BaseViewHolder<Chat> {

    public TextView contentView;
    private final TextView tvMessage;
    private ImageView ivHeadIcon;
    private ImageView ivAdd;
    private TextView tvTitle;
    private RecyclerView rcyMessage;
    private String[] split;
    /**
     * Last item passed to bindData; the edit click listener reads it when the click happens, so a
     * click always acts on the most recently bound item.
     */
    private Chat mItem;
    private MeetAdapter listAdapter;

    public WeproProfileMeetHolder(View itemView) {
        super(itemView);
        ivAdd = (ImageView) itemView.findViewById(R.id.iv_edit);
        ivHeadIcon = (ImageView) itemView.findViewById(R.id.iv_head_icon);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        rcyMessage = (RecyclerView) itemView.findViewById(R.id.rcy_message);
        tvMessage = (TextView) itemView.findViewById(R.id.tv_message);

        // These icons are set once per holder because every bind of this card shows the same
        // header and edit images.
        ivAdd.setImageResource(R.mipmap.draw_line);
        ivAdd.setColorFilter(Color.GRAY);
        ivHeadIcon.setImageResource(R.mipmap.meet_icon);

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeItemActivity.newInstance(mActivity, mItem.getFollowingId(), mItem.getId(), mItem.PhotoID);
            }
        });

    }

    @Override
    public void bindData(Chat data) {
        mItem = data;
        // The edit icon is hidden when the item belongs to an account other than the configured
        // ACCOUNT_ID.
        if (mItem.getAccountId().intValue() != AppConfiguration.get().ACCOUNT_ID) {
            ivAdd.setVisibility(View.GONE);
        }
        tvTitle.setText(mItem.getTitle());
        String message = mItem.Message;

        // String.split drops trailing empty entries, so "Coffee, Lunch" gives ["Coffee", "
        // Lunch"]; the leading space is trimmed later when each row binds.
        split = message.split(",");
        // When the message contains this prompt text it is shown as plain text instead of being
        // split into rows.
        if (split.length > 0 && !message.contains("Tell your matches what are the most")) {
            tvMessage.setVisibility(View.GONE);
            rcyMessage.setVisibility(View.VISIBLE);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
            rcyMessage.setLayoutManager(mLayoutManager);
            // A fresh adapter is made on each bind; it reads the holder's split field, so it shows
            // the entries of the latest bind.
            listAdapter = new MeetAdapter();
            rcyMessage.setAdapter(listAdapter);

        } else {
            tvMessage.setVisibility(View.VISIBLE);
            rcyMessage.setVisibility(View.GONE);
            tvMessage.setText(mItem.Message);
        }
    }

    @Override
    public void setTileWidth(int round) {

    }

    /**
     * Adapter with one row per entry of the enclosing holder's split array.
     */
    private class MeetAdapter extends RecyclerView.Adapter<ItemHolder> {

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_style_item, parent, false);
            return new ItemHolder(inflate);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            String s = split[position];
            // Trimming turns " Lunch" into "Lunch" so the label can match the exact names checked
            // in ItemHolder.bindData.
            holder.bindData(s.trim());

        }

        @Override
        public int getItemCount() {
            return split.length;
        }

    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView tvMeetStyle;
        private ImageView ivMeetIcon;

        ItemHolder(View itemView) {
            super(itemView);
            tvMeetStyle = (TextView) itemView.findViewById(R.id.tv_meet_style);
            ivMeetIcon = (ImageView) itemView.findViewById(R.id.iv_meet_icon);

        }

        public void bindData(String s) {
            tvMeetStyle.setText(s);
            // Matching is exact and case-sensitive; a label with no match leaves the icon view's
            // current image unchanged.
            if (s.equals("After Work")) {
                ivMeetIcon.setImageResource(R.mipmap.after_work);
            } else if (s.equals("Breakfast")) {
                ivMeetIcon.setImageResource(R.mipmap.breakfast);

            } else if (s.equals("Coffee")) {
                ivMeetIcon.setImageResource(R.mipmap.coffee);

            } else if (s.equals("Dinner")) {
                ivMeetIcon.setImageResource(R.mipmap.dinner);

            } else if (s.equals("Lunch")) {
                ivMeetIcon.setImageResource(R.mipmap.lunch);

            } else if (s.equals("On A Walk")) {
                ivMeetIcon.setImageResource(R.mipmap.on_wark);

            } else if (s.equals("Video Call")) {
                ivMeetIcon.setImageResource(R.mipmap.video_call);

            } else if (s.equals("Voice Call")) {
                ivMeetIcon.setImageResource(R.mipmap.voice_call);

            } else if (s.equals("Weekends")) {
                ivMeetIcon.setImageResource(R.mipmap.weekends);

            }

        }
    }
}
