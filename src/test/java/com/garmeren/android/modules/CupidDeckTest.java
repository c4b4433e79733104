/*
 * Drives the cupid home deck in a Robolectric host activity against the test server. Accounts are
 * signed up and joined to the home channel with ":+" commands, and the deck fragment is added and
 * polled with until until its adapter and shown texts settle. The first test clicks the right and
 * left buttons, then reads the like channel's listing to find one vote of each kind. The second
 * test tags each account with rank and originalid, posts FilterRefresh events on the bus and
 * watches the card count shrink. deck sets host, and closeTheDeck removes its fragment after each
 * test.
 */
package com.garmeren.android.modules;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.cupid.adapter.ProfileEventAdapter;
import com.garmeren.module.cupid.fragment.HomeCupidFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.garmeren.android.modules.Members.texts;
import static com.garmeren.android.modules.Members.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The cupid deck: the people of the home channel as cards, liked or passed; the filtered deck. */
@RunWith(RobolectricTestRunner.class)
public class CupidDeckTest {
    /**
     * The activity built by deck; it stays null in a test that never builds a deck, which
     * closeTheDeck checks.
     */
    private FragmentActivity host;

    /** Ends the deck, so that it no longer hears the filter. */
    @After
    public void closeTheDeck() {
        if (host != null) {
            // Removes the first fragment the manager lists, the one deck added; commitNow runs the
            // removal before the next test starts.
            host.getSupportFragmentManager().beginTransaction()
                    .remove(host.getSupportFragmentManager().getFragments().get(0)).commitNow();
        }
    }

    /**
     * Runs a channel command on the test server and waits on the latch for the reply. The callback
     * copies its chats field before opening the latch, so the returned list is filled. In these
     * tests ":" lists a channel and ":+id" joins a profile.
     */
    private static List<Chat> command(Long id, String command) throws Exception {
        final List<Chat> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().command(id, command, null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                found.addAll(chats);
                done.countDown();
            }
        });
        TestServer.await(done);
        return found;
    }

    /**
     * pairs alternate name and value, so ("rank", 30, "originalid", 1) gives two parameters. An
     * odd count fails on pairs[i + 1]. The parameters are sent for the event with that id.
     */
    private static Event event(Long id, Object... pairs) throws Exception {
        List<NameValue> params = NameValue.list();
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new NameValue((String) pairs[i], pairs[i + 1]));
        }
        // A one-slot array lets the anonymous callback hand the event back.
        final Event[] made = new Event[1];
        final CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().eventApi(id, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                made[0] = event;
                done.countDown();
            }
        });
        TestServer.await(done);
        return made[0];
    }

    private RecyclerView deck(Long channel) {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HomeCupidFragment.newInstance(channel)).commitNow();
        return (RecyclerView) host.findViewById(R.id.list_view);
    }

    @Test
    public void likeOneCardAndPassTheNext() throws Exception {
        // Ann signs up last, so she is the signed-in viewer, and only Bo and Cy are joined to
        // become cards.
        Members bo = Members.signUp("Bo");
        Members cy = Members.signUp("Cy");
        Members.signUp("Ann");
        Long home = AppConfiguration.get().homeId;
        command(home, ":+" + bo.profileId);
        command(home, ":+" + cy.profileId);

        final RecyclerView deck = deck(home);
        until(() -> deck.getAdapter().getItemCount() == 2);
        until(() -> texts(deck).contains("Bo Lee"));

        // The cards are copied before any click because voting takes them off the adapter's data.
        // Card 0 gets the like and card 1 the pass.
        List<Event> cards = new ArrayList<>(((ProfileEventAdapter) deck.getAdapter()).getData());
        // The like and pass buttons sit beside the list, so they are found from its parent.
        View buttons = (View) deck.getParent();
        buttons.findViewById(R.id.right_btn).performClick();
        // Waiting for the first card to leave makes the pass land on the second card.
        until(() -> deck.getAdapter().getItemCount() == 1);
        buttons.findViewById(R.id.left_btn).performClick();

        final List<String> votes = new ArrayList<>();
        // The like channel is re-read on each poll, and votes is cleared first so repeated reads
        // don't pile up duplicates.
        until(() -> {
            votes.clear();
            for (Chat c : command(AppConfiguration.get().likeId, ":")) {
                votes.add(c.Message + "/" + c.SubType);
            }
            return votes.size() == 2;
        });
        // A like is listed as ":+" with SubType 0 and a pass as ":-" with SubType 2, each followed
        // by the card's account id.
        assertTrue(votes.toString(), votes.contains(":+" + cards.get(0).getAccountId() + "/0"));
        assertTrue(votes.toString(), votes.contains(":-" + cards.get(1).getAccountId() + "/2"));
    }

    /** The filter keeps the people of the chosen gender (originalid) and ages (rank) only, or none. */
    @Test
    public void aFilteredDeckHoldsTheChosenGenderAndAges() throws Exception {
        // Each row gives name, rank (age) and originalid (gender): Bo is 30 with 1, Cy is 25 with
        // 2, Di is 40 with 2.
        Object[][] people = {{"Bo", 30, 1}, {"Cy", 25, 2}, {"Di", 40, 2}};
        Members[] members = new Members[people.length];
        for (int i = 0; i < people.length; i++) {
            members[i] = Members.signUp((String) people[i][0]);
            event(members[i].profileId, "rank", people[i][1], "originalid", people[i][2]);
        }
        Members.signUp("Ann");
        Long home = AppConfiguration.get().homeId;
        for (Members m : members) {
            command(home, ":+" + m.profileId);
        }
        final RecyclerView deck = deck(home);
        // Waiting for all three joined cards first means the later counts come from the filter.
        until(() -> deck.getAdapter().getItemCount() >= 3);

        // The test expects gender 2 with ages 20 to 30, which keeps Cy (25, gender 2). It drops
        // Di, who is 40, and Bo, whose gender is 1.
        EventBus.getBus().post(new FilterRefresh(2, 20, 30, 100));
        until(() -> deck.getAdapter().getItemCount() == 1);
        until(() -> texts(deck).contains("Cy Lee"));
        // a filter that no one meets empties the deck
        EventBus.getBus().post(new FilterRefresh(1, 50, 60, 100));
        // Gender 1 with ages 50 to 60 matches nobody, since Bo, the only gender 1 card, is 30.
        until(() -> deck.getAdapter().getItemCount() == 0);
    }
}
