package com.garmeren.android.utils;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App log wrapper. Nothing is logged unless DEBUG(true) was set; OUTPUT picks where lines go
 * (0 = logcat only, anything else = logcat and the file log/clog.txt under FileUtil's root), and
 * CRASH tells CrashHandler whether to keep a crash report file.
 */
public class CLog {
    public static final int OUTPUT_LOGCAT = 0;
    public static final int OUTPUT_FILE = 1;

    private static boolean debug = false;
    private static int output = OUTPUT_LOGCAT;
    private static boolean crash = false;

    public static void DEBUG(boolean on) {
        debug = on;
    }

    /**
     * Every value except OUTPUT_LOGCAT also writes the file, not only OUTPUT_FILE.
     */
    public static void OUTPUT(int where) {
        output = where;
    }

    public static void CRASH(boolean save) {
        crash = save;
    }

    /**
     * True when crash reports are to be written to a file.
     */
    public static boolean isCrashSaved() {
        return crash;
    }

    public static void i(String tag, String msg) {
        if (!debug)
            return;
        // String.valueOf makes a null msg log as "null", so Log does not fail on it.
        Log.i(tag, String.valueOf(msg));
        toFile("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        if (!debug)
            return;
        Log.e(tag, String.valueOf(msg));
        toFile("E", tag, msg);
    }

    private static void toFile(String level, String tag, String msg) {
        if (output == OUTPUT_LOGCAT)
            return;
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and lines come
        // from any thread.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        File file = FileUtil.getFile("log", "clog.txt");
        // Appends, so the file grows across runs; each line reads "time L/tag: msg".
        FileUtil.writeStringToFile(time + " " + level + "/" + tag + ": " + msg + "\n", file, true);
    }
}
