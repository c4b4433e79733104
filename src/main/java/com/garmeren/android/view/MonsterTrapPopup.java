/*
 * Runs a timed catching game in a full-screen popup. Each Chat in the given list becomes an image
 * that glides between random points on the screen border, and a tap drops a trap that catches a
 * monster overlapping it for a short window. config() must run before show(), which displays the
 * popup and calls start() to add the monsters and a countdown thread. Worker threads read
 * animation positions under a lock on monsterViews and post results to Handlers, which make the
 * view changes. However the popup closes, the dismiss listener disposes the remaining monsters and
 * reports the caught IDs to the callback.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MonsterTrapPopup {
    private List<Chat> mMonsters;
    private TextView countDownView;
    private Activity mActivity;
    private PopupWindow popupWindow;
    private View contentView;
    private RelativeLayout trapLayout;
    private GestureDetector mGestureDetector;
    private TrapView trapView;
    private String mTrapUrl;
    private Random random;
    /**
     * Screen width and height minus the 50 dp monster size, so a monster placed at the far edge
     * still ends inside the screen.
     */
    private int rangeX;
    private int rangeY;
    // 12 border segments, each as {minX, maxX, minY, maxY}
    private int[][] rangMatrix = new int[12][4];
    private List<MonsterView> monsterViews = new ArrayList<>();
    private MonsterCallback mCallback;
    /**
     * IDs of caught monsters, in catch order. When its size reaches the size of mMonsters, the
     * popup closes two seconds later.
     */
    private List<Long> mCatchedList = new ArrayList<>();
    private int catchCount = 0;
    private List<ImageView> catchViews = new ArrayList<>();
    private List<TextView> pointViews = new ArrayList<>();
    private CountDownThread mCountDownThread;

    /**
     * Only stores its arguments and seeds the random source with the current time; no views exist
     * until config() runs.
     */
    public MonsterTrapPopup(Activity activity, String trapUrl, List<Chat> monsters, MonsterCallback callback) {
        this.mActivity = activity;
        this.mMonsters = monsters;
        this.mCallback = callback;
        this.mTrapUrl = trapUrl;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Computes the border segments, inflates the layout and builds a popup whose -1 sizes mean
     * MATCH_PARENT in both directions. The three catch and point slots are collected in screen
     * order, and the slot index is derived from catchCount.
     */
    public MonsterTrapPopup config() {
        setRangeMatrix();
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.monster_trap_popup, null, false);
        countDownView = (TextView) contentView.findViewById(R.id.count_down_view);
        popupWindow = new PopupWindow(contentView, -1, -1);
        trapLayout = (RelativeLayout) contentView.findViewById(R.id.trap_layout);
        catchViews.add((ImageView) contentView.findViewById(R.id.catch_view1));
        catchViews.add((ImageView) contentView.findViewById(R.id.catch_view2));
        catchViews.add((ImageView) contentView.findViewById(R.id.catch_view3));
        pointViews.add((TextView) contentView.findViewById(R.id.point_view1));
        pointViews.add((TextView) contentView.findViewById(R.id.point_view2));
        pointViews.add((TextView) contentView.findViewById(R.id.point_view3));
        mGestureDetector = new GestureDetector(mActivity, new TrapOnGestureListener());
        // Returning true consumes every event, so the gesture detector receives the whole
        // down-to-up sequence it needs for taps and flings.
        trapLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                return true;
            }
        });
        return this;
    }

    public MonsterTrapPopup show() {
        // On any dismissal, monsters still moving are disposed under the list lock. The callback's
        // first argument is true when at least one monster was caught.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(monsterViews != null && monsterViews.size() > 0) {
                    synchronized (monsterViews) {
                        for(MonsterView v : monsterViews) {
                            v.dispose();
                        }
                    }
                }
                mCallback.callback(catchCount > 0, mCatchedList, mMonsters);
            }
        });
        // Focusable lets the popup take key input such as back, and outside touches may dismiss
        // it, which also runs the listener above.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        start();
        return this;
    }

    /**
     * Does nothing if config() never ran or the popup is already closed.
     */
    public void dismiss() {
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Segments go clockwise: top edge left to right, right edge top to bottom, bottom edge right
     * to left, left edge bottom to top. With rangeX 900 and rangeY 1500, segment 0 is x 0..300 at
     * y 0, and segment 4 is x 900 with y 500..1000.
     */
    private void setRangeMatrix() {
        rangeX = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity, 50);
        rangeY = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(mActivity, 50);
        rangMatrix[0] = new int[]{0, rangeX / 3, 0, 0};
        rangMatrix[1] = new int[]{rangeX / 3, rangeX * 2 / 3, 0, 0};
        rangMatrix[2] = new int[]{rangeX * 2 / 3, rangeX, 0, 0};

        rangMatrix[3] = new int[]{rangeX, rangeX, 0, rangeY / 3};
        rangMatrix[4] = new int[]{rangeX, rangeX, rangeY / 3, rangeY * 2 / 3};
        rangMatrix[5] = new int[]{rangeX, rangeX, rangeY * 2 / 3, rangeY};

        rangMatrix[6] = new int[]{rangeX * 2 / 3, rangeX, rangeY, rangeY};
        rangMatrix[7] = new int[]{rangeX / 3, rangeX * 2 / 3, rangeY, rangeY};
        rangMatrix[8] = new int[]{0, rangeX / 3, rangeY, rangeY};

        rangMatrix[9] = new int[]{0, 0, rangeY * 2 / 3, rangeY};
        rangMatrix[10] = new int[]{0, 0, rangeY / 3, rangeY * 2 / 3};
        rangMatrix[11] = new int[]{0, 0, 0, rangeY / 3};
    }

    /**
     * Each monster gets a 50 dp view at the layout origin, its image loads asynchronously, and
     * move() starts its animation at once. The countdown starts only after all the monsters are
     * running.
     */
    public void start() {
        for(Chat monster : mMonsters) {
            MonsterView mv = new MonsterView(mActivity);
            mv.monster = monster;
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(Util.dip2px(mActivity, MONSTER_SIZE), Util.dip2px(mActivity, MONSTER_SIZE));
            trapLayout.addView(mv, layoutParam);
            monsterViews.add(mv);
            Picasso.with(mActivity).load(monster.FileUrl).into(mv);
            mv.move();
        }
        mCountDownThread = new CountDownThread();
        mCountDownThread.start();
    }

    /**
     * Sends 9 at once, then one lower value each second while the popup is showing. The value 0
     * arrives after nine seconds and -1 after ten, which closes the popup.
     */
    private class CountDownThread extends Thread {
        private int countDown = 10;
        @Override
        public void run() {
            while(popupWindow != null && popupWindow.isShowing()) {
               countDown--;
               countDownHandler.sendEmptyMessage(countDown);
               try {
                   sleep(1000);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
            }
        }
    }

    /**
     * Non-negative values are shown as the remaining seconds, and any negative value dismisses the
     * popup. The all-caught path also posts -1, with a 2 s delay.
     */
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what >= 0) {
                countDownView.setText(msg.what + "");
            } else {
                popupWindow.dismiss();
            }
        }
    };

    /**
     * One trap placed by a tap. isDisposed ends its polling thread, and isDetecting marks the
     * window in which it can catch.
     */
    public class TrapView extends ImageView {
        public boolean isDisposed = false;
        public boolean isDetecting = false;
        private int left;
        private int top;
        private int right;
        private int bottom;

        public TrapView(Context context) {
            super(context);
        }

        public TrapView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TrapView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * At tick 5, message 0 goes to a branch of the handler that does nothing. At tick 245,
         * message 1 without a monster removes a trap that caught nothing.
         */
        public void detect(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
            // Ticks every 10 ms: detection is active between tick 10 and 230, the trap is removed at tick 245
            new Thread() {
                int index = 0;
                @Override
                public void run() {
                    while (!isDisposed) {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        index++;
                        if(index == 5)
                            uiHandler.sendEmptyMessage(0);
                        else if (index == 10) {
                            isDetecting = true;
                        } else if (index == 230) {
                            isDetecting = false;
                        } else if(index == 245){
                            uiHandler.sendEmptyMessage(1);
                        }
                        // Checks the monsters in order on every tick while detecting, holding the
                        // list lock because beCatch and the dismiss listener change the list from
                        // the UI thread.
                        if (isDetecting && monsterViews != null && monsterViews.size() > 0) {
                            synchronized (monsterViews) {
                            Iterator<MonsterView> it = monsterViews.iterator();
                            while(it.hasNext() && trapView != null) {
                                MonsterView mv = it.next();
                                // The monster view stays at its layout origin, so its visible box
                                // comes from the animation's current translation, while the trap's
                                // hit rect reflects its margins.
                                Rect mRect = mv.getTranslateRect();
                                // Both 50 dp boxes shrink by 10 dp on each side to 30 dp squares,
                                // so a catch needs a real overlap rather than touching corners.
                                mRect.set(mRect.left + Util.dip2px(mActivity, 10), mRect.top + Util.dip2px(mActivity, 10), mRect.right - Util.dip2px(mActivity, 10), mRect.bottom - Util.dip2px(mActivity, 10));
                                Rect tRect = new Rect();
                                if (trapView != null) {
                                    trapView.getHitRect(tRect);
                                    tRect.set(tRect.left + Util.dip2px(mActivity, 10), tRect.top + Util.dip2px(mActivity, 10), tRect.right - Util.dip2px(mActivity, 10), tRect.bottom - Util.dip2px(mActivity, 10));
                                    if (mRect.intersect(tRect)) {
                                        // Removing the monster here keeps later ticks from
                                        // matching it again before the UI handler runs beCatch.
                                        // The break stops checking any more monsters in this tick.
                                        it.remove();
                                        mCatchedList.add(mv.monster.ID);
                                        // catchCount is raised before message 1 runs, and the
                                        // handler uses catchCount - 1 as the slot index. Only
                                        // three catch and point slots exist, so a fourth catch
                                        // gets no slot.
                                        catchCount ++;
                                        Message msg = uiHandler.obtainMessage(1, mv);
                                        uiHandler.sendMessage(msg);
                                        break;
                                    }
                                }
                            }
                            }

                        }
                    }
                }
            }.start();
        }

        /**
         * Message 1 comes either with a caught monster or, on timeout, without one. Both paths end
         * by stopping and removing the trap. Message 2 plays audio after a download.
         */
        private Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 0) {

                } else if (message.what == 1) {
                    if (message.obj != null) {
                        MonsterView mv = (MonsterView)message.obj;
                        // Fills the next free result slot, if one is left, with this monster's
                        // points and image.
                        int slot = catchCount - 1;
                        if (slot < pointViews.size() && slot < catchViews.size()) {
                            pointViews.get(slot).setText(mv.monster.CashPoints + "");
                            Picasso.with(mActivity).load(mv.monster.FileUrl).into(catchViews.get(slot));
                        }
                        // Stops the caught monster's motion and takes it off the screen before the
                        // end check and the sound.
                        mv.beCatch();
                        // The 2 s delay keeps the last catch on screen before the popup closes.
                        if(mCatchedList.size() == mMonsters.size()){
                            countDownHandler.sendEmptyMessageDelayed(-1, 2000);
                        }
                        // Audio is cached in the "audio" directory as chat_<ID>.<ext>. A cached
                        // file plays at once; otherwise it downloads on a background thread and,
                        // on success, message 2 plays it from the same path.
                        if(!TextUtils.isEmpty(mv.monster.AudioUrl)) {
                            final File dir = FileUtil.getDirectory("audio");
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            final File audioFile = new File(dir, "chat_" + mv.monster.ID + "." + FileUtil.getEXT(mv.monster.AudioUrl));
                            if(audioFile.exists()) {
                                // A new pool with one stream. Playback starts only after the load
                                // completes, because a sample cannot play before that.
                                SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
                                soundPool.load(audioFile.getAbsolutePath(), 1);
                                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                    @Override
                                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                        // Plays sample 1 at full left and right volume, priority
                                        // 0, no loop, normal rate.
                                        soundPool.play(1, 1, 1, 0, 0, 1);
                                    }
                                });
                            } else {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // The audio URL is signed before download. Message 2 is
                                        // sent only on success, so a failed download plays
                                        // nothing.
                                        boolean ret = FileUtil.downloadBinary(TransferMgr.signUrl(mv.monster.AudioUrl), audioFile.getAbsolutePath());
                                        if(ret) {
                                            Message msg = uiHandler.obtainMessage(2, mv.monster);
                                            uiHandler.sendMessage(msg);
                                        }
                                    }
                                }.start();
                            }
                        }
                    }
                    // Setting isDisposed ends this trap's polling thread. Clearing trapView means
                    // later taps and detection ticks see no active trap.
                    isDetecting = false;
                    isDisposed  = true;
                    trapLayout.removeView(trapView);
                    trapView = null;
                } else if (message.what == 2) {
                    // Rebuilds the same cache path as message 1 and plays the file only if it now
                    // exists.
                    Chat monster = (Chat)message.obj;
                    File audioFile = new File(FileUtil.getDirectory("audio"), "chat_" + monster.ID  +
                            "." + FileUtil.getEXT(monster.AudioUrl));
                    if(audioFile.exists()) {
                        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
                        soundPool.load(audioFile.getAbsolutePath(), 1);
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                soundPool.play(1, 1, 1, 0, 0, 1);
                            }
                        });
                    }
                }
            }
        };

    }

    /**
     * Reacts to taps, which place traps, and to flings, which close the game.
     */
    class TrapOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(trapView != null) {
                trapView.isDisposed = true;
                trapView.isDetecting = false;
                trapLayout.removeView(trapView);
                trapView = null;
            }
            trapView = new TrapView(mActivity);
            trapView.setImageResource(R.mipmap.trap);
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(Util.dip2px(mActivity, TRAP_SIZE), Util.dip2px(mActivity, TRAP_SIZE));
            layoutParam.topMargin = new Float(e.getRawY() - Util.dip2px(mActivity, TRAP_SIZE) / 2).intValue();
            layoutParam.leftMargin = new Float(e.getRawX() - Util.dip2px(mActivity, TRAP_SIZE) / 2).intValue();
            trapLayout.addView(trapView, layoutParam);
            trapView.detect(new Float(e.getRawX() - Util.dip2px(mActivity, TRAP_SIZE)).intValue(), new Float(e.getRawY() - Util.dip2px(mActivity, TRAP_SIZE)).intValue(), new Float(e.getRawX()).intValue(), new Float(e.getRawY()).intValue());
            // A non-empty trap URL replaces the default trap image once Picasso loads it.
            if(!TextUtils.isEmpty(mTrapUrl)) {
                Picasso.with(mActivity).load(mTrapUrl).into(trapView);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(velocityX > 20 || velocityY > 20) {
                popupWindow.dismiss();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            return false;
        }
    }

    /**
     * A border point plus the index of the segment it came from, which getMoveTarget uses to pick
     * the next segment. The two-argument constructor leaves quadrant at 0.
     */
    private class MPoint {
        public int x;
        public int y;
        public int quadrant;
        public MPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
        public MPoint(int x, int y, int quadrant) {
            this.x = x;
            this.y = y;
            this.quadrant = quadrant;
        }
    }

    /**
     * Moves only through a chain of TranslateAnimations measured from its layout origin, so the
     * translation values act as absolute coordinates.
     */
    public class MonsterView extends ImageView {
        public Chat monster;
        private boolean isCatched = false;
        private boolean isDisposed = false;
        private MPoint prevPoint;
        private TranslateAnimation transAnim;

        public MonsterView(Context context) {
            super(context);
        }

        public MonsterView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MonsterView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * The first call picks a random start point. Each animation lasts 2.5 ms per pixel
         * travelled: a move of 300 px across and 400 px down is 500 px and takes 1250 ms. When it
         * ends, the next move starts from the reached point, unless the monster was caught or
         * disposed.
         */
        public void move() {
            if(prevPoint == null){
                prevPoint = getMoveTarget();
            }
            final MPoint targetPoint = getMoveTarget();
            int dx = (targetPoint.x - prevPoint.x) * (targetPoint.x - prevPoint.x);
            int dy = (targetPoint.y - prevPoint.y) * (targetPoint.y - prevPoint.y);
            double distance = Math.sqrt(dx + dy) * 2.5;
            transAnim = new TranslateAnimation(prevPoint.x, targetPoint.x, prevPoint.y, targetPoint.y);
            transAnim.setDuration(new Double(distance).longValue());
            transAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(!isCatched && !isDisposed) {
                        prevPoint = targetPoint;
                        move();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(transAnim);
        }

        /**
         * nextInt(range) yields min inclusive to max exclusive. The equal-bounds checks give the
         * fixed coordinate of an edge and avoid nextInt(0), which throws.
         */
        public MPoint getMoveTarget() {
            int quadrant;
            if(prevPoint == null) {
                quadrant = random.nextInt(12);
            }else {
                // Jump to a segment 2 to 8 steps further around the border
                quadrant = random.nextInt(7);
                // Example: from segment 10 with a draw of 5, (10 + 5 + 2) % 12 = 5. The next
                // segment is never the same segment or either neighbour, so each move crosses the
                // screen.
                quadrant = (prevPoint.quadrant + quadrant + 2) % 12;
            }

            int[] range = rangMatrix[quadrant];
            int x, y;
            if(range[0] == range[1]) {
                x = range[0];
            }else {
                x = random.nextInt(range[1] - range[0]) + range[0];
            }

            if(range[2] == range[3]) {
                y = range[2];
            }else {
                y = random.nextInt(range[3] - range[2]) + range[2];
            }
            return new MPoint(x, y, quadrant);
        }

        /**
         * isCatched is set before cancel because cancelling fires onAnimationEnd, which would
         * otherwise start another move.
         */
        public void beCatch() {
            isCatched = true;
            transAnim.cancel();
            clearAnimation();
            ViewGroup parent = (ViewGroup)getParent();
            parent.removeView(this);
            synchronized (monsterViews) {
                monsterViews.remove(this);
            }
            trapLayout.invalidate();
        }

        /**
         * Called while the dismiss listener iterates monsterViews, so this does not remove itself
         * from the list. isDisposed again blocks the chained move that cancel would trigger.
         */
        public void dispose() {
            isDisposed = true;
            transAnim.cancel();
            ViewGroup parent = (ViewGroup)getParent();
            parent.removeView(this);
        }

        /**
         * Samples the running animation at the current animation time from the detection thread.
         * It reads the x and y translation as the top-left corner and adds the monster size in
         * pixels.
         */
        public Rect getTranslateRect() {
            Transformation transformation = new Transformation();
            transAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            Matrix matrix = transformation.getMatrix();
            float[] matrixVals = new float[9];
            matrix.getValues(matrixVals);
            Rect monsterRect = new Rect(new Float(matrixVals[Matrix.MTRANS_X]).intValue(), new Float(matrixVals[Matrix.MTRANS_Y]).intValue(),
                    new Float(matrixVals[Matrix.MTRANS_X]).intValue() + Util.dip2px(mActivity, MONSTER_SIZE), new Float(matrixVals[Matrix.MTRANS_Y]).intValue() + Util.dip2px(mActivity, MONSTER_SIZE));
            return monsterRect;
        }
    }

    /**
     * Sizes in dp, converted to pixels with Util.dip2px wherever they are used.
     */
    private final int MONSTER_SIZE = 50;
    private final int TRAP_SIZE = 50;

    /**
     * result is true when at least one monster was caught. catchedList holds their IDs, and
     * monsters is the full list the popup received.
     */
    public interface MonsterCallback{
        void callback(boolean result, List<Long> catchedList, List<Chat> monsters);
    }
}
