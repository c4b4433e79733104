/*
 * Installs itself as the process-wide uncaught-exception handler and chains to the one it
 * replaced. Call getInstance, then init once with any context, before a crash can happen. On a
 * crash, uncaughtException builds a report with buildReport, logs it, optionally saves it through
 * FileUtil, then passes the exception to the saved handler.
 */
package com.garmeren.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught-exception handler for release builds: logs the stack trace with the app version and
 * device, writes it to crash/crash-<time>.txt when CLog.CRASH(true) was set, then hands the
 * exception on to the handler that was installed before, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created lazily in getInstance; the synchronized accessor keeps two threads from making two
     * handlers.
     */
    private static CrashHandler instance;

    /**
     * The application context, kept for the life of the process so that no activity is held.
     */
    private Context mContext;
    /**
     * The handler that was the default before init. When it is null, the crash is only logged and
     * saved, and nothing else is called.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Read before this handler replaces it; otherwise the previous handler would be lost and
        // could not be chained to.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Requires init to have run, because buildReport reads mContext.
        String report = buildReport(thread, ex);
        Log.e(TAG, report);
        if (CLog.isCrashSaved()) {
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            // The file is written with append set to false, so a second crash in the same second
            // replaces the earlier file.
            File file = FileUtil.getFile("crash", "crash-" + time + ".txt");
            FileUtil.writeStringToFile(report, file, false);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private String buildReport(Thread thread, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        try {
            // Flag 0 asks for no extra package details; only versionName and versionCode are read.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            sb.append("version: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        } catch (PackageManager.NameNotFoundException e) {
            // The report still goes on with a placeholder, so a missing package entry never hides
            // the stack trace.
            sb.append("version: unknown\n");
        }
        sb.append("device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("thread: ").append(thread.getName()).append("\n");
        StringWriter writer = new StringWriter();
        // printStackTrace also prints the cause chain, so every "Caused by" section ends up in the
        // report.
        ex.printStackTrace(new PrintWriter(writer));
        sb.append(writer.toString());
        return sb.toString();
    }
}
