/*
 * Delivers continuous location updates from the AMap location client and turns each successful fix
 * into a GpsLocation for the app's listener. init must run before begin or stop: it builds the
 * client with high-accuracy, GPS-first options that repeat every second, and registers this object
 * as the client's listener. begin and stop do nothing once mContext is null, and destroy sets it
 * to null after releasing the client.
 */
package com.garmeren.android.plugin.alocation;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationCore;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.utils.CLog;

public class LocationSDKCore implements LocationCore, AMapLocationListener {

    final static String TAG = "AmapLocationSDKCore";

    private Context mContext;
    private OnLocationChangedListener mLocationListener;
    private AMapLocationClient locationClient;


    //声明AMapLocationClientOption对象
    private AMapLocationClientOption locationOption;

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes with an error code other than success are ignored, so the listener only receives
        // usable positions.
        if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            // The timestamp is the device clock at the moment of delivery, not a time taken from
            // the fix. The address slot is null because init turns off address lookup.
            GpsLocation bdlo = new GpsLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude(),
                    null, aMapLocation.getSpeed(), aMapLocation.getAccuracy(), System.currentTimeMillis());
            mLocationListener.onLocationChanged(bdlo);
            CLog.i(TAG, "Receive a location : " + aMapLocation.getLatitude() + " , " + aMapLocation.getLongitude());
        }

    }

    @Override
    public void begin(boolean isGPS) {
        if (mContext != null) {
            CLog.i(TAG, "Amap start location");
            locationClient.startLocation();
        }
    }

    @Override
    public void stop() {
        if (mContext != null)
            locationClient.stopLocation();
    }

    @Override
    public void destroy() {
        // Requires init to have run, because locationClient is used here without a null check.
        locationClient.onDestroy();
        locationClient = null;
        locationOption = null;
        mContext = null;
    }

    @Override
    public void init(Context context, OnLocationChangedListener listener) {
        mContext = context;
        mLocationListener = listener;

        //声明AMapLocationClient类对象
        locationClient = new AMapLocationClient(mContext.getApplicationContext());
        //声明AMapLocationClientOption对象
        locationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置是否单次定位
        locationOption.setOnceLocation(false);
        //设置是否返回地址信息
        locationOption.setNeedAddress(false);
        // 设置是否优先返回GPS定位结果
        locationOption.setGpsFirst(true);
        // 设置定位间隔
        locationOption.setInterval(1000);
        // 应用定位参数
        locationClient.setLocationOption(locationOption);
    }
}
