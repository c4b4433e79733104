/*
 * Runs app startup in two phases driven by the Application callbacks. attachBaseContext() sets
 * file paths, reads the app name from manifest metadata and configures logging. onCreate() then
 * prepares the cache, the configuration, the device id, networking, the database and the map keys.
 * onTerminate() only releases the database.
 */
package com.garmeren.android;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.httpproxy.BaseProxy;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CrashHandler;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.stormagain.easycache.EasyCacheManager;

public class AppInitializer {
    private String APP_NAME;

    public void attachBaseContext(Context ctx) {
        FileUtil.SDCARD_DIR = ctx.getFilesDir().getAbsolutePath();
        // Kept in a field because onCreate() needs it for the configuration and for the generated
        // UDID.
        APP_NAME = SystemUtil.getApplicationMetaData(ctx, "appname");
        FileUtil.ROOT_DIR = APP_NAME;
        CLog.DEBUG(SystemUtil.isDebuggable(ctx));
        CLog.OUTPUT(0);
        CLog.CRASH(true);
    }

    public void onCreate(Context ctx) {
        // Must come before AppConfiguration.get(), which builds its cache proxy through
        // EasyCacheManager.
        EasyCacheManager.getInstance().setup(ctx);
        AppConfiguration.get().APP = APP_NAME;
        SystemUtil.setLanguage(ctx);

        //code for crash handler
        if (!SystemUtil.isDebuggable(ctx)) {
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(ctx);
        }

        // An existing UDID is kept; otherwise a stored one is loaded, and only when none exists is
        // a new one generated with the app name as prefix.
        if (TextUtils.isEmpty(AppConfiguration.get().UDID)) {
            String uuid = SystemUtil.loadUDID(ctx);
            if (!TextUtils.isEmpty(uuid)) {
                AppConfiguration.get().UDID = uuid;
            } else {
                AppConfiguration.get().UDID = APP_NAME + "_" + SystemUtil.generateUDID(ctx);
            }
        }

        // Persists APP and any new UDID right away.
        AppConfiguration.save();

        BaseProxy.init(ctx);
        ActiveAndroid.initialize(ctx);

        MapProxy.GOOGLE_API_KEY = SystemUtil.getApplicationMetaData(ctx, "com.google.android.geo.API_KEY");
        MapProxy.GOOGLE_STATIC_MAP_SECRET = SystemUtil.getApplicationMetaData(ctx, "GOOGLE_STATIC_MAP_SECRET");
        MapProxy.AMAP_STATIC_KEY = SystemUtil.getApplicationMetaData(ctx, "AMAP_STATIC_KEY");
    }

    public void onTerminate(Context ctx) {

        ActiveAndroid.dispose();
    }
}
