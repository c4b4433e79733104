package com.garmeren.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class Apps {

    /**
     * Places the dialog at the bottom of the screen, as wide as the screen.
     */
    public static void setBottomDialog(Dialog dialog, Context context) {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width in pixels of the whole screen; the height keeps its value.
        params.width = SystemUtil.getScreenWidth(context);
        // The changed params take effect only once they are set back on the window.
        window.setAttributes(params);
    }

    /**
     * A typed stream link made usable: full-width colon, slash and dot (from a Chinese keyboard)
     * become their ASCII forms and whitespace is removed, e.g. "rtmp：／／host／live" ->
     * "rtmp://host/live".
     */
    public static String replacrUrl(String url) {
        // Only these four characters are mapped; other full-width forms pass through. Every
        // whitespace run is removed, including any inside the link.
        return url.replace('\uff1a', ':')
                .replace('\uff0f', '/')
                .replace('\u3002', '.')
                .replace('\uff0e', '.')
                .replaceAll("\\s+", "");
    }
}
