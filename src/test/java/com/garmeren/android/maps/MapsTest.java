/*
 * Robolectric tests of location features, with Geocoder replaced by DeviceShadows.Places and its
 * single address set up before each test. The first test runs LocationService with fine-location
 * permission and Play services reported present, and feeds simulated network fixes until the
 * service has stored position, address and offsetGeo in AppConfiguration. The second calls
 * GeocoderProxy's forward, reverse and key searches; each answers through a callback that the test
 * awaits on a latch. The third opens MapShowActivity with coordinates and checks the markers on
 * its map view.
 */
package com.garmeren.android.maps;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.common.location.GeocoderProxy;
import com.garmeren.android.common.location.GpsLocation;
import com.garmeren.android.service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's position, geocoding, and the map screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadows.Places.class)
public class MapsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // PLACES is static, so it is cleared and refilled here to give each test the same single
        // address at 39.78,-89.65.
        DeviceShadows.Places.PLACES.clear();
        Address elm = new Address(Locale.US);
        elm.setLatitude(39.78);
        elm.setLongitude(-89.65);
        elm.setAddressLine(0, "12 Elm St");
        elm.setAddressLine(1, "Springfield");
        elm.setFeatureName("Library");
        elm.setLocality("Springfield");
        elm.setPremises("Springfield");
        DeviceShadows.Places.PLACES.add(elm);
        // Position and address start from zero and null, so any values the first test reads must
        // come from its own fixes.
        AppConfiguration.get().lat = 0d;
        AppConfiguration.get().lng = 0d;
        AppConfiguration.get().address = null;
    }

    /**
     * Adding PlayServices and instrumenting com.google.android.gms.common lets the shadow replace
     * GoogleApiAvailability, a library class, for this test only.
     */
    @Test
    @Config(shadows = {DeviceShadows.Places.class, DeviceShadows.PlayServices.class},
            instrumentedPackages = "com.google.android.gms.common")
    public void theDevicePositionIsStoredWithItsAddress() throws Exception {
        // Grants the permission and enables the network provider that the simulated fixes are
        // reported from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        try {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(39.78);
            fix.setLongitude(-89.65);
            // Runs up to 100 rounds of 100 ms; each round idles the main looper and re-sends the
            // fix with a current time, and the loop ends once offsetGeo is set.
            for (int i = 0; i < 100 && AppConfiguration.get().offsetGeo == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                fix.setTime(System.currentTimeMillis());
                shadowOf(manager).simulateLocation(fix);
            }
            assertEquals(39.78, AppConfiguration.get().lat, 1e-9);
            assertEquals(-89.65, AppConfiguration.get().lng, 1e-9);
            // Each address line is followed by a space, so "12 Elm St" and "Springfield" give a
            // string with a trailing space.
            assertEquals("12 Elm St Springfield ", AppConfiguration.get().address);
            // offsetGeo holds latitude and longitude joined by a comma.
            assertEquals("39.78,-89.65", AppConfiguration.get().offsetGeo);
        } finally {
            // Destroying the service in finally stops it even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void anAddressGivesItsPositionAndAPositionItsAddress() throws Exception {
        GeocoderProxy proxy = new GeocoderProxy(app);
        final List<GpsLocation> found = new ArrayList<>();
        final CountDownLatch search = new CountDownLatch(1);
        // "Elm" matches because the shadow checks whether the first address line contains the
        // name.
        proxy.searchGeoByAddress("Elm", (ok, list) -> {
            found.addAll(list);
            search.countDown();
        });
        assertTrue(search.await(10, TimeUnit.SECONDS));
        assertEquals(1, found.size());
        assertEquals(39.78, found.get(0).lat, 1e-9);
        assertEquals(-89.65, found.get(0).lng, 1e-9);

        final GpsLocation[] place = new GpsLocation[1];
        final CountDownLatch reverse = new CountDownLatch(1);
        // The reverse search finds the stored address because the shadow matches within 1e-3
        // degrees of its position.
        proxy.searchAddressByGeo(39.78, -89.65, (ok, location) -> {
            place[0] = location;
            reverse.countDown();
        });
        assertTrue(reverse.await(10, TimeUnit.SECONDS));
        assertEquals("12 Elm St Springfield ", place[0].address);

        // a position with no place is answered: not found
        final boolean[] answer = {true};
        final CountDownLatch nowhere = new CountDownLatch(1);
        proxy.searchAddressByGeo(1.0, 1.0, (ok, location) -> {
            answer[0] = ok || location != null;
            nowhere.countDown();
        });
        assertTrue(nowhere.await(10, TimeUnit.SECONDS));
        assertFalse(answer[0]);

        // a name no place has is still an answer: an empty list
        final List<GpsLocation> none = new ArrayList<>(found);
        final CountDownLatch nothing = new CountDownLatch(1);
        proxy.searchAddressByKey("Nowhere", (ok, list) -> {
            none.clear();
            none.addAll(list);
            nothing.countDown();
        });
        assertTrue(nothing.await(10, TimeUnit.SECONDS));
        assertTrue(none.isEmpty());
    }

    @Test
    public void aPostsPlaceIsPinnedOnTheMap() {
        MapShowActivity activity = Robolectric.buildActivity(MapShowActivity.class,
                new Intent(app, MapShowActivity.class).putExtra("lat", 39.78).putExtra("lng", -89.65)).setup().get();
        // Advances the looper by one second so that work the screen posts with a delay can run
        // before the markers are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The map view is the first child of map_container.
        MapView map = (MapView) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
        List<Marker> markers = map.getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        assertEquals(39.78, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-89.65, markers.get(0).getPosition().longitude, 1e-9);
    }
}
