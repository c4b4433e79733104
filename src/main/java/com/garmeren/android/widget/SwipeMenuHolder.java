/*
 * RecyclerView holder whose item view is a SwipeMenuLayout holding a content area and a row of
 * menu buttons. createHolder builds that wrapper around a plain item view. The constructor casts
 * its view to SwipeMenuLayout, so it expects such a wrapper. Subclasses add buttons with
 * addMenuItem and clear them with clearMenuItem before rebinding. Taps arrive in onMenuItemClicked
 * with the action code given for that button.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class SwipeMenuHolder extends RecyclerView.ViewHolder{
    protected SwipeMenuLayout itemLayout;

    public SwipeMenuHolder(View itemView) {
        super(itemView);

        itemLayout = (SwipeMenuLayout) itemView;
    }

    public void clearMenuItem() {
        itemLayout.getMenuContainer().removeAllViews();
    }

    public void addMenuItem(Context context, String menuText, int color, final int action) {
        Button itemBtn = new Button(context);
        itemBtn.setTextColor(Color.WHITE);
        itemBtn.setText(menuText);
        itemBtn.setTextSize(16);
        itemBtn.setGravity(Gravity.CENTER);
        itemBtn.setPadding(50, 0, 50, 0);
        itemBtn.setBackgroundColor(color);
        // The action code rides on the button's tag and is unboxed in the click handler, so each
        // button reports its own code.
        itemBtn.setTag(action);
        itemBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMenuItemClicked((Integer) v.getTag());
            }
        });

        itemLayout.getMenuContainer().addView(itemBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public abstract void onMenuItemClicked(int action);

    /**
     * Content goes in first and the menu second. The item view fills a RelativeLayout, while the
     * menu row is only as wide as its buttons.
     */
    public static SwipeMenuLayout createHolder(Context context, View itemView) {
        SwipeMenuLayout itemLayout = new SwipeMenuLayout(context);

        RelativeLayout contentLayout = new RelativeLayout(context);
        itemLayout.addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout menuLayout = new LinearLayout(context);
        itemLayout.addView(menuLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        contentLayout.addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        itemLayout.setContentContainer(contentLayout);
        itemLayout.setMenuContainer(menuLayout);

        return itemLayout;
    }
}
