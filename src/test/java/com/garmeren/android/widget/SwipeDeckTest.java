/*
 * Runs MainActivity with home style 5 against a TestServer and checks its deck of people cards.
 * Helpers register accounts and poll the main looper until a condition holds. Others read the top
 * card's ID, list whom an account follows through a channel command, and drag a card with
 * hand-made touch events. One test checks that the deck fills from a channel whose command lists
 * everyone. The other has eight people join the like channel, then likes the top card, drags the
 * next card briefly and then far left, and expects only the liked person among the account's
 * follows.
 */
package com.garmeren.android.widget;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.modules.Modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The people deck of the home style 5: a like follows the top card's person, a swipe left passes. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDeckTest {

    /**
     * Registers an account with an email made unique by the clock, blocks until the callback runs
     * and returns the User the callback received.
     */
    private static User signUp(String name) throws Exception {
        final User[] user = new User[1];
        final CountDownLatch done = new CountDownLatch(1);
        UserProxy.getInstance().regitster(name.toLowerCase() + System.nanoTime() + "@example.test", "secret1",
                name, "Deck", null, null, null, null, new LoginCallback() {
                    @Override
                    public void callback(User u, String f, String l, String h) {
                        user[0] = u;
                        done.countDown();
                    }
                });
        TestServer.await(done);
        return user[0];
    }

    /**
     * Polls up to 200 times, each round idling 50 ms of looper time and sleeping 50 ms of real
     * time, so about 10 s of each. It then checks the condition once more, so a timeout fails with
     * a message.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    /**
     * Each card is an Event, and the deck's first adapter item is the top card.
     */
    private static Long top(AdapterView<?> deck) {
        return ((Event) deck.getAdapter().getItem(0)).ID;
    }

    /**
     * The latch counts down when the command's callback runs; the events are then read from the
     * callback object.
     */
    private static List<Long> following(Long accountId) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        CommandCallback list = new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        };
        // the Following channel lists the profiles an account follows
        EventProxy.getInstance().command(136444L, ":@" + accountId, null, null, true, list);
        TestServer.await(done);
        List<Long> ids = new ArrayList<>();
        for (Event e : list.events) {
            ids.add(e.ID);
        }
        return ids;
    }

    /** A finger on the top card from x 200 to x, and let go. */
    private static void drag(View card, float x) {
        long t = SystemClock.uptimeMillis();
        // Down at x 200, then a move to x and a release there; y shifts by only 10, so the gesture
        // is horizontal.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 210, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 210, 0));
    }

    /** The launcher's home of style 5 on channel "home", for this device's account "me". */
    private static MainActivity openHome(User me, Long home) {
        // Saves the user and makes it the device's account before MainActivity reads the
        // configuration.
        me.save();
        AppConfiguration.get().ACCOUNT_ID = me.ID;
        AppConfiguration.get().homeStyle = 5;
        AppConfiguration.get().homeId = home;
        AppConfiguration.save();
        // Points the app's CONFIG_URL metadata at a local address instead of its configured one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("CONFIG_URL", "http://127.0.0.1:9/config");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theDeckShowsWhatTheHomeEventsCommandFinds() throws Exception {
        TestServer.start();
        signUp("Zed");
        User me = signUp("Me");
        // a channel of no one, whose command lists every person
        Long home = Modules.channel("title", "Everyone", "transferinfo", "#iCMD=:@@").ID;
        final AdapterView<?> deck = (AdapterView<?>) openHome(me, home).findViewById(R.id.frame_card_info);
        // Zed was signed up before Me, so Zed must be among the deck's cards.
        until(() -> {
            for (int i = 0; deck.getAdapter() != null && i < deck.getAdapter().getCount(); i++) {
                if ("Zed".equals(((Event) deck.getAdapter().getItem(i)).FirstName)) return true;
            }
            return false;
        });
    }

    @Test
    public void aLikeFollowsTheTopPersonAndASwipeLeftPasses() throws Exception {
        TestServer.start();
        // a home of people only: eight join a channel of their own, then this device's account signs up
        Long people = AppConfiguration.get().likeId;
        for (int i = 1; i <= 8; i++) {
            signUp("P" + i);
            final CountDownLatch joined = new CountDownLatch(1);
            // Each new person joins the people channel right after signing up.
            UserProxy.getInstance().confirmFollow(people, true, new BaseCallback() {
                @Override
                public void callback() {
                    joined.countDown();
                }
            });
            TestServer.await(joined);
        }
        User me = signUp("Me");
        MainActivity main = openHome(me, people);
        final AdapterView<?> deck = (AdapterView<?>) main.findViewById(R.id.frame_card_info);
        // Waits for all eight cards and a selected top view before reading them.
        until(() -> deck.getAdapter() != null && deck.getAdapter().getCount() == 8 && deck.getSelectedView() != null);
        final Long first = top(deck);
        TextView name = (TextView) deck.getSelectedView().findViewById(R.id.user_name);
        // Every person was signed up with the last name "Deck", so the shown name ends with it.
        assertTrue(name.getText().toString(), name.getText().toString().endsWith(" Deck"));
        // The right button likes the top card: the deck loses a card, a new card comes to the top,
        // and its translation returns to 0 once it settles.
        main.findViewById(R.id.right).performClick();
        until(() -> deck.getAdapter().getCount() == 7 && !first.equals(top(deck))
                && deck.getSelectedView().getTranslationX() == 0);

        // a short drag lets the card come back; a long one to the left passes it
        final Long second = top(deck);
        final View card = deck.getSelectedView();
        // 30 px to the left is too short to pass, so the card comes back and stays on top.
        drag(card, 170);
        until(() -> card.getTranslationX() == 0);
        assertEquals(second, top(deck));
        // 190 px to the left passes the card, leaving six.
        drag(card, 10);
        until(() -> deck.getAdapter().getCount() == 6 && !second.equals(top(deck)));

        // Only the liked person is followed; the pass added no follow.
        List<Long> followed = following(me.ID);
        assertEquals(followed.toString(), 1, followed.size());
        assertEquals(first, followed.get(0));
    }
}
