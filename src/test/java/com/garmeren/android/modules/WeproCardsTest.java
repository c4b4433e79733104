/*
 * Builds WePro profile sections as chats posted into each member's profile event and creates a
 * channel with startup 36. Members are joined with ":+" commands, and WeproFragment is shown to
 * check the pager's text for names and sections. The second test shows WeproProfileFragment for
 * one member and checks that the write icon starts ChangeItemActivity with that section's chat id
 * and photo id. Each helper waits on a latch for the server's reply. Members.signUp leaves the
 * last account signed in.
 */
package com.garmeren.android.modules;

import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ChangeItemActivity;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.module.wepro.fragment.WeproFragment;
import com.garmeren.module.wepro.fragment.WeproProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.garmeren.android.modules.Members.texts;
import static com.garmeren.android.modules.Members.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WePro: the cards of a channel's people with their profile sections; one's profile, its sections edited. */
@RunWith(RobolectricTestRunner.class)
public class WeproCardsTest {

    /** A profile section: a chat of the profile event, its PhotoID naming the section. */
    private static Chat section(Members who, int photoId, String text) throws Exception {
        // The section's photo id, text and a style tag are sent as chat parameters.
        List<NameValue> paras = NameValue.list();
        paras.add(new NameValue("photoid", photoId));
        paras.add(new NameValue("message", text));
        // Section 2 gets style 5 and any other photo id style 1.
        paras.add(new NameValue("extrainfo", photoId == 2 ? "#style=5" : "#style=1"));
        final Chat[] made = new Chat[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Posted into who.profileId by the signed-in account; each caller here signs who up just
        // before, so members post into their own profile.
        ChatProxy.getInstance().chatApi(who.profileId, null, paras, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                made[0] = chat;
                done.countDown();
            }
        });
        TestServer.await(done);
        return made[0];
    }

    /**
     * Sends ":+" with who's profile id to the channel and waits for the reply; the chats of the
     * reply are not read.
     */
    private static void join(Long channel, Members who) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        EventProxy.getInstance().command(channel, ":+" + who.profileId, null, null, new CommandCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        });
        TestServer.await(done);
    }

    @Test
    public void browseTheCards() throws Exception {
        Members bo = Members.signUp("Bo");
        section(bo, 2, "Builds boats");
        section(bo, 5, "Shipbuilding");
        Members cy = Members.signUp("Cy");
        section(cy, 1, "#sailing#chess");
        // Ann signs up last, so she creates the Pros channel and views the cards.
        Members.signUp("Ann");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Pros"));
        params.add(new NameValue("startup", 36));
        // A one-slot array lets the callback hand back the new channel.
        final Event[] pros = new Event[1];
        final CountDownLatch made = new CountDownLatch(1);
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event event) {
                pros[0] = event;
                made.countDown();
            }
        });
        TestServer.await(made);
        join(pros[0].ID, bo);
        join(pros[0].ID, cy);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, WeproFragment.getInstance(pros[0].ID)).commitNow();
        final ViewPager pager = (ViewPager) host.findViewById(R.id.pager_view);
        // Waits for a section from each card, Bo's bio and one of Cy's tags, before reading all
        // the text once.
        until(() -> texts(pager).contains("Builds boats") && texts(pager).contains("#chess"));
        List<String> shown = texts(pager);
        assertTrue(shown.contains("Bo Lee"));
        assertTrue(shown.contains("Shipbuilding"));
        assertTrue(shown.contains("Cy Lee"));
        // texts matches whole strings, so finding "#sailing" and "#chess" separately means the
        // tags are shown in separate views.
        assertTrue(shown.contains("#sailing"));
    }

    @Test
    public void viewOnesProfileAndEditASection() throws Exception {
        // Bo is signed in, so the fragment shows his own profile.
        Members bo = Members.signUp("Bo");
        Chat bio = section(bo, 2, "Builds boats");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, WeproProfileFragment.newInstance(bo.accountId)).commitNow();
        final View page = host.findViewById(R.id.list_view);
        until(() -> texts(page).contains("Builds boats") && texts(page).contains("Bo Lee"));

        host.findViewById(R.id.iv_write_icon).performClick();
        // Robolectric records the started intent without running ChangeItemActivity.
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals(ChangeItemActivity.class.getName(), edit.getComponent().getClassName());
        // With 0 as the default, a missing extra can't pass against the real id.
        assertEquals(bio.ID.longValue(), edit.getLongExtra("cid", 0));
        assertEquals(2, edit.getIntExtra("photoId", 0));
    }
}
