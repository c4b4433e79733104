/*
 * Robolectric tests that show a place post on maps, each built on a RoomFixture and TestServer.
 * placePost creates a type 8 post with an address and a geocode through ChatProxy and returns it
 * once the callback has run. The first test opens the post's item screen and polls until the
 * MapView that find locates has a marker at the geocode. The second has the post made into a room
 * under the other GID and routes HTTP through the test server as a proxy. It then waits for the
 * static map image and clicks it through to MapShowActivity.
 */
package com.garmeren.android.maps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.RoomFixture;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.MapShowActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A post's place, on the item screen's map and as a static map in a room. */
@RunWith(RobolectricTestRunner.class)
public class PlaceMapTest {

    /** A place post (type 8) at 39.7801,-89.6501, sent by the fixture's current account. */
    private static Chat placePost(Long channelId, Long roomId) throws Exception {
        // The callback fills this array, and the latch makes placePost return only after the
        // callback has run.
        final Chat[] chat = new Chat[1];
        final CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        // room is sent only when a room id is given, as in the second test.
        if (roomId != null) params.add(new NameValue("room", roomId));
        params.add(new NameValue("type", 8));
        params.add(new NameValue("title", "Corn stall"));
        params.add(new NameValue("address", "12 Elm St"));
        // Latitude and longitude go out as one comma-separated string; the tests compare markers
        // and intent extras against these two numbers.
        params.add(new NameValue("geocode", "39.7801,-89.6501"));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                chat[0] = c;
                done.countDown();
            }
        });
        TestServer.await(done);
        return chat[0];
    }

    @Test
    public void theItemScreenPinsAPlacePostOnItsMap() throws Exception {
        RoomFixture fixture = new RoomFixture();
        Chat chat = placePost(AppConfiguration.get().homeId, null);
        Activity from = Robolectric.setupActivity(Activity.class);
        // goActivity starts the screen from a plain activity, and the intent it records is reused
        // to build ItemActivity.
        ItemActivity.goActivity(from, chat.FollowingID, chat.ID);
        ItemActivity item = Robolectric.buildActivity(ItemActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        List<Marker> markers = null;
        // Polls up to 100 times, with a 50 ms sleep and 100 ms of looper time per round, until the
        // item screen holds a MapView with at least one marker.
        for (int i = 0; i < 100 && (markers == null || markers.isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            MapView map = find(item.getWindow().getDecorView(), MapView.class);
            markers = map == null ? null : map.getMap().getMapScreenMarkers();
        }
        assertEquals(1, markers.size());
        assertEquals(39.7801, markers.get(0).getPosition().latitude, 1e-5);
        assertEquals(-89.6501, markers.get(0).getPosition().longitude, 1e-5);
        fixture.close();
    }

    @Test
    public void aRoomShowsAPlaceAsAStaticMapThatOpensTheMap() throws Exception {
        RoomFixture fixture = new RoomFixture();
        // The post is made while GID is fixture.otherGid, and GID is set back to fixture.myGid
        // before the room is opened.
        AppConfiguration.get().GID = fixture.otherGid;
        placePost(fixture.room.FollowingID, fixture.room.ID);
        AppConfiguration.get().GID = fixture.myGid;
        // the AMap static-map host is answered by the replacement server, as an HTTP proxy
        String server = TestServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.substring(server.indexOf(':') + 1));
        try {
            final RoomActivity room = fixture.open(fixture.room.ID);
            final ImageView[] image = new ImageView[1];
            // The condition holds once map_image_view exists and its drawable is a BitmapDrawable,
            // not any other kind of drawable.
            fixture.waitUntil("the static map", () -> {
                // Picasso hands its results over after a delay on the host's clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                image[0] = (ImageView) room.findViewById(R.id.map_image_view);
                return image[0] != null && image[0].getDrawable() instanceof BitmapDrawable;
            });
            // The decoded bitmap must be exactly as wide as category_tile_width in pixels.
            assertEquals(room.getResources().getDimensionPixelSize(R.dimen.category_tile_width),
                    ((BitmapDrawable) image[0].getDrawable()).getBitmap().getWidth());

            // Clicking the image starts MapShowActivity with the post's coordinates as the lat and
            // lng extras.
            image[0].performClick();
            Intent map = shadowOf(room).getNextStartedActivity();
            assertEquals(MapShowActivity.class.getName(), map.getComponent().getClassName());
            assertEquals(39.7801, map.getDoubleExtra("lat", 0), 1e-9);
            assertEquals(-89.6501, map.getDoubleExtra("lng", 0), 1e-9);
        } finally {
            // The proxy properties apply to the whole process, so they are cleared even when the
            // test fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            fixture.close();
        }
    }

    /**
     * Depth-first search, root included, that returns the first view in tree order that is an
     * instance of type, or null when none is.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
