/*
 * Application subclass that hands startup to AppInitializer and registers for its own activity
 * lifecycle callbacks. It uses them to track whether the app is in the foreground, connecting
 * IMService when the app comes forward and disconnecting it when it goes to the background. A
 * static reference to the running instance is exposed through getApplication().
 */
package com.garmeren.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.garmeren.android.service.IMService;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

public class ApplicationContext extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static ApplicationContext application;
    private AppInitializer initializer;
    /**
     * Last observed foreground state; it starts false, so the first foreground check triggers a
     * connect.
     */
    private boolean state = false;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Assigned before the initializer runs, so getApplication() already works during startup.
        application = this;
        registerActivityLifecycleCallbacks(this);

        initializer = new AppInitializer();
        initializer.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializer.onCreate(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(this);
        initializer.onTerminate(this);
        application = null;
    }

    /**
     * Returns null before attachBaseContext and after onTerminate.
     */
    public static ApplicationContext getApplication() {
        return application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        checkForeBack();
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        checkForeBack();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Acts only when the state changes, so repeated resumes or stops do not reconnect or
     * disconnect IMService again. Both resumes and stops are checked because switching activities
     * fires both while the app stays in the foreground.
     */
    public void checkForeBack() {
        boolean current = SystemUtil.isAppOnForeground(this);
        if (current != state) {
            state = current;
            CLog.i("AppLifeCycle", state ? "Fore" : "Back");
            if (state) {
                IMService.connect(this);
            } else {
                IMService.disconnect(this);
            }
        }
    }

}
