/*
 * Runs MainActivity from the launcher against the test server with a signed-in user and reads the
 * home screen as the ordered list of its visible texts. Every wait advances the main looper by 50
 * ms and draws the window into an off-screen bitmap before it checks, because the pager only
 * scrolls while it is drawn. Most tests work on the seeded home timeline. Tests that post to it
 * delete their posts in finally, and others build a home channel of their own with its transfer
 * info and open a new activity on it.
 */
package com.garmeren.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.modules.Modules;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (homeStyle 1: the home channel's tabs) from the launcher, on the server's data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The test server is started before any request made by the setup.
        TestServer.start();
        Accounts.signedIn("Hana", "Home");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each test starts once the welcome post is on screen, which shows the home timeline has
        // loaded.
        untilShown("Welcome to Garmeren");
    }

    /** The texts on screen, top to bottom. */
    static List<String> shown(View v, List<String> out) {
        // A view that is hidden, or has no part inside the window, is skipped together with its
        // whole subtree.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return out;
        }
        // Empty texts are left out, so indexes into the list count only text that shows.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        // A parent's text comes before its children's, and children are visited in order,
        // depth-first.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shown(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private List<String> shown() {
        return shown(main.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** Lets the clock run and the window draw (the pager scrolls as it draws) until the text shows. */
    private void untilShown(final String text) throws Exception {
        until(texts -> texts.contains(text));
    }

    private void until(final Predicate<List<String>> texts) throws Exception {
        // The 480x800 bitmap only gives draw() a surface. It is made once and reused on every
        // poll.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the main looper's clock by 50 ms, so delayed work such as
                // scrolling gets to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                main.getWindow().getDecorView().draw(canvas);
                return texts.test(shown());
            }
        });
    }

    private View tile(String title) {
        List<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, title, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view showing the title and climbs to the RecyclerView's direct child,
        // the tile whose click opens the item.
        View v = found.get(0);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void startShowsTheHomeChannelsTimeline() {
        List<String> texts = shown();
        assertTrue(texts.containsAll(java.util.Arrays.asList("Home", "Discover")));
        int welcome = texts.indexOf("Welcome to Garmeren");
        assertTrue(welcome < texts.indexOf("Tonight's live show"));
        // In the seeded first post, the sender's name is the second text before the title.
        assertEquals("Garmeren Team", texts.get(welcome - 2));
        assertFalse(texts.contains("Trending now"));
    }

    @Test
    public void tapOnATileOpensThatItem() throws Exception {
        Chat show = null;
        for (Chat c : Posting.list(AppConfiguration.get().homeId).chats) {
            // Keeps the last chat in the home list with this title, to compare its ID with the
            // opened intent.
            show = c.Title.equals("Tonight's live show") ? c : show;
        }
        tile("Tonight's live show").performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(show.ID, opened.getSerializableExtra("chatId"));
        // The home channel's id goes into the intent as followingId.
        assertEquals(AppConfiguration.get().homeId, opened.getSerializableExtra("followingId"));
    }

    @Test
    public void pullToRefreshLoadsNewPosts() throws Exception {
        final CountDownLatch posted = new CountDownLatch(1);
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Fresh from the oven"));
        // The new post goes to the home channel through the proxy. The screen must not show it
        // until it is refreshed.
        ChatProxy.getInstance().chatApi(AppConfiguration.get().homeId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                posted.countDown();
            }
        });
        TestServer.await(posted);
        assertFalse(shown().contains("Fresh from the oven"));

        refresh();
        untilShown("Fresh from the oven");
        List<String> texts = shown();
        // After the refresh, the new post is listed above the older welcome post.
        assertTrue(texts.indexOf("Fresh from the oven") < texts.indexOf("Welcome to Garmeren"));
    }

    private void refresh() throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh_pull_down_view);
        // mListener is private, so it is read by reflection and invoked as a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void aFilePostLeavesTheSenderOnTheTilesAfterIt() throws Exception {
        // a link post carries "#file" and shows no sender; its tile is then reused for a later post
        Chat file = Modules.post(AppConfiguration.get().homeId, "title", "Shared notes", "pageurl", "http://example.test/notes.pdf", "extrainfo", "#file");
        // It starts as null so the delete in finally skips it if the test fails before posting.
        Chat later = null;
        try {
            refresh();
            untilShown("Shared notes");
            later = Modules.post(AppConfiguration.get().homeId, "title", "Out of the oven");
            refresh();
            untilShown("Out of the oven");
            List<String> texts = shown();
            // On the later post's tile, the second text before the title is the sender's full
            // name, so a reused tile shows its sender again.
            assertEquals("Hana Home", texts.get(texts.indexOf("Out of the oven") - 2));
        } finally {
            // the other tests expect the seeded timeline
            delete(file);
            delete(later);
        }
    }

    @Test
    public void onesOwnLiveStreamOffersTheFix() throws Exception {
        // A post of type 14 with a page URL ending in .m3u8, made by the signed-in user.
        Chat live = Modules.post(AppConfiguration.get().homeId, "title", "My own stream", "type", 14, "pageurl", "http://example.test/hls/1-.m3u8");
        try {
            refresh();
            untilShown("My own stream");
            assertTrue(shown().contains(main.getString(R.string.fix)));
            // with nothing of the stream cached here, the fix says that it failed
            List<View> found = new ArrayList<>();
            main.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, main.getString(R.string.fix), View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) {
                // findViewsWithText matches any view containing the text, ignoring case, so only
                // views whose text equals the fix label exactly are clicked.
                if (((TextView) v).getText().toString().equals(main.getString(R.string.fix))) {
                    v.performClick();
                }
            }
            // idle runs the click's queued work so the toast is up before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(R.string.fixed_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            delete(live);
        }
    }

    private static void delete(Chat post) throws Exception {
        // A null post is accepted so that a post never created can still be passed from finally.
        if (post == null) return;
        final CountDownLatch done = new CountDownLatch(1);
        // Deletes the post through EventProxy and blocks until its callback runs.
        EventProxy.getInstance().deleteItem(post.ID, 6, new BaseCallback() {
            @Override
            public void callback() {
                done.countDown();
            }
        });
        TestServer.await(done);
    }

    @Test
    public void switchingTabsShowsThatTabsPage() throws Exception {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The second tab's page shows its own texts and not the home timeline's.
        untilShown("Trending now");
        List<String> texts = shown();
        assertTrue(texts.indexOf("Trending now") < texts.indexOf("Channels to follow"));
        assertFalse(texts.contains("Welcome to Garmeren"));
    }

    /** A home channel of its own, its posts and its transfer info. */
    private void openHome(String transferInfo, String... posts) throws Exception {
        // The channel gets its title and transfer info, and then one post for each title given.
        Event home = Modules.channel("title", "Own home", "transferinfo", transferInfo);
        for (String title : posts) {
            Modules.post(home.ID, "title", title);
        }
        // Saving homeId makes the new MainActivity open this channel as its home.
        AppConfiguration.get().homeId = home.ID;
        AppConfiguration.save();
        // the launch configuration, out of reach, leaves this home in place
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("CONFIG_URL", "http://127.0.0.1:9/config");
        // A new activity replaces main, so the screen helpers read from it from here on.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting on the first post's title shows that this home's posts have loaded.
        untilShown(posts[0]);
    }

    @Test
    public void aHomeWhoseMenuIsNoBriefcaseOrEmptyShowsItsOwnPosts() throws Exception {
        // Two homes are opened in turn, each with a menu channel made just before: a plain one,
        // then one created with fromid 1. Each passes once its own post shows.
        openHome("#jMenu=" + Modules.channel("title", "Plain").ID, "Only at home");
        openHome("#jMenu=" + Modules.channel("title", "Empty", "fromid", 1).ID, "Only here");
    }

    @Test
    public void theInlineSearchMatchesWhateverTheCase() throws Exception {
        // With this transfer info the home has a search_input_box. The query "Cat" must leave
        // "Black Cat" on screen and remove "Brown dog".
        openHome("#itext=Search #itextLocalOnly", "Black Cat", "Brown dog");
        ((android.support.v7.widget.SearchView) main.findViewById(R.id.search_input_box)).setQuery("Cat", false);
        until(texts -> texts.contains("Black Cat") && !texts.contains("Brown dog"));
    }

    @Test
    public void theSearchScreenKeepsTheEntriesWhenTurned() throws Exception {
        openHome("#itext=Search", "Black Cat", "Brown dog");
        main.findViewById(R.id.search_box).performClick();
        // The intent the search box started is used to build a SearchActivity controller, which
        // starts that screen under test.
        final ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        final Callable<Boolean> listed = new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                ArrayList<View> found = new ArrayList<>();
                search.get().getWindow().getDecorView().findViewsWithText(found, "Brown dog", View.FIND_VIEWS_WITH_TEXT);
                return !found.isEmpty();
            }
        };
        // The list must show "Brown dog" both before and after recreate rebuilds the screen.
        Accounts.until(listed);
        search.recreate();
        Accounts.until(listed);
    }
}
