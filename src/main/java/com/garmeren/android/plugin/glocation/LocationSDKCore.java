/*
 * Turns Android LocationManager updates into GpsLocation objects for one
 * OnLocationChangedListener. Call init first to store the context and listener and look up the
 * manager. begin and stop then register and remove this object as the listener. Every manager call
 * is posted through mainHandler, so it runs on the looper of the thread that built this object.
 */
package com.garmeren.android.plugin.glocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationCore;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.utils.CLog;

public class LocationSDKCore implements LocationCore, LocationListener {

	static final String TAG = "GoogleLocationSDKCore";

	private Context mContext;
	private LocationManager mLocationManager;
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so that thread must have
	 * one.
	 */
	private Handler mainHandler = new Handler();
	private OnLocationChangedListener mLocationListener;

	@Override
	public void init(Context context, OnLocationChangedListener locationListener) {
		mContext = context;
		mLocationListener = locationListener;
		mLocationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void begin(final boolean accurate) {
		// Does nothing before init or after destroy, because both leave mContext null.
		if (mContext != null) {
			CLog.i(TAG, "Google start location");
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					// GPS when accurate, network otherwise; updates come no more often than every
					// 5000 ms and only after at least 10 m of movement.
					mLocationManager.requestLocationUpdates(
							accurate ? LocationManager.GPS_PROVIDER
									: LocationManager.NETWORK_PROVIDER, 5000,
							10, LocationSDKCore.this);
				}
			});

		}
	}

	@Override
	public void stop() {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				mLocationManager.removeUpdates(LocationSDKCore.this);
			}
		});

	}

	@Override
	public void destroy() {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				mLocationManager.removeUpdates(LocationSDKCore.this);
			}
		});

		// Cleared after posting the removal; the posted task still runs because it uses
		// mLocationManager, not the context.
		mContext = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (null != location) {
			// No address is set, and the timestamp is the device clock on receipt, not the fix
			// time.
			GpsLocation gpsLocation = new GpsLocation(location.getLatitude(),
					location.getLongitude(), null, location.getSpeed(),
					location.getAccuracy(), System.currentTimeMillis());
			mLocationListener.onLocationChanged(gpsLocation);
			CLog.i(TAG,
					"Receive a location : " + location.getLatitude() + " , "
							+ location.getLongitude());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

}
