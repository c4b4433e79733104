/*
 * Runs an unbound Android service that starts location updates when created and stops them when
 * destroyed. Each fix is written to the shared AppConfiguration and saved, then reverse-geocoded
 * to an address. The address's city is then geocoded forward, and the first match becomes
 * offsetGeo. When reverse geocoding fails or the city lookup returns nothing, offsetGeo is built
 * from the saved coordinates formatted with the "0.##" pattern. A LocationInitialEvent is posted
 * through the handler only when the coordinates held before the fix fail Util.validateLocation.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.LocationProxy;
import com.garmeren.android.common.location.OnLocationChangedListener;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.location.SearchGeoCallback;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Util;

import java.util.List;

public class LocationService extends Service {
    private static final String TAG = "LocationService";

    /**
     * Created at field initialisation, so it is bound to the looper of the thread constructing the
     * service; the bus event is posted there rather than on whichever thread calls the listener.
     */
    private Handler mainHandler = new Handler();

    public LocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is registered here, before begin() starts updates below, so no fix arrives
        // without it.
        LocationProxy.getProxy().init(this, new OnLocationChangedListener() {
            @Override
            public void onLocationChanged(final GpsLocation point) {
                // This reads the coordinates stored before this fix, since they are overwritten
                // just below; valid stored coordinates suppress the event.
                if (!Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getBus().post(new LocationInitialEvent());
                        }
                    });
                }
                AppConfiguration.get().lat = point.lat;
                AppConfiguration.get().lng = point.lng;
                AppConfiguration.save();

                CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);
                final GeocoderProxy geocoderProxy = new GeocoderProxy(getApplicationContext());
                geocoderProxy.searchAddressByGeo( point.lat, point.lng, new SearchAddressCallback() {
                    @Override
                    public void callback(boolean ret, GpsLocation location) {
                        if (ret) {
                            AppConfiguration.get().address = location.address;
                            AppConfiguration.save();
                            CLog.i(TAG, "The address is : " + location.address + "   City : " + location.city);
                            // With an empty city, offsetGeo is left at whatever value it already
                            // held.
                            if ( !TextUtils.isEmpty(location.city)  ) {
                                geocoderProxy.searchGeoByAddress(location.city, new SearchGeoCallback() {
                                    @Override
                                    public void callback(boolean b, List<GpsLocation> list) {
                                        // Only the first match is used, joined as "lat,lng".
                                        if (b && list.size() > 0) {
                                            AppConfiguration.get().offsetGeo = list.get(0).lat + ","
                                                    + list.get(0).lng;
                                        } else {
                                            // The fallback reads the coordinates just saved from
                                            // this fix, so offsetGeo still tracks the device
                                            // position.
                                            double olat = Util.formatDouble(AppConfiguration.get().lat, "0.##");
                                            double olng = Util.formatDouble(AppConfiguration.get().lng, "0.##");
                                            AppConfiguration.get().offsetGeo = olat + "," + olng;
                                        }
                                        AppConfiguration.save();
                                    }
                                });
                            }
                        } else {
                            double olat = Util.formatDouble(AppConfiguration.get().lat, "0.##");
                            double olng = Util.formatDouble(AppConfiguration.get().lng, "0.##");
                            AppConfiguration.get().offsetGeo = olat + "," + olng;
                            AppConfiguration.save();
                        }
                    }
                });
            }
        });
        CLog.i(TAG,"Start fecth location geocode");
        LocationProxy.getProxy().begin();
    }

    @Override
    public void onDestroy() {
        // Stopping updates here keeps the listener from writing configuration after the service is
        // gone.
        LocationProxy.getProxy().stop();
        super.onDestroy();
    }
}
