/*
 * Runs Android Geocoder lookups on a new background thread for each request: forward search turns
 * a place name into a list of GpsLocation results, and reverse search turns coordinates into one
 * address. setContext must run first because it builds the Geocoder that every search uses.
 * Results go to the caller's callback on the worker thread, not on the thread that made the
 * request.
 */
package com.garmeren.android.plugin.glocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.garmeren.android.common.location.GeocoderCore;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.common.location.SearchAddressCallback;
import com.garmeren.android.common.location.SearchGeoCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocoderSDKCore implements GeocoderCore {

	private Context mContext;
	private Geocoder geocoder;
	private SearchGeoCallback geoCallback;
	private SearchAddressCallback addressCallback;

	@Override
	public void setContext(Context context) {
		// Replaces the Geocoder each time it is called, so later searches use the newest context.
		mContext = context;
		geocoder = new Geocoder(mContext);
	}

	@Override
	public void searchGeoByAddress(final String address,
			SearchGeoCallback callback) {
		// searchAddressByKey shares this callback field, so each search thread keeps its own copy
		// of the callback it was started with.
		geoCallback = callback;
		new Thread() {
			private final SearchGeoCallback geoCallback = GeocoderSDKCore.this.geoCallback;

			public void run() {
				try {
					// Asks for at most 100 matches; searchAddressByKey asks for at most 50 and
					// otherwise builds results the same way.
					List<Address> list = geocoder.getFromLocationName(address,
							100);
					List<GpsLocation> location = new ArrayList<GpsLocation>();
					// A null or empty result is still reported as success, with an empty list.
					if (list != null && list.size() > 0) {
						if (geoCallback != null) {
							for (int position = 0; position < list.size(); position++) {
								// The name joins the first address line and the feature name with
								// no separator, so "12 High St" and "Cafe" give "12 High StCafe".
								location.add(new GpsLocation(list
										.get(position).getLatitude(), list
										.get(position).getLongitude(), list
										.get(position).getAddressLine(0)
										+ list.get(position).getFeatureName(),
										list.get(position).getLocality()));
							}
							geoCallback.callback(true, location);
						}
					} else {
						geoCallback.callback(true, location);
					}

				} catch (IOException ioe) {
					ioe.printStackTrace();
					// A lookup that throws is reported as (false, null), while finding nothing is
					// (true, empty list).
					geoCallback.callback(false, null);
				}
			};
		}.start();

	}

	@Override
	public void searchAddressByGeo(final double lat, final double lng,
			SearchAddressCallback callback) {
		// This thread reads the field when it reports, unlike the forward searches, so it calls
		// whichever callback was set most recently.
		addressCallback = callback;
		new Thread() {
			public void run() {
				try {
					// Only the best single match is requested.
					List<Address> list = geocoder.getFromLocation(lat, lng, 1);
					if (list != null && list.size() > 0
							&& addressCallback != null) {
						Address addr = list.get(0);
						String addrString = "";
						// getMaxAddressLineIndex() is the index of the last line, inclusive
						for (int i = 0; i <= addr.getMaxAddressLineIndex(); i++) {
							addrString += addr.getAddressLine(i) + " ";
						}
						// Each joined line is followed by a space, so the text ends with a
						// trailing space.
						GpsLocation location = new GpsLocation(addrString,
								addr.getPremises());
						addressCallback.callback(true, location);
					} else if (addressCallback != null) {
						addressCallback.callback(false, null);
					}

				} catch (IOException ioe) {
					ioe.printStackTrace();
					// Failure, or no address found, is reported as (false, null).
					addressCallback.callback(false, null);
				}
			};
		}.start();
	}

	@Override
	public void searchAddressByKey(final String address,
			SearchGeoCallback callback) {
		geoCallback = callback;
		new Thread() {
			private final SearchGeoCallback geoCallback = GeocoderSDKCore.this.geoCallback;

			public void run() {
				try {
					List<Address> list = geocoder.getFromLocationName(address,
							50);
					List<GpsLocation> location = new ArrayList<GpsLocation>();
					if (list != null && list.size() > 0) {
						if (geoCallback != null) {
							for (int position = 0; position < list.size(); position++) {
								location.add(new GpsLocation(list
										.get(position).getLatitude(), list
										.get(position).getLongitude(), list
										.get(position).getAddressLine(0)
										+ list.get(position).getFeatureName(),
										list.get(position).getLocality()));
							}
							geoCallback.callback(true, location);
						}
					} else {
						geoCallback.callback(true, location);
					}

				} catch (IOException ioe) {
					ioe.printStackTrace();
					geoCallback.callback(false, null);
				}
			};
		}.start();
	}

}
