/*
 * A fresh user is registered, a channel is created with a title, a transferinfo and a geocode, and
 * two chats are posted with geocodes just either side of the channel's point. SplitChannelFragment
 * is then hosted in a bare AppCompatActivity, and the test polls until its list adapter has two
 * items. It asserts that the list container is visible and that the MapView's markers together
 * carry both points, the northernmost at 39.7801. Last, a list event for a different channel ID
 * must leave the count unchanged. find is a depth-first view search, and post is a blocking chat
 * post.
 */
package com.garmeren.android.maps;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.common.map.MapGroup;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.fragments.SplitChannelFragment;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A channel shown as a map of its posts, with their list. */
@RunWith(RobolectricTestRunner.class)
public class MapChannelTest {

    @Test
    public void aMapChannelShowsItsPostsAsMarkersAndAsAList() throws Exception {
        TestServer.start();
        final CountDownLatch signedUp = new CountDownLatch(1);
        final AtomicReference<User> user = new AtomicReference<>();
        // The address is built from System.nanoTime, so each run registers an address not used
        // before.
        UserProxy.getInstance().regitster("m" + System.nanoTime() + "@example.test", "secret1", "Mia", "Ross", null, null, null, null, new LoginCallback() {
            @Override
            public void callback(User u, String first, String last, String host) {
                user.set(u);
                signedUp.countDown();
            }
        });
        TestServer.await(signedUp);
        // The new user's ID is written to the configuration before the channel and its posts are
        // created.
        AppConfiguration.get().ACCOUNT_ID = user.get().ID;

        // The AtomicReference carries the created Event out of the anonymous callback, since
        // captured locals must stay effectively final.
        final AtomicReference<Event> channel = new AtomicReference<>();
        final CountDownLatch made = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Night markets"));
        params.add(new NameValue("transferinfo", "#Style=6"));
        params.add(new NameValue("geocode", "39.78,-89.65,1000"));
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                channel.set(event);
                made.countDown();
            }
        });
        TestServer.await(made);
        post(channel.get().ID, "Corn stall", "39.7801,-89.6501");
        post(channel.get().ID, "Noodle cart", "39.7799,-89.6499");
        // The configured location equals the first two numbers of the channel's geocode, and the
        // two posts lie 0.0001 degree north and south of it (39.7801 and 39.7799).
        AppConfiguration.get().lat = 39.78;
        AppConfiguration.get().lng = -89.65;

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SplitChannelFragment.newInstance(channel.get().ID, ":", channel::get)).commitNow();
        RecyclerView list = null;
        // The loop runs at most 100 rounds of a 100 ms real sleep plus 100 ms of main-looper time,
        // about ten seconds in all. It stops once the list exists and holds at least two items.
        for (int i = 0; i < 100 && (list == null || list.getAdapter().getItemCount() < 2); i++) {
            // The real sleep gives background work time to finish, and idleFor then runs the
            // main-looper tasks due within the next 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            list = (RecyclerView) activity.findViewById(R.id.list_view);
        }
        View listContainer = activity.findViewById(R.id.list_container);
        assertEquals(View.VISIBLE, listContainer.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The first MapView found under the decor view supplies the markers.
        List<Marker> markers = find(activity.getWindow().getDecorView(), MapView.class).getMap().getMapScreenMarkers();
        // the map reloads as its camera settles and groups the two stalls, 15 m apart, by its zoom
        int shown = 0;
        // north starts at 0, below any latitude here, so the max keeps the larger of the two
        // posts' latitudes, for example max(39.7801, 39.7799) = 39.7801.
        double north = 0;
        for (Marker marker : markers) {
            // Points are counted across every marker's MapGroup, so the total is 2 whether the
            // stalls form one group marker or two.
            for (MapPoint point : ((MapGroup) marker.getObject()).points) {
                shown++;
                north = Math.max(north, point.lat);
            }
        }
        assertEquals(2, shown);
        assertEquals(39.7801, north, 1e-5);

        // another channel's list, as a room tile posts it, leaves this channel's list as it is
        EventBus.getBus().post(new SetListDataEvent(channel.get().ID + 1, new ArrayList<Entry>()));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Does a pre-order depth-first search: the view itself is tested first, then its children in
     * index order. It returns the first match, or null if nothing in the subtree is an instance of
     * type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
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

    /**
     * Posts one chat with a title and a geocode to the given channel and returns only after its
     * callback has counted the latch down.
     */
    private static void post(Long channelId, String title, String geocode) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", title));
        params.add(new NameValue("geocode", geocode));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                done.countDown();
            }
        });
        TestServer.await(done);
    }
}
