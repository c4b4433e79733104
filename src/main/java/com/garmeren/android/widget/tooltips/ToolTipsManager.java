/*
 * Builds each tip as a rounded dark TextView added to the tip's root view, keeps the view and its
 * ToolTip in two maps under one id, and after the next layout pass translates it beside the anchor
 * before a pop-up animation. Dismissing removes both map entries at once, plays a pop-out
 * animation, then detaches the view and tells the listener, with byUser true only for a tap on the
 * tip. setMessage and dismiss act by id and do nothing for ids no longer held.
 */
package com.garmeren.android.widget.tooltips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows tips over their root views and takes them away again. Each shown tip gets an id, which is
 * the tag of its view; a tap on a tip dismisses it.
 */
public class ToolTipsManager {

    private static final long ANIMATION_DURATION = 300;

    /**
     * Static, so ids stay distinct across all managers in the process; it counts up from 1.
     */
    private static int nextId = 1;

    private Map<Integer, TextView> mTipViews = new HashMap<>();
    private Map<Integer, ToolTip> mTips = new HashMap<>();
    private TipListener mListener;

    public interface TipListener {
        void onTipDismissed(View view, int anchorViewId, boolean byUser);
    }

    public ToolTipsManager(TipListener listener) {
        mListener = listener;
    }

    public View show(final ToolTip tip) {
        final TextView tipView = new TextView(tip.getContext());
        float density = tip.getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        tipView.setPadding(padding, padding / 2, padding, padding / 2);
        tipView.setTextColor(Color.WHITE);
        tipView.setText(tip.getMessage());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(200, 0, 0, 0));
        background.setCornerRadius(4 * density);
        tipView.setBackground(background);
        tipView.setVisibility(View.INVISIBLE);

        final int id = nextId++;
        tipView.setTag(id);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(id, true);
            }
        });
        mTipViews.put(id, tipView);
        mTips.put(id, tip);
        tip.getRootView().addView(tipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Placed once laid out, when the tip's and the anchor's sizes and places are known.
        tipView.post(new Runnable() {
            @Override
            public void run() {
                place(tip, tipView);
                AnimationUtils.popup(tipView, ANIMATION_DURATION).start();
            }
        });
        return tipView;
    }

    private void place(ToolTip tip, View tipView) {
        int[] root = new int[2];
        int[] anchor = new int[2];
        tip.getRootView().getLocationInWindow(root);
        View anchorView = tip.getAnchorView();
        anchorView.getLocationInWindow(anchor);
        // Anchor position relative to the root, since both are read in window coordinates.
        int anchorX = anchor[0] - root[0];
        int anchorY = anchor[1] - root[1];

        int x;
        if (tip.getAlign() == 1) {
            x = anchorX;
        } else if (tip.getAlign() == 2) {
            x = anchorX + anchorView.getWidth() - tipView.getWidth();
        } else {
            // Centred by default: a 100 px anchor at x 40 and a 60 px tip give x = 40 + 20 = 60.
            x = anchorX + (anchorView.getWidth() - tipView.getWidth()) / 2;
        }
        // Position 1 puts the tip's top at the anchor's bottom; any other value puts the tip's
        // bottom at the anchor's top.
        int y = tip.getPosition() == 1 ? anchorY + anchorView.getHeight() : anchorY - tipView.getHeight();
        // The root lays the tip out by its own rules, so only the offset from that laid-out spot
        // is applied, as translation.
        tipView.setTranslationX(x - tipView.getLeft());
        tipView.setTranslationY(y - tipView.getTop());
    }

    public void setMessage(int id, String message) {
        TextView tipView = mTipViews.get(id);
        if (tipView != null) {
            tipView.setText(message);
        }
    }

    /**
     * Dismisses every tip shown at this anchor.
     */
    public void findAndDismiss(View anchorView) {
        // Iterates over a copy of the ids because dismiss removes entries from mTips during the
        // loop.
        for (Integer id : mTips.keySet().toArray(new Integer[0])) {
            if (mTips.get(id).getAnchorView() == anchorView) {
                dismiss(id, false);
            }
        }
    }

    public void dismiss(int id) {
        dismiss(id, false);
    }

    private void dismiss(int id, final boolean byUser) {
        final TextView tipView = mTipViews.remove(id);
        final ToolTip tip = mTips.remove(id);
        // An unknown or already dismissed id does nothing, so a repeated tap or dismiss call while
        // the pop-out runs has no effect.
        if (tipView == null) {
            return;
        }
        AnimationUtils.popout(tipView, ANIMATION_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tip.getRootView().removeView(tipView);
                if (mListener != null) {
                    mListener.onTipDismissed(tip.getAnchorView(), tip.getAnchorView().getId(), byUser);
                }
            }
        }).start();
    }
}
