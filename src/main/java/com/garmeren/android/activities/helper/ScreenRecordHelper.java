/*
 * Shows one floating icon over other apps and handles taps on it. getHelper keeps a single shared
 * instance. showFloat adds the icon to the window manager, but only once overlay permission is
 * available. Tapping the icon opens an option dialog that either starts ScreenRecordActivity or
 * calls dismissFloat. dismissFloat removes the icon and clears the shared instance, so the next
 * getHelper call builds a new helper from its own arguments.
 */
package com.garmeren.android.activities.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.activities.ScreenRecordActivity;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FloatIconView;

public class ScreenRecordHelper {

    /**
     * Set by getHelper when it is null and cleared by dismissFloat.
     */
    private static ScreenRecordHelper mHelper;

    /**
     * Null while no icon is attached, and showFloat uses that to avoid adding a second view.
     */
    private FloatIconView floatView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams windowParams;

    private Context mContext;
    private int screenWidth;
    private int screenHeight;

    private ScreenRecordHelper(Context context,int screenWidth,int screenHeight) {
        this.mWindowManager = null;
        this.mContext =context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }


    /**
     * The context and screen size count only when a new instance is built; while an instance
     * exists, later arguments are ignored.
     */
    public static ScreenRecordHelper getHelper(Context context,int screenWidth,int screenHeight) {
        if (mHelper == null) {
            mHelper = new ScreenRecordHelper(context,screenWidth,screenHeight);
        }
        return mHelper;
    }

    public void showFloat() {
        if (this.floatView == null) {
            // Without overlay permission on API 23+, this only opens the system settings screen
            // and adds nothing, so showFloat must be called again once the user grants it.
            // NEW_TASK is needed because the context may not be an Activity.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this.mContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.mContext.startActivity(intent);
            } else {
                this.floatView = new FloatIconView(this.mContext);
                this.floatView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOption();
                    }
                });
                floatView.setImageResource(R.mipmap.screenrecord_floatbtn);
                this.mWindowManager = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
                this.windowParams = new WindowManager.LayoutParams();
                // API 26+ requires TYPE_APPLICATION_OVERLAY for app overlay windows, while older
                // releases use TYPE_PHONE.
                this.windowParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                this.windowParams.format = PixelFormat.RGBA_8888;
                // These flags let touches outside the icon, and all key input, go to the windows
                // underneath.
                this.windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                this.windowParams.gravity = Gravity.TOP | Gravity.LEFT;
                // Both offsets pass through Util.dip2px. The left edge sits 76 units in from the
                // right edge and the icon is 60 units wide, which leaves a 16-unit gap.
                this.windowParams.x = screenWidth - Util.dip2px(this.mContext, 76);
                // The icon's top edge starts at the vertical middle of the screen.
                this.windowParams.y = screenHeight / 2;
                this.windowParams.width = Util.dip2px(this.mContext, 60);
                this.windowParams.height = Util.dip2px(this.mContext, 60);
                this.mWindowManager.addView(this.floatView, this.windowParams);
                // The view gets the same params object that was used for addView.
                this.floatView.setWindowParams(this.windowParams);
                this.floatView.setIconTouchListener(new FloatIconView.IconTouchListener() {
                    @Override
                    public void touched() {
                        synchronized (floatView) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Clearing mHelper even when no icon is shown means existing references keep the old instance
     * while getHelper builds a new one.
     */
    public void dismissFloat() {
        if (floatView != null) {
            this.mWindowManager.removeView(floatView);
            floatView = null;
        }
        mHelper = null;
    }

    /**
     * The item order matters: index 0 is the first string and index 1 the second, as checked in
     * the click handler.
     */
    private void showOption() {
        String[] optionList = new String[]{this.mContext.getResources().getString(R.string.stop_live), this.mContext.getResources().getString(R.string.hide_button)};
        AlertDialog mAlertDialog = new AlertDialog.Builder(this.mContext).setItems(optionList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Any index other than 0 (only 1 exists here) removes the icon.
                if (i == 0) {
                    Intent intent = new Intent(mContext,ScreenRecordActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else {
                    dismissFloat();
                }
            }
        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).create();
        // The dialog gets the same overlay window type as the icon, so it can appear above other
        // apps even when mContext is not an Activity.
        mAlertDialog.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        mAlertDialog.show();
    }
}
