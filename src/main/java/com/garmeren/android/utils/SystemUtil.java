package com.garmeren.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for screen, input, network, permissions, device id and camera sizes; they keep no
 * state apart from the device id in shared preferences.
 */
public class SystemUtil {
    /**
     * onRequestPermissionsResult tells the requests apart only by these codes, so they must stay
     * distinct from each other and from 35.
     */
    public static final int REQUEST_RECORD_PERMISSION = 41;
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 42;
    public static final int REQUEST_CAMERA_PERMISSION = 43;
    public static final int REQUEST_CALL_PHONE_PERMISSION = 44;
    /** Request code of the overlay-permission screen; the same one the screens use themselves. */
    public static final int REQUEST_FLOAT_WINDOW_PERMISSION = 35;

    /** ABIs the IJK native player libraries are built for. */
    private static final String[] IJK_ABIS = new String[]{"armeabi-v7a", "arm64-v8a"};

    /**
     * loadUDID and generateUDID must use the same file and key, or a stored id is never found
     * again.
     */
    private static final String PREFS_DEVICE = "device";
    private static final String KEY_UDID = "udid";

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Screen diagonal in inches, from the real pixel size and the physical dpi.
     */
    public static double getScreenInch(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics count the system bar areas too, so the result is the whole panel rather
        // than the app window.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Physical size from pixels over dots per inch, e.g. 1080 px at 480 dpi is 2.25 in; with
        // 1920 px it is 4.0 in, giving a diagonal of about 4.59.
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(w * w + h * h);
    }

    public static int getStatusBarHeight(Context context) {
        // The id is 0 when the platform has no such dimen, and the height is then 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void hideSystemStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void showSystemStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void hideSystemNavBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The flags are ORed into the current ones so other flags stay set; sticky lets a swipe
        // show the bar briefly without clearing the hide flag.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the navigation bar again, keeping the other flags of the given visibility.
     */
    public static void showSystemNavBar(Activity activity, int visibility) {
        // Only these two bits are cleared, so the caller passes the visibility whose other flags
        // it wants to keep.
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility
                & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showSoftKeyboard(View view) {
        // Focus comes first because the keyboard is shown for the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The user's language as a tag such as "en-US" or "zh-CN"; sent as accept-language and lg.
     */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // With no country only the language is returned, e.g. "en".
        if (TextUtils.isEmpty(locale.getCountry()))
            return locale.getLanguage();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean isChinese(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * Records the device language in the configuration: 1 for Chinese, 0 for any other.
     */
    public static void setLanguage(Context context) {
        AppConfiguration.get().language = isChinese(context) ? 1 : 0;
    }

    /**
     * A &lt;meta-data&gt; value of the application, as text; null when it is not declared.
     */
    public static String getApplicationMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return metaValue(info.metaData, name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A &lt;meta-data&gt; value of the activity's own manifest entry, as text; null when absent.
     */
    public static String getActivityMetaData(Activity activity, String name) {
        try {
            ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            return metaValue(info.metaData, name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String metaValue(Bundle metaData, String name) {
        if (metaData == null)
            return null;
        // Bundle.get returns whatever type the manifest gave, such as an Integer for a numeric
        // value, so toString turns it into text, e.g. 123 becomes "123".
        Object value = metaData.get(name);
        return value == null ? null : value.toString();
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when the device runs one of the ABIs the IJK native player libraries exist for.
     */
    public static boolean checkCpuArchInfo() {
        // Any one match is enough, whichever position the ABI has in the device list.
        for (String abi : Build.SUPPORTED_ABIS) {
            for (String ijk : IJK_ABIS) {
                if (ijk.equals(abi))
                    return true;
            }
        }
        return false;
    }

    /**
     * The UDID kept on this device by an earlier generateUDID, or null.
     */
    public static String loadUDID(Context context) {
        return context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE).getString(KEY_UDID, null);
    }

    /**
     * A new random device id. The full UDID the app builds from it ("appname_" + id) is kept on
     * the device, where loadUDID finds it the next time the configuration has none.
     */
    public static String generateUDID(Context context) {
        // The id is 32 hex characters with no dashes.
        String id = UUID.randomUUID().toString().replace("-", "");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DEVICE, Context.MODE_PRIVATE);
        // The stored value has the "appname" prefix but the returned id does not, so loadUDID
        // gives the prefixed form. With no such meta-data the prefix is the text "null". apply
        // writes in the background.
        prefs.edit().putString(KEY_UDID, getApplicationMetaData(context, "appname") + "_" + id).apply();
        return id;
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or an empty answer counts as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null)
            return false;
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named exactly like the package counts, so other processes of the app
            // are ignored.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isScreenOpen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static void copy2Clipboard(Context context, int toastRes, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
        Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the download to the system download manager, saved under Downloads with the URL's
     * file name and shown in the notification with the title.
     */
    public static void downloadFile(Context context, String title, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The saved name is the last path segment without the query, so two URLs with the same
        // file name get the same target name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Util.parseFileName(url));
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Dials the number: a direct call when the call permission is granted, otherwise the dialer
     * opens with the number filled in.
     */
    public static void callPhone(Activity activity, String phone) {
        boolean canCall = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        // ACTION_CALL needs CALL_PHONE; ACTION_DIAL needs no permission and leaves the call to the
        // user.
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    public static boolean checkGPS(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void goSetGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // A new task is needed because the context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean canFloatWindow(Context context) {
        // Before API 23 the overlay permission is granted at install time, so there is nothing to
        // ask for.
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return Settings.canDrawOverlays(context);
    }

    /**
     * True when the app may draw over other apps; otherwise opens the system screen for that
     * permission (request code 35) and returns false.
     */
    public static boolean requestFloatWindowPermission(Activity activity) {
        if (canFloatWindow(activity))
            return true;
        // The package URI opens the screen for this app rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_FLOAT_WINDOW_PERMISSION);
        return false;
    }

    /** Camera and microphone, for recording video. */
    public static boolean requestRecordPermission(Activity activity) {
        return requestPermissions(activity, REQUEST_RECORD_PERMISSION,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
    }

    public static boolean requestRecordAudioPermission(Activity activity) {
        return requestPermissions(activity, REQUEST_RECORD_AUDIO_PERMISSION,
                new String[]{Manifest.permission.RECORD_AUDIO});
    }

    public static boolean requestCameraPermission(Activity activity) {
        return requestPermissions(activity, REQUEST_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA});
    }

    public static boolean requestCallPhonePermission(Activity activity) {
        return requestPermissions(activity, REQUEST_CALL_PHONE_PERMISSION,
                new String[]{Manifest.permission.CALL_PHONE});
    }

    public static boolean requestAccountPermission(Activity activity, int requestCode, String[] permissions) {
        return requestPermissions(activity, requestCode, permissions);
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones under
     * requestCode and returns false (the answer comes to onRequestPermissionsResult).
     */
    private static boolean requestPermissions(Activity activity, int requestCode, String[] permissions) {
        // Only the missing permissions are asked for, so the dialog does not show ones already
        // granted.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty())
            return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }

    /**
     * Preview size {width, height} of the back camera that the camera prefers for video
     * (landscape order); 640x480 when the camera cannot be opened.
     */
    @SuppressWarnings("deprecation")
    public static int[] getLiveVideoCameraSize() {
        Camera camera = null;
        try {
            // Camera.open returns null when there is no back camera. The NullPointerException from
            // the next line then lands in the catch, the same as a failed open.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // This can be null when the camera has no separate video preference; the current
            // preview size is then used.
            Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
            if (size == null)
                size = parameters.getPreviewSize();
            return new int[]{size.width, size.height};
        } catch (RuntimeException e) {
            return new int[]{640, 480};
        } finally {
            // Release in finally so the camera is never left held for other users, even after a
            // failure.
            if (camera != null)
                camera.release();
        }
    }

    /**
     * The back camera's supported preview size nearest to width x height (same aspect ratio
     * first, then the closest area), returned in the same orientation as asked; the asked size
     * when the camera cannot be opened.
     */
    @SuppressWarnings("deprecation")
    public static int[] getShortVideoCameraSize(int width, int height) {
        // The orientation is remembered so the answer can be turned back into it; the matching
        // below works on long and short sides only.
        boolean portrait = height > width;
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        Camera camera = null;
        try {
            camera = Camera.open();
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            Camera.Size best = null;
            double bestRatioDiff = Double.MAX_VALUE;
            long bestAreaDiff = Long.MAX_VALUE;
            // Aspect ratio as long side over short side, e.g. 1280x720 gives 1.778.
            double ratio = longSide / (double) shortSide;
            for (Camera.Size size : sizes) {
                int l = Math.max(size.width, size.height);
                int s = Math.min(size.width, size.height);
                double ratioDiff = Math.abs(l / (double) s - ratio);
                // Areas are computed as long so that large sizes cannot overflow int.
                long areaDiff = Math.abs((long) l * s - (long) longSide * shortSide);
                // A ratio must beat the best by more than 0.01 to win outright; within 0.01 the
                // closer area decides. For 720x1280, the sizes 1920x1080 and 1280x720 tie on
                // ratio, 1280x720 wins on area (difference 0), and 640x480 (ratio 1.333) loses.
                if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                    best = size;
                    bestRatioDiff = ratioDiff;
                    bestAreaDiff = areaDiff;
                }
            }
            if (best != null) {
                longSide = Math.max(best.width, best.height);
                shortSide = Math.min(best.width, best.height);
            }
        } catch (RuntimeException e) {
            // no camera: keep the asked size
        } finally {
            if (camera != null)
                camera.release();
        }
        // Swap back to the orientation asked for, e.g. {720, 1280} for a portrait request.
        return portrait ? new int[]{shortSide, longSide} : new int[]{longSide, shortSide};
    }
}
