/*
 * Builds a row of three equal-weight buttons (Recall, Reject, Close) inside the room_tag_container
 * of the given content view. Each button posts an AmaBotActionEvent on the shared EventBus with
 * its own code. configState then chooses which single button, if any, is visible, based on the
 * latest chat item. initView must run before configState, because configState dereferences the
 * button fields that initView fills.
 */
package com.garmeren.android.fragments.helper;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.ama.AmaBotActionEvent;

public class AMABotBarHelper extends RoomBotBarHelper {
    private View recallBtn;
    private View rejectBtn;
    private View closeBtn;

    /**
     * Stores the activity, content view and room in fields inherited from RoomBotBarHelper; no
     * views are built until initView runs.
     */
    public AMABotBarHelper(FragmentActivity activity, View contentView, Like room) {
        mActivity = activity;
        mContentView = contentView;
        mRoom = room;
    }

    @Override
    protected void initView() {
        mContentView.setVisibility(View.VISIBLE);
        mContainerLayout = (LinearLayout) mContentView.findViewById(R.id.room_tag_container);
        // Forces the container to the full parent width so the weighted buttons split all of the
        // available space between them.
        mContainerLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        recallBtn = addButton("Recall");
        rejectBtn = addButton("Reject");
        closeBtn = addButton("Close");
        // The action codes posted are 0 for Recall, 1 for Reject and 2 for Close; any listener on
        // the bus must use the same mapping.
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new AmaBotActionEvent(1));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new AmaBotActionEvent(2));
            }
        });

        recallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new AmaBotActionEvent(0));
            }
        });
    }

    /**
     * Creates one styled FontTextView and appends it to mContainerLayout, so buttons appear in
     * call order. It returns the view so the caller can attach a click listener.
     */
    private View addButton(String tagName) {
        // Util.dip2px converts 16dp and 8dp to pixels for the current screen; the 16dp value is
        // used both as the horizontal padding and as the right margin.
        final int horizontal_pd = Util.dip2px(mActivity, 16);
        final int vertical_pd = Util.dip2px(mActivity, 8);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = horizontal_pd;
        // Every button gets weight 1.0, so the three buttons divide the row's width equally.
        layoutParams.weight = 1.0f;

        FontTextView tagView = new FontTextView(mActivity);
        tagView.setText(tagName);
        tagView.setTextSize(16);
        tagView.setFontTypeFace("MuseoSans-700.otf");
        tagView.setPadding(horizontal_pd,vertical_pd,horizontal_pd,vertical_pd);
        tagView.setTextColor(mActivity.getResources().getColor(R.color.backLight));
        tagView.setBackgroundResource(R.drawable.rounder_accent_solid_15);
        mContainerLayout.addView(tagView, layoutParams);

        return tagView;
    }

    @Override
    public String getTags() {
        return null;
    }

    /**
     * A null item hides all three buttons. Otherwise the branch depends on whether Points is
     * non-null, non-zero and has an absolute value different from the viewer's ACCOUNT_ID.
     * INVISIBLE rather than GONE keeps each slot's space, so the one visible button stays in its
     * own column.
     */
    public void configState(Chat latestItem){
        if (latestItem != null) {
            // Example: with ACCOUNT_ID 42, Points of -42 or 0 goes to the else branch. Points of
            // 17 takes this branch, where ASK or ASK_CONTINUE shows only Reject.
            if (latestItem.Points != null && latestItem.Points.intValue() != 0 && Math.abs(latestItem.Points) != AppConfiguration.get().ACCOUNT_ID) {
                if (latestItem.SubType == Chat.SUBTYPE_AMA_ASK_CONTINUE || latestItem.SubType == Chat.SUBTYPE_AMA_ASK) {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.VISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                }else  if (latestItem.SubType == Chat.SUBTYPE_AMA_CONVERSATION) {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.VISIBLE);
                }else {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                }
            }else {
                // In this branch, only ASK_CONTINUE shows Recall; a plain ASK item hides every
                // button.
                if (latestItem.SubType == Chat.SUBTYPE_AMA_ASK_CONTINUE) {
                    recallBtn.setVisibility(View.VISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                }else  if (latestItem.SubType == Chat.SUBTYPE_AMA_CONVERSATION) {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.VISIBLE);
                }else {
                    recallBtn.setVisibility(View.INVISIBLE);
                    rejectBtn.setVisibility(View.INVISIBLE);
                    closeBtn.setVisibility(View.INVISIBLE);
                }
            }
        }else {
            recallBtn.setVisibility(View.INVISIBLE);
            rejectBtn.setVisibility(View.INVISIBLE);
            closeBtn.setVisibility(View.INVISIBLE);
        }

    }

}
