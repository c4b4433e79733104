package com.garmeren.android.widget;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

/**
 * Lifts the card in the middle of a card pager: as the pager scrolls, the card moving to the
 * middle rises to CardAdapter.MAX_ELEVATION_FACTOR times its resting elevation (and, with scaling
 * on, grows by a tenth) while the one leaving sinks back.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    /**
     * The middle card grows to 1.1 times its size.
     */
    private static final float SCALE_GAIN = 0.1f;

    private final ViewPager mViewPager;
    private final CardAdapter mAdapter;
    private boolean mScalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        mViewPager = viewPager;
        mAdapter = adapter;
        // transformPage does nothing; all lifting happens in onPageScrolled.
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable) {
        mScalingEnabled = enable;
        // Only the current card is set at once; the others change as the pager scrolls.
        CardView current = mAdapter.getCardViewAt(mViewPager.getCurrentItem());
        if (current != null) {
            float scale = enable ? 1 + SCALE_GAIN : 1;
            current.setScaleX(scale);
            current.setScaleY(scale);
        }
    }

    @Override
    public void transformPage(View page, float position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position >= mAdapter.getCount())
            return;
        // position is the page to the left of the scroll; at offset 0.3 it keeps share 0.7 and the
        // next card gets 0.3.
        lift(mAdapter.getCardViewAt(position), 1 - positionOffset);
        if (position + 1 < mAdapter.getCount())
            lift(mAdapter.getCardViewAt(position + 1), positionOffset);
    }

    // share 1 is the card fully in the middle, 0 a card fully aside
    private void lift(CardView card, float share) {
        if (card == null)
            return;
        float base = mAdapter.getBaseElevation();
        // E.g. base 2 with factor 8: share 1 gives 2 + 2 * 7 = 16, eight times base; share 0 gives
        // 2.
        card.setCardElevation(base + base * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * share);
        // With scaling off, a card's scale is left as it is.
        if (mScalingEnabled) {
            float scale = 1 + SCALE_GAIN * share;
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
