/*
 * Keeps a flag, mDataChanged, set by the adapter's observer and by setAdapter; onLayout rebuilds
 * the cards from the adapter only when it is set and no card is flying, then measures and centres
 * every card. CardTouchListener drags the top card and either springs it back or calls flyOut,
 * which the TopCardListener methods also use. flyOut animates the card away and, when the
 * animation ends, tells the listener to remove item 0; the deck changes only once the adapter then
 * reports a change.
 */
package com.garmeren.android.view.flingswipe;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A deck of cards from an adapter: the adapter's first item is the top card, with up to three
 * more under it. The top card follows the finger; let go past a quarter of the width it flies off
 * that side, and the listener is told to drop the first item and which side it left by. A tap on
 * the top card is an item click.
 */
public class SwipeFlingAdapterView extends AdapterView<Adapter> {

    /**
     * Most cards made and shown at once, the top card included.
     */
    private static final int MAX_VISIBLE = 4;
    /**
     * When the adapter holds fewer items than this at a rebuild, the listener is warned. Example:
     * 5 items left calls onAdapterAboutToEmpty(5).
     */
    private static final int MIN_ADAPTER_STACK = 6;

    private Adapter mAdapter;
    private onFlingListener mFlingListener;
    private OnItemClickListener mOnItemClickListener;
    private TopCardListener mTopCardListener = new TopCardListener();
    private View mActiveCard;
    private boolean mDataChanged;
    /**
     * True while a card's fly-out animation runs; it blocks rebuilds, touches and a second
     * fly-out.
     */
    private boolean mFlying;

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    public interface onFlingListener {
        void removeFirstObjectInAdapter();

        void onLeftCardExit(Object dataObject);

        void onRightCardExit(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlingListener(onFlingListener flingListener) {
        mFlingListener = flingListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public TopCardListener getTopCardListener() {
        return mTopCardListener;
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // A new adapter always means a rebuild at the next layout.
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return mActiveCard;
    }

    @Override
    public void setSelection(int position) {
        // The top card is always item 0, so no other item can be selected.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mAdapter == null) {
            return;
        }
        // The cards are made again only when the data changed, so a card being dragged or a card
        // whose image arrives is left alone.
        if (mDataChanged && !mFlying) {
            mDataChanged = false;
            // Every card is made anew with no recycled view, and touch listeners go with the old
            // views.
            removeAllViewsInLayout();
            mActiveCard = null;
            int count = Math.min(mAdapter.getCount(), MAX_VISIBLE);
            // Added from the last shown item down to item 0, so item 0 is drawn last and lies on
            // top. Example: 10 items give cards 3, 2, 1, 0, and the last child is item 0.
            for (int i = count - 1; i >= 0; i--) {
                View card = mAdapter.getView(i, null, this);
                LayoutParams lp = card.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                }
                addViewInLayout(card, -1, lp, true);
            }
            if (count > 0) {
                mActiveCard = getChildAt(getChildCount() - 1);
                // Only the top card can be dragged.
                mActiveCard.setOnTouchListener(new CardTouchListener());
            }
            if (mAdapter.getCount() < MIN_ADAPTER_STACK && mFlingListener != null) {
                mFlingListener.onAdapterAboutToEmpty(mAdapter.getCount());
            }
        }
        int width = right - left - getPaddingLeft() - getPaddingRight();
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            LayoutParams lp = card.getLayoutParams();
            // Each card is measured against the inner size with its own width and height, so a
            // WRAP_CONTENT card may be shorter than the view.
            card.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
            // Centred across, with its top edge at the top padding. Example: 300 px inside and a
            // 280 px card leave a 10 px gap on each side.
            int cardLeft = getPaddingLeft() + (width - card.getMeasuredWidth()) / 2;
            card.layout(cardLeft, getPaddingTop(), cardLeft + card.getMeasuredWidth(), getPaddingTop() + card.getMeasuredHeight());
        }
    }

    private void flyOut(final boolean right) {
        if (mActiveCard == null || mFlying) {
            return;
        }
        mFlying = true;
        // Taken before the animation, while item 0 is still the card being thrown.
        final Object dataObject = mAdapter.getItem(0);
        // Twice the view's width moves the card fully out of sight whichever way it goes.
        mActiveCard.animate()
                .translationX(right ? getWidth() * 2 : -getWidth() * 2)
                .rotation(right ? 30 : -30)
                .setDuration(250)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the listener runs so a change the adapter reports from
                        // removeFirstObjectInAdapter can rebuild the deck; a change reported
                        // during the flight waits for the next layout pass.
                        mFlying = false;
                        if (mFlingListener != null) {
                            mFlingListener.removeFirstObjectInAdapter();
                            if (right) {
                                mFlingListener.onRightCardExit(dataObject);
                            } else {
                                mFlingListener.onLeftCardExit(dataObject);
                            }
                        }
                    }
                });
    }

    /**
     * Throws the top card off one side, as a swipe would.
     */
    public class TopCardListener {
        public void selectLeft() {
            flyOut(false);
        }

        public void selectRight() {
            flyOut(true);
        }
    }

    private class CardTouchListener implements OnTouchListener {
        private float downX;
        private float downY;

        @Override
        public boolean onTouch(View card, MotionEvent event) {
            if (mFlying) {
                // Touches during a fly-out are swallowed.
                return true;
            }
            // Raw screen coordinates, so the card's own movement does not shift the measured
            // distance.
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    card.setTranslationX(dx);
                    card.setTranslationY(dy);
                    // Tilt grows with the horizontal drag: half the width gives 7.5 degrees.
                    card.setRotation(15 * dx / getWidth());
                    if (mFlingListener != null) {
                        // Progress towards the fling threshold, from -1 to 1. Example: 400 px wide
                        // and dx 50 give 0.5.
                        mFlingListener.onScroll(Math.max(-1f, Math.min(1f, dx / (getWidth() / 4f))));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // Only horizontal distance counts: past a quarter of the width, 100 px for a
                    // 400 px view, the card flies off the side it was dragged to.
                    if (Math.abs(dx) > getWidth() / 4f) {
                        flyOut(dx > 0);
                    } else {
                        card.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
                        // A release within the touch slop on both axes is a click; a cancel never
                        // is.
                        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(dx) < slop && Math.abs(dy) < slop
                                && mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked(0, mAdapter.getItem(0));
                        }
                    }
                    break;
            }
            // The card consumes every event it gets.
            return true;
        }
    }
}
