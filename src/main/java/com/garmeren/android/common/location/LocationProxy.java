/*
 * Runs a location plugin on a background polling loop as a singleton and passes each fix to the
 * listener given to init. init must come first, because it loads the plugin and stores the
 * context. begin then starts the loop thread and a battery receiver, and stop ends both. Each
 * cycle asks the plugin for a fix and waits up to BUSY_TIMEOUT seconds for onLocationChanged to
 * end the busy wait. It then stops the plugin and idles for one of the freeTimes periods. Cycles
 * are skipped while the battery is low or fine location permission is missing. The coordinates,
 * hasBattery and the thread's state are plain fields shared between the plugin callbacks, the
 * receiver and the loop.
 */
package com.garmeren.android.common.location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.Util;

public class LocationProxy implements OnLocationChangedListener{
    /**
     * HEART_BREAK is the tick length in milliseconds. BUSY_TIMEOUT and freeTimes count ticks, so
     * they work out to seconds.
     */
    static final long HEART_BREAK = 1000l;
    static final int BUSY_TIMEOUT = 15;
    /**
     * freeIndex selects one of these idle periods and steps 0, 1, 2, then back to 0.
     */
    static final int[] freeTimes = {60,120,240};

    private static final String TAG = "LocationProxy";
    private static LocationProxy instance;
    private LocationCore locationCore;
    private OnLocationChangedListener locationChangedListener;
    private LocationThread mThread;
    private Context mContext;
    private Boolean hasBattery = true;
    private BatteryReceiver batteryReceiver;

    /**
     * The last* fields hold the most recently accepted fix, while the this* fields hold the
     * current cycle's fix.
     */
    private double lastLat = 0;
    private double lastLng = 0;
    private long lastTime;

    private double thisLat = 0;
    private double thisLng = 0;
    private long thisTime;

    /**
     * Counts cycles that ended without a valid fix; only onLocationChanged resets it.
     */
    private int failCount =0;
    private int freeIndex = 0;

    private LocationProxy(){
    }

    public static LocationProxy getProxy(){
        if(instance == null)
            instance = new LocationProxy();
        return instance;
    }

    /**
     * If no plugin loads, nothing is stored, and begin and stop do nothing.
     */
    public void init(Context context, OnLocationChangedListener listener){
        Object obj = PluginManager.pluginLocation(context);
        if(obj != null) {
            this.locationCore = (LocationCore) obj;
            this.locationCore.init(context,this);
            this.mContext = context;
            this.locationChangedListener = listener;
        }
    }

    /**
     * Only the GPS provider is checked; the network provider is not considered.
     */
    public boolean checkLocationProvider(Context context){
        LocationManager locationManager  = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered.
     */
    public void begin(){
        if (locationCore != null){
            mThread = new LocationThread();
            mThread.start();
            batteryReceiver = new BatteryReceiver();
            mContext.registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * The loop sees running=false at its next tick, about a second later, while the plugin is
     * destroyed right away.
     */
    public void stop(){
        if (locationCore != null){
            mThread.running=false;
            locationCore.destroy();
            mContext.unregisterReceiver(batteryReceiver);
        }
    }

    /**
     * Called by the plugin. Setting STATE_WAIT ends the thread's busy wait early. thisTime comes
     * from the device clock, not from the fix's own time.
     */
    @Override
    public void onLocationChanged(GpsLocation gpsLocation) {
        if (gpsLocation != null){
            thisLat = gpsLocation.lat;
            thisLng = gpsLocation.lng;
            thisTime = System.currentTimeMillis();
            mThread.state = LocationThread.STATE_WAIT;
            failCount = 0;
            this.locationChangedListener.onLocationChanged(gpsLocation);
        }
    }

    private class LocationThread extends Thread{
        public static final int STATE_WAIT = 0;
        public static final int STATE_BUSY = 1;
        public boolean running = true;
        public int state;
        @Override
        public void run() {
            while(running){
                try {
                    if (hasBattery && hasLocationPermission()){
                        Thread.sleep(HEART_BREAK);
                        // Cleared so that a fix from an earlier cycle is not judged as this
                        // cycle's result.
                        thisLat = 0;
                        thisLng = 0;
                        thisTime = 0;
                        state = STATE_BUSY;
                        int i = 0;
                        // The flag is true only while the last fix passes Util.validateLocation
                        // and failCount is at most 5. After a sixth failed cycle in a row it
                        // becomes false until a fix resets the count.
                        locationCore.begin(Util.validateLocation(lastLat,lastLng) && failCount<=5);
                        // The wait ends after 15 ticks or as soon as onLocationChanged sets
                        // STATE_WAIT.
                        for (i=0;i<BUSY_TIMEOUT && state==STATE_BUSY;i++){
                            if (running)
                                Thread.sleep(HEART_BREAK);
                            else {
                                // The plugin is stopped before returning so that a stop request
                                // does not leave it running.
                                locationCore.stop();
                                return;
                            }
                        }
                        locationCore.stop();
                        state = STATE_WAIT;
                        // The idle length is freeTimes[freeIndex] seconds: 60, 120 or 240.
                        for (i=0;i< freeTimes[freeIndex];i++){
                            if (running)
                                Thread.sleep(HEART_BREAK);
                            else
                                return;
                        }

                        // Example: with freeIndex 0, a fix more than 75 s newer than the last one,
                        // or close to it, moves freeIndex to 1, so the next idle is 120 s; from 2
                        // it wraps back to 0. lastTime starts at 0, so the first valid fix always
                        // advances the index.
                        if (Util.validateLocation(thisLat,thisLng)){
                            // lastTime is in milliseconds and the limit in seconds (e.g. 60 +
                            // 15 = 75 s), so the limit is scaled to milliseconds.
                            if (System.currentTimeMillis() - lastTime > (freeTimes[freeIndex] + BUSY_TIMEOUT) * 1000L || Util.distance(thisLat,thisLng,lastLat,lastLng)<100)//less than 100 meters
                                if (++freeIndex >= freeTimes.length)
                                    freeIndex = 0;
                            // The accepted fix becomes the reference for the next comparison.
                            lastLat = thisLat;
                            lastLng = thisLng;
                            lastTime = thisTime;
                        }else{
                            failCount++;
                        }
                    }else{
                        // low battery or no permission: wait before trying again
                        for (int i=0;i< BUSY_TIMEOUT;i++){
                            if (running)
                                Thread.sleep(HEART_BREAK);
                            else
                                return;
                        }
                    }

                } catch (InterruptedException e) {
                    // The interrupt is swallowed, and the loop keeps going while running is true.
                    e.printStackTrace();
                }

            }
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The defaults are a level of 0 and a scale of 100.
            int Level = intent.getIntExtra("level", 0);
            int Scale = intent.getIntExtra("scale", 100);
            int BatteryStatus= intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

            int current_level = 0;
            current_level = Level*100/Scale;
            // Example: level 15 with scale 100 gives 15, which is at most 20. Not charging, that
            // sets hasBattery to false; while charging it stays true.
            hasBattery = !(current_level<=20 && !(BatteryStatus==BatteryManager.BATTERY_STATUS_CHARGING));
        }
    }

    /**
     * Only fine location counts; coarse permission alone pauses the loop.
     */
    private boolean hasLocationPermission(){
        if ( ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
        return false;
    }
}
