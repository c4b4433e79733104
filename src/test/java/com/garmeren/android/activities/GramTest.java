/*
 * Tests UpDownFragment, the pager of a place's posts, hosted in a DefaultActivity against the test
 * server. Static helpers post items and read comments through the proxies, and each one blocks on
 * a latch until its callback has run. One test taps a card whose post references another item and
 * checks that the player starts on the referenced item. The other refreshes the page, sends a text
 * comment and a photo comment, and finds both on the server.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.fragments.gram.UpDownFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gram pager of a place: its post shows as a card, and the place is commented on with text and a photo. */
@RunWith(RobolectricTestRunner.class)
public class GramTest {

    /**
     * Every wait for a server callback in this class goes through TestServer.await.
     */
    private static void await(CountDownLatch done) throws InterruptedException {
        TestServer.await(done);
    }

    private static List<Comment> comments(Long placeId) throws Exception {
        final List<Comment> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // Fetches the first page of comments, passing the place id as both of the first two
        // arguments. A null list leaves the result empty.
        CommentProxy.getInstance().getList(placeId, placeId, 1, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> list) {
                if (list != null) found.addAll(list);
                done.countDown();
            }
        });
        await(done);
        return found;
    }

    /**
     * Returns the first comment whose Message equals the text, or null. The text is the receiver
     * of equals, so a comment with a null Message does not throw.
     */
    private static Comment find(Long placeId, String message) throws Exception {
        for (Comment c : comments(placeId)) {
            if (message.equals(c.Message)) return c;
        }
        return null;
    }

    /**
     * Posts with type 14 and the given referenceid, so one post can point at another. It returns
     * the chat handed to the callback.
     */
    private static Chat post(Long placeId, String title, Long referenceId) throws Exception {
        List<NameValue> post = NameValue.list();
        post.add(new NameValue("title", title));
        post.add(new NameValue("type", 14));
        post.add(new NameValue("referenceid", referenceId));
        final Chat[] posted = new Chat[1];
        final CountDownLatch done = new CountDownLatch(1);
        ChatProxy.getInstance().chatApi(placeId, null, post, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                posted[0] = chat;
                done.countDown();
            }
        });
        await(done);
        return posted[0];
    }

    /**
     * Searches the view tree depth-first for a TextView showing exactly the text and returns the
     * first match in child order, or null.
     */
    private static TextView shown(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aCardThatReferencesAnItemPlaysThatItem() throws Exception {
        Posting.signUp();
        Event place = Posting.newChannel("Cinema", null, null);
        // The trailer is posted first so its ID can serve as the pointer's reference.
        Chat trailer = post(place.ID, "Trailer", null);
        Chat pointer = post(place.ID, "Seen this?", trailer.ID);
        final DefaultActivity host = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, UpDownFragment.newInstance(host, place.ID, "Cinema", 0, 0)).commit();
        // The card is found by its title once the pager has shown it.
        Posting.until(() -> shown(host.findViewById(R.id.pager_view), "Seen this?") != null);
        View card = shown(host.findViewById(R.id.pager_view), "Seen this?");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        final Intent[] played = new Intent[1];
        Posting.until(() -> (played[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(HLSPlayerActivity.class.getName(), played[0].getComponent().getClassName());
        // The player gets the referenced item's id as chatId and the tapped card's own id as
        // linkId.
        assertEquals(trailer.ID, played[0].getSerializableExtra("chatId"));
        assertEquals((long) pointer.ID, played[0].getLongExtra("linkId", 0));
    }

    @Test
    public void aPlacesCardIsShownAndCommentedWithTextAndAPhoto() throws Exception {
        Posting.signUp();
        final Event place = Posting.newChannel("Cafe", null, null);
        post(place.ID, "Latte of the day", null);

        final DefaultActivity host = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        final UpDownFragment gram = UpDownFragment.newInstance(host, place.ID, "Cafe", 0, 0);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gram).commit();
        // The page is ready once the pager's adapter holds the single post and the comment box
        // exists.
        Posting.until(() -> {
            ViewPager cards = (ViewPager) host.findViewById(R.id.pager_view);
            return cards != null && cards.getAdapter() != null && cards.getAdapter().getCount() == 1
                    && host.findViewById(R.id.comment_edit_box) != null;
        });

        // pulled down with no comments yet, the page stops refreshing
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) host.findViewById(R.id.swiprefreshlayout);
        refresh.setRefreshing(true);
        // SwipeRefreshLayout keeps its refresh listener in a private field, so the test reads it
        // by reflection and calls it directly, as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Posting.until(() -> !refresh.isRefreshing());

        EditText box = (EditText) host.findViewById(R.id.comment_edit_box);
        box.setText("Nice place");
        // The keyboard's send action submits the comment.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The server is polled until the comment shows up in the place's comment list.
        Posting.until(() -> find(place.ID, "Nice place") != null);

        host.findViewById(R.id.pic_camera_btn).performClick();
        PickPhotoActivity picker = Posting.pick(host, PickPhotoActivity.class, Posting.photo("latte art"));
        // the host hands the picker's result on, as the place's room screen does
        gram.onActivityResult(2, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The photo comment is found by the message "Photo".
        Posting.until(() -> find(place.ID, "Photo") != null);
        Comment photo = find(place.ID, "Photo");
        // The PageUrl must sit under the place's file path. The URL is also the assertion message,
        // so a failure shows the actual value. The test expects CommentType 1 on this comment.
        assertTrue(photo.PageUrl, photo.PageUrl.contains("/file/" + place.ID + "/"));
        assertEquals(1, (int) photo.CommentType);
    }
}
