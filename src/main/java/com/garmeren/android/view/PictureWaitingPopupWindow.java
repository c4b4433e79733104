/*
 * Shows a full-screen pager over a list of local picture files and passes each picture the user
 * sends to the Callback, removing it from the pager. After a send, a CooldownThread counts down in
 * one-second steps and reports to uiHandler. The handler greys out the send button, shows and
 * updates a countdown tooltip, and then restores the button. The object must be constructed, then
 * initView, then show, as the static show helper does, because show wraps the content view that
 * initView inflates. Closing the window tells any running countdown to stop.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.widget.tooltips.ToolTip;
import com.garmeren.android.widget.tooltips.ToolTipsManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureWaitingPopupWindow implements View.OnClickListener {
    private Activity mActivity;
    private PopupWindow popupWindow;
    private View contentView;
    private View closeBtn;
    private View sendBtn;
    private View leftBtn;
    private View rightBtn;
    private ViewPager pagerView;
    private TextView indexView;
    private PicturePageAdapter pagerAdapter;
    /**
     * Backing list for the adapter, so its size is the page count. It is copied from the
     * constructor array and shrinks by one with each send.
     */
    private List<String> mPathes = new ArrayList<>();
    private Callback mCallback;
    private CooldownThread cooldownThread;
    private ToolTipsManager mToolTipsManager;

    /**
     * This Handler is bound to the looper of the thread that constructs this object. Message 0
     * starts the cooldown, with arg2 as the starting count. Message 1 sets the tooltip whose ID is
     * in arg1 to the count in arg2. Message 2 restores the send button and removes that tooltip.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                sendBtn.setEnabled(false);
                sendBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_grey_5);
                mToolTipsManager.findAndDismiss(sendBtn);
                final ToolTip.Builder builder = new ToolTip.Builder(mActivity, sendBtn, (ViewGroup) contentView, msg.arg2 + "", 0);
                builder.setAlign(0);
                // The tooltip ID is stored on the thread so that its later update and finish
                // messages address this tooltip.
                cooldownThread.toolId = (Integer) mToolTipsManager.show(builder.build()).getTag();
            } else if (msg.what == 1) {
                mToolTipsManager.setMessage(msg.arg1, "   " + msg.arg2);
            } else if (msg.what == 2) {
                sendBtn.setEnabled(true);
                sendBtn.setBackgroundResource(R.drawable.rounder_corners_rectangle_blue_2);
                mToolTipsManager.dismiss(msg.arg1);
            }
        }
    };

    public interface Callback {
        void callback(String path);
    }

    public PictureWaitingPopupWindow(Activity activity, String[] pathes, Callback callback) {
        mActivity = activity;
        mCallback = callback;
        // Copied into a mutable list because each send removes an entry.
        for (String path : pathes) {
            mPathes.add(path);
        }
    }

    public void initView() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.horizatal_scroll_linear, null, false);
        pagerView = (ViewPager) contentView.findViewById(R.id.item_container);
        pagerAdapter = new PicturePageAdapter();
        pagerView.setAdapter(pagerAdapter);
        indexView = contentView.findViewById(R.id.index_view);
        closeBtn = contentView.findViewById(R.id.close_btn);
        sendBtn = contentView.findViewById(R.id.send_btn);
        leftBtn = contentView.findViewById(R.id.left_btn);
        rightBtn = contentView.findViewById(R.id.right_btn);

        indexView.setText("1 / " + mPathes.size());
        closeBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indexView.setText(position + 1 + " / " + mPathes.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mToolTipsManager = new ToolTipsManager(new ToolTipsManager.TipListener() {
            @Override
            public void onTipDismissed(View view, int anchorViewId, boolean byUser) {

            }
        });
    }

    public static void show(Activity activity, String[] pathes, Callback callback) {
        PictureWaitingPopupWindow instance = new PictureWaitingPopupWindow(activity, pathes, callback);
        instance.initView();
        instance.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            popupWindow.dismiss();
        } else if (v.getId() == R.id.send_btn) {
            if (mCallback != null) {
                // Sends the picture on the current page and then removes it. Because the adapter
                // returns POSITION_NONE, notifyDataSetChanged rebuilds the pages. When the last
                // remaining picture is sent, the count drops to 0 and the window closes.
                final String path = mPathes.get(pagerView.getCurrentItem());
                mCallback.callback(path);
                mPathes.remove(path);
                pagerAdapter.notifyDataSetChanged();
                if (pagerAdapter.getCount() == 0) {
                    popupWindow.dismiss();
                } else {
                    indexView.setText(pagerView.getCurrentItem() + 1 + "/" + pagerAdapter.getCount());
                    // Each send that leaves pictures starts a new countdown, which disables the
                    // send button until it ends.
                    popTip();
                }
            }
        } else if (v.getId() == R.id.left_btn) {
            // The arrow buttons move one page at a time and stop at either end; they do not wrap
            // around.
            if (pagerView.getCurrentItem() > 0) {
                pagerView.setCurrentItem(pagerView.getCurrentItem() - 1);
            }
        } else if (v.getId() == R.id.right_btn) {
            if (pagerView.getCurrentItem() < mPathes.size() - 1) {
                pagerView.setCurrentItem(pagerView.getCurrentItem() + 1);
            }
        }
    }

    public void show() {
        // The window is created here rather than in initView, so initView must run first. It fills
        // the whole screen.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The countdown thread sees the cleared flag after its current one-second sleep
                // and ends without counting further.
                if (cooldownThread != null)
                    cooldownThread.runing = false;
            }
        });
    }

    // disables the send button for a short countdown shown in a tooltip
    private void popTip() {
        cooldownThread = new CooldownThread();
        cooldownThread.start();
    }

    /**
     * Counts no down from 5, reporting once per second. For example, it sends message 0 with 5,
     * then message 1 with 4, 3, 2, 1 and 0, breaks at 0, and finally sends message 2 to restore
     * the button.
     */
    private class CooldownThread extends Thread {
        private int no = 5;
        public boolean runing = true;
        public int toolId;

        public void run() {
            Message startMsg = uiHandler.obtainMessage(0, 0, no);
            uiHandler.sendMessage(startMsg);
            while (runing) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!runing)
                    return;
                no--;
                Message msg = uiHandler.obtainMessage(1, toolId, no);
                uiHandler.sendMessage(msg);
                if (no <= 0)
                    break;
            }
            Message restartMsg = uiHandler.obtainMessage(2, toolId, no);
            uiHandler.sendMessage(restartMsg);
        }
    }

    /**
     * Creates a fresh ImageView for each page and loads the file into it with Picasso. Because
     * getItemPosition returns POSITION_NONE, every page is discarded and rebuilt after
     * notifyDataSetChanged, which keeps the pages in step with the shrinking path list.
     */
    class PicturePageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(mActivity);
            container.addView(iv);
            Picasso.with(mActivity).load(new File(mPathes.get(position))).into(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mPathes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
