/*
 * Shows a banner inside a RelativeLayout naming who sent a gift, with an avatar, the gift icon and
 * an "xN" count. The count bounces first, and then the whole banner slides out to the left and
 * removes itself. show() keeps one banner per container. A new gift for the same container calls
 * reset(), which updates the banner in place and replays the bounce. If the slide-out is already
 * running, it is ended and a new banner is built from the newest values. Two flags pass the cancel
 * decision from reset() to the animation listeners.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.StrokeTextView;
import com.squareup.picasso.Picasso;

public class GiftShowView {

    private RelativeLayout mLayout;
    private View mContentView;

    private ImageView userHeadView;
    private TextView userNameView;

    private View backgroundView;
    private ImageView giftIconView;
    private StrokeTextView giftCountView;

    /**
     * Bounce for the count text. Its end listener starts the slide-out unless reset() cancelled
     * it.
     */
    private AnimationSet countAnimation = new AnimationSet(true);
    /**
     * Set by reset() just before it cancels the bounce, so the end listener skips the slide-out;
     * the listener then clears it.
     */
    private boolean cancelCount = false;

    /**
     * Set by reset() when it interrupts the slide-out, so the end listener rebuilds the banner
     * with the stored values.
     */
    private boolean cancelWhole = false;

    private Animation wholeAnimation;
    private Animation iconAnimation;
    /**
     * Written only by reset() when it interrupts the slide-out, and read back by the slide-out end
     * listener to rebuild the banner.
     */
    private int count;
    private String url;
    private Long accountId;
    private String shortName, accountName;

    /**
     * The banner currently tied to a container, or null once its slide-out has finished.
     */
    private static GiftShowView instance;

    /**
     * Synchronized so that concurrent callers cannot create two instances. instance is replaced
     * when a different container is passed, and otherwise cleared when the slide-out animation ends.
     */
    public static synchronized void show(Context context, Long accountId, String shortName, String accountName, int count, String url, RelativeLayout container) {
        // The same container reuses the live banner. A different container replaces the reference,
        // and the old banner keeps animating and removes itself without clearing instance.
        if (instance != null && instance.mLayout == container) {
            instance.reset(context, accountId, shortName, accountName, count, url, container);
        } else {
            instance = new GiftShowView(context, accountId, shortName, accountName, count, url, container);
        }
    }

    /**
     * Adds the banner to the container at full size and starts the icon wobble and the count
     * bounce at once; the slide-out starts only when the bounce ends.
     */
    public GiftShowView(Context context, final Long accountId, final String shortName, final String accountName, int count, String url, RelativeLayout container) {
        mLayout = container;
        mContentView = LayoutInflater.from(context)
                .inflate(R.layout.gift_show_view, null, false);
        backgroundView = mContentView.findViewById(R.id.background_view);

        userHeadView = (ImageView) mContentView.findViewById(R.id.user_head_view);
        FaceLoader.load(context, Math.abs(accountId), shortName, Util.getBackgroundColor(Math.abs(accountId)), userHeadView.getLayoutParams().width, userHeadView);
        userNameView = (TextView) mContentView.findViewById(R.id.user_name_view);
        userNameView.setText(accountName);

        giftIconView = (ImageView) mContentView.findViewById(R.id.gift_icon_view);
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(context).load(url).resize(giftIconView.getLayoutParams().width, giftIconView.getLayoutParams().height).into(giftIconView);
        }

        giftCountView = (StrokeTextView) mContentView.findViewById(R.id.gift_count_view);
        giftCountView.setText("x" + count);
        giftCountView.setStyle("#ffffff", "#ff8800", "#ff8800", 3, 15);
        giftCountView.setShadowLayer(2, 0, 2, "#50000000");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(mContentView, layoutParams);

        // Rocks the icon between -3 and 3 degrees around its centre, reversing every 400 ms
        // without end, until the slide-out finishes.
        iconAnimation = new RotateAnimation(-3, 3, giftIconView.getLayoutParams().width / 2, giftIconView.getLayoutParams().height / 2);
        iconAnimation.setDuration(400);
        iconAnimation.setRepeatCount(Animation.INFINITE);
        iconAnimation.setRepeatMode(Animation.REVERSE);
        giftIconView.startAnimation(iconAnimation);

        // Moves the banner left by the background view's width over 800 ms after a 200 ms delay.
        wholeAnimation = new TranslateAnimation(0, -backgroundView.getLayoutParams().width, 0, 0);
        wholeAnimation.setDuration(800);
        wholeAnimation.setStartOffset(200);
        wholeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                iconAnimation.cancel();
                mLayout.removeView(mContentView);
                // Only the banner that is still current clears instance, so a banner that has
                // already been replaced leaves the newer one alone.
                if (instance == GiftShowView.this) {
                    instance = null;
                }
                // cancelWhole is set when reset() interrupts the slide-out. Here clearAnimation()
                // ends it early, and the banner is rebuilt with the newest sender, count and url.
                if (cancelWhole) {
                    // replay with the sender, count and url stored by reset()
                    GiftShowView.show(mContentView.getContext(), GiftShowView.this.accountId, GiftShowView.this.shortName, GiftShowView.this.accountName, GiftShowView.this.count, GiftShowView.this.url, mLayout);
                }
                // Cleared after the check so that a later, uninterrupted slide-out does not
                // replay.
                cancelWhole = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Scales up from the left edge at four fifths of the count view's height; for a 50 px tall
        // view, the pivot is at y = 40. The three scales grow to 2x, shrink to 0.6x and settle
        // back at 1x.
        Animation animation1 = new ScaleAnimation(1, 2, 1, 2, 0, giftCountView.getLayoutParams().height * 4 / 5);
        animation1.setStartOffset(200);
        animation1.setDuration(300);

        Animation animation2 = new ScaleAnimation(2, 0.6f, 2, 0.6f, 0, giftCountView.getLayoutParams().height * 4 / 5);
        animation2.setDuration(350);
        animation2.setStartOffset(300);

        Animation animation3 = new ScaleAnimation(0.6f, 1, 0.6f, 1, 0, giftCountView.getLayoutParams().height * 4 / 5);
        animation3.setStartOffset(650);
        animation3.setDuration(100);

        countAnimation.addAnimation(animation1);
        countAnimation.addAnimation(animation2);
        countAnimation.addAnimation(animation3);

        countAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A bounce cancelled by reset() ends here as well, so the flag keeps a cancelled
                // bounce from starting the slide-out.
                if (!cancelCount) {
                    mContentView.startAnimation(wholeAnimation);
                }
                cancelCount = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        countAnimation.setStartOffset(200);

        giftCountView.startAnimation(countAnimation);

    }

    /**
     * Puts the new sender, icon and count on the live banner. If the slide-out is running, the
     * banner is torn down and rebuilt through show(). Otherwise the bounce restarts. Always
     * returns true.
     */
    public boolean reset(Context context, Long accountId, String shortName, String accountName, int count, String url, RelativeLayout container) {
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(giftIconView.getContext()).load(url).resize(giftIconView.getLayoutParams().width, giftIconView.getLayoutParams().height).into(giftIconView);
        }
        FaceLoader.load(context, Math.abs(accountId), shortName, Util.getBackgroundColor(Math.abs(accountId)), userHeadView.getLayoutParams().width, userHeadView);
        userNameView.setText(accountName);
        giftCountView.setText("x" + count);
        // A bounce that is still running is stopped first, so that the restart below begins from
        // its first frame.
        if (countAnimation.hasStarted() && !countAnimation.hasEnded()) {
            cancelCount = true;
            countAnimation.cancel();
        }
        // The values are stored before clearAnimation, because the slide-out end listener reads
        // them to rebuild the banner.
        if (wholeAnimation.hasStarted() && !wholeAnimation.hasEnded()) {
            cancelWhole = true;
            this.count = count;
            this.url = url;
            this.accountId = accountId;
            this.shortName = shortName;
            this.accountName = accountName;
            mContentView.clearAnimation();
        } else {
            // The banner is still in place, so only the bounce is replayed to show the new count.
            giftCountView.startAnimation(countAnimation);
        }


        return true;

    }
}
