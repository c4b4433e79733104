package com.garmeren.android.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** What the host lacks for the location jobs: Play services, and a geocoder that knows some places. */
public final class DeviceShadows {

    /** A device with Google Play services, so PluginManager picks the Android location plugins. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // This always reports Play services as present.
            return ConnectionResult.SUCCESS;
        }
    }

    /** Geocoder over PLACES: by name, those whose first line or locality holds it; by position, the one there. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * The list is static and shared by every test, so each user must clear it first.
         */
        public static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : PLACES) {
                if (a.getAddressLine(0).contains(name) || name.equals(a.getLocality())) {
                    found.add(a);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : PLACES) {
                // A position matches when both coordinates lie within 1e-3 degrees, about 110 m in
                // latitude.
                if (Math.abs(a.getLatitude() - lat) < 1e-3 && Math.abs(a.getLongitude() - lng) < 1e-3) {
                    found.add(a);
                }
            }
            return found;
        }
    }

    /**
     * This only holds shadow classes and is never instantiated.
     */
    private DeviceShadows() {
    }
}
