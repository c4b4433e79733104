/*
 * Shows a full-screen capture popup in which a monster image drifts between random points and the
 * user drags a ball onto it. Each drift is a 3 s TranslateAnimation, and its end starts the next
 * one while the popup is showing. On release, a catch counts only if the ball's whole hit
 * rectangle lies inside the 150 dp square at the monster's current animated offset. A catch, a
 * third miss, the back button or an outside touch dismisses the popup, which then reports isCatch
 * and the monster to the callback. config() must be called before show().
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.Random;

public class MonsterCapturePopup {

    private Activity mActivity;

    private View contentView;

    private ImageView monsterView;
    private View ballView;


    private PopupWindow popupWindow;

    private View backBtn;

    private Chat mMonster;
    private MonsterCallback mCallback;

    /**
     * Largest random offsets for the monster: the screen size minus its 150 dp box, so the box
     * stays on screen. Random.nextInt throws unless a range is positive, so the screen must be
     * wider and taller than 150 dp.
     */
    private int rangeX;
    private int rangeY;

    /**
     * Start point of the next drift; each finished animation moves it to the point just reached.
     */
    private Point prevPoint;

    private Random random;

    private boolean isCatch = false;

    private TranslateAnimation mAnimation;

    /**
     * Counts missed throws; the third miss ends the capture with isCatch still false.
     */
    private int failCount = 0;

    public MonsterCapturePopup(Activity activity, Chat monster, MonsterCallback callback) {
        this.mActivity = activity;
        this.mMonster = monster;
        this.mCallback = callback;
        random = new Random(System.currentTimeMillis());
    }

    public MonsterCapturePopup config() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_capture_popup, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        backBtn = contentView.findViewById(R.id.back_btn);

        monsterView = (ImageView) contentView.findViewById(R.id.monster_view);
        ballView = contentView.findViewById(R.id.ball_view);
        ballView.setOnTouchListener(movingEventListener);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        Picasso.with(mActivity).load(mMonster.FileUrl).into(monsterView);
        // 控制活动范围
        rangeX = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 150);
        rangeY = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(mActivity, 150);

        return this;
    }

    public void show() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
             @Override
             public void onDismiss() {
                 mCallback.callback(isCatch, mMonster);
             }
        });
        // The background drawable together with setOutsideTouchable lets an outside touch or the
        // back key dismiss the popup, which also runs the callback.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The first drift starts from the middle of the range, for example (465, 810) for ranges
        // of 930 and 1620.
        prevPoint = new Point(rangeX / 2, rangeY / 2);
        move(getMoveTarget());
    }

    public void move(final Point point) {
        // Offsets are relative to the monster view's laid-out position; setFillAfter holds the end
        // point until the next animation starts from it.
        mAnimation = new TranslateAnimation(prevPoint.x, point.x, prevPoint.y, point.y);
        mAnimation.setDuration(3000);
        mAnimation.setFillAfter(true);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The chain stops once the popup is no longer showing, so no new animation starts
                // after dismissal.
                if (popupWindow.isShowing()) {
                    prevPoint = point;
                    move(getMoveTarget());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        monsterView.startAnimation(mAnimation);
    }

    public Point getMoveTarget() {
        // nextInt returns 0 up to range minus one, so each target stays within the range set in
        // config().
        int x = random.nextInt(rangeX);
        int y = random.nextInt(rangeY);
        return new Point(x, y);
    }

    private View.OnTouchListener movingEventListener = new View.OnTouchListener() {

        int lastX, lastY;
        int initLeft, initTop, initBottom, initRight;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    initTop = v.getTop();
                    initBottom = v.getBottom();
                    initLeft = v.getLeft();
                    initRight = v.getRight();
                    lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
                    lastY = (int) event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_MOVE:

                    // The ball follows the change in screen coordinates since the last event. It
                    // is then clamped so it keeps its size inside the screen: a left edge of -20
                    // becomes 0, with the right edge at the ball's width.
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;

                    int l = v.getLeft() + dx;
                    int t = v.getTop() + dy;
                    int r = v.getRight() + dx;
                    int b = v.getBottom() + dy;

                    if (l < 0) {
                        l = 0;
                        r = l + v.getWidth();
                    }
                    if (r > SystemUtil.getScreenWidth(mActivity)) {
                        r = SystemUtil.getScreenWidth(mActivity);
                        l = r - v.getWidth();
                    }
                    if (t < 0) {
                        t = 0;
                        b = t + v.getHeight();
                    }
                    if (b > SystemUtil.getScreenHeight(mActivity)) {
                        b = SystemUtil.getScreenHeight(mActivity);
                        t = b - v.getHeight();
                    }

                    v.layout(l, t, r, b);

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    Transformation transformation = new Transformation();
                    // Samples the running animation at the current time. Matrix entries 2 and 5
                    // are its x and y translation, taken as the top-left corner of the monster's
                    // 150 dp square.
                    mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                    Matrix matrix = transformation.getMatrix();
                    float[] matrixVales = new float[9];
                    matrix.getValues(matrixVales);
                    Rect rectMonster = new Rect(new Float(matrixVales[2]).intValue(), new Float(matrixVales[5]).intValue(),
                            new Float(matrixVales[2]).intValue() + Util.dip2px(mActivity, 150),
                            new Float(matrixVales[5]).intValue() + Util.dip2px(mActivity, 150));
                    Rect rectBall = new Rect();
                    ballView.getHitRect(rectBall);
                    // Rect.contains needs the ball's whole hit rectangle inside the square; a
                    // partial overlap counts as a miss.
                    if (rectMonster.contains(rectBall)) {
                        isCatch = true;
                        popupWindow.dismiss();
                    } else {
                        failCount++;
                        if (failCount >= 3) {
                            popupWindow.dismiss();
                        }
                    }
                    // The ball snaps back to where it was at touch down after every throw, caught
                    // or not.
                    v.layout(initLeft, initTop, initRight, initBottom);
                    break;
                default:
                    break;
            }
            // Consuming every event keeps the move and up events coming to this listener.
            return true;
        }
    };

    public interface MonsterCallback {
        void callback(boolean flag, Chat chat);
    }

}
