/*
 * Robolectric tests of a viewer watching a live post while a scripted host, an IrcServer.Client,
 * sits on the post's IRC channel. Each test first calls watch. It starts IrcServer and TestServer,
 * signs up the host and then the viewer, joins the host to #CYBLIVE followed by the post ID,
 * creates IMService and opens HLSPlayerActivity on an rtmp page URL. Robolectric does not run the
 * app's startService intents, so deliver passes them to the single IMService instance, and run
 * interleaves that with looper idling. The host sends JSON bodies in PRIVMSG lines. The tests read
 * the overlay's shown comments, the comment list, popups and window-manager views. tearDown
 * destroys the screen, disconnects, delivers that last intent and closes the host client.
 */
package com.garmeren.android.player;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.IrcServer;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.fragments.AbstractBroadcastUIFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.service.IMService;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import tv.danmaku.ijk.media.widget.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A viewer of a live post (the channel's "danmu" overlay, where comments fly across the video, or the comment list) and its host on the IRC channel #CYBLIVE<id>. */
@RunWith(RobolectricTestRunner.class)
public class WatchLiveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private IMService service;
    private IrcServer.Client host;
    private User owner;
    private User viewer;
    private Chat post;
    /**
     * Kept here instead of in Fixture's list, so tearDown destroys this screen itself before
     * disconnecting the service.
     */
    private ActivityController<HLSPlayerActivity> controller;
    private HLSPlayerActivity activity;

    /** Opens a live post of a new channel: "#istyle=2" shows the danmu overlay, none the comment list. */
    private void watch(String transferInfo) throws Exception {
        IrcServer.start();
        TestServer.start();
        owner = Fixture.signUp("Host");
        Event channel = Fixture.channel(transferInfo);
        // The nanoTime in the rtmp path gives each test its own stream address.
        post = Fixture.post(channel.ID, "pageurl", "rtmp://127.0.0.1/live/" + System.nanoTime());
        viewer = Fixture.signUp("Viewer");
        // The host's nick is "A", the owner ID, "t" and a suffix from 0 to 99999. The viewer's
        // nick is expected to follow the same pattern, which is what the waitFor below matches.
        host = new IrcServer.Client("A" + owner.ID + "t" + System.nanoTime() % 100000);
        // The host joins before the viewer opens the post, so it is on the channel when the viewer
        // arrives.
        host.send("JOIN #CYBLIVE" + post.ID);
        // the app, in the foreground, is connected to the IRC server before it opens a post
        service = Robolectric.buildService(IMService.class).create().get();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Polls with deliver until the service reports a connection, as the existing comment
        // requires before a post is opened.
        run(IMService::isConnected);
        // the comment list's music service, bound as Android would
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalMusicPlayService.class),
                Robolectric.buildService(LocalMusicPlayService.class).create().get().onBind(null));
        HLSPlayerActivity.goPlay(from, channel.ID, post.ID, post.PageUrl);
        // Builds the screen from the launcher's recorded intent, as Fixture.watch does, but keeps
        // the controller.
        controller = Robolectric.buildActivity(HLSPlayerActivity.class, shadowOf(from).getNextStartedActivity()).setup();
        activity = controller.get();
        IjkVideoView video = activity.findViewById(R.id.video_view);
        run(video::isPlaying);
        // Seeing a line that starts with ":A", the viewer's ID and "t" means the viewer's client
        // has shown up on the host's connection, so the host's later messages are sent after the
        // viewer has joined.
        host.waitFor(":A" + viewer.ID + "t");
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes first. IMService.disconnect only queues an intent, so deliver must run
        // before the host client closes.
        controller.pause().stop().destroy();
        IMService.disconnect(app);
        deliver();
        host.close();
    }

    // The app's startService intents, handed to the service as Android would.
    private void deliver() {
        // Drains queued service intents in order until none remain, passing flags 0 and startId 1
        // for each.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
    }

    /**
     * Delivers on every polling pass, so intents raised while idling reach the service. One more
     * deliver afterwards flushes anything queued by the last idle or condition check.
     */
    private void run(BooleanSupplier condition) throws InterruptedException {
        Fixture.idleUntil(() -> {
            deliver();
            return condition.getAsBoolean();
        });
        deliver();
    }

    /** The comments that have flown across the video, as "name: type message". */
    private List<String> shown() {
        // The cast holds only once watch has opened the screen and the overlay fragment is
        // attached.
        AbstractBroadcastUIFragment ui = (AbstractBroadcastUIFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("uiFragment");
        List<String> texts = new ArrayList<>();
        for (Comment c : ui.getShownCommentList()) {
            // Builds "name: type message"; for example, a type 1 comment "Hi" becomes the account
            // name, then ": 1 Hi".
            texts.add(c.getAccountName() + ": " + c.CommentType + " " + c.Message);
        }
        return texts;
    }

    /** The host's next message on the channel that contains the text. */
    private JSONObject received(String text) throws Exception {
        // Reads host messages until one contains the text, discarding those in between, so a
        // second call continues after the first match. When receiveMessage returns null, the loop
        // ends and an AssertionError carrying the text is thrown.
        for (String message; (message = host.receiveMessage()) != null; ) {
            if (message.contains(text)) {
                // The whole message is parsed, so a matching message must be just the JSON body.
                return new JSONObject(message);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void commentsAndLikesArriveOverTheChannel() throws Exception {
        watch("#istyle=2");
        // Shared JSON tail naming the owner as author; the ID values keep each message distinct.
        String from = ",\"AccountID\":" + owner.ID + ",\"m_FirstName\":\"Host\",\"m_LastName\":\"Lee\"";
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900001,\"CommentType\":1,\"Message\":\"Welcome all\"" + from + "}");
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900002,\"CommentType\":2,\"Message\":\"Like it\"" + from + "}");
        run(() -> shown().size() == 2);
        // The shown list keeps arrival order: the type 1 comment first, then the type 2 like.
        assertEquals("[Host Lee: 1 Welcome all, Host Lee: 2 Like it]", shown().toString());
    }

    @Test
    public void aCommentersFaceOpensTheirCard() throws Exception {
        // With an empty transferInfo the screen shows the comment list instead of the danmu
        // overlay.
        watch("");
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900003,\"CommentType\":1,\"Message\":\"Hi\",\"AccountID\":"
                + owner.ID + ",\"m_FirstName\":\"Host\",\"m_LastName\":\"Lee\"}");
        RecyclerView list = activity.findViewById(R.id.comment_list_view);
        run(() -> list.getChildCount() == 1);
        // Taps the avatar in the only row, then waits for a popup whose name view shows the host's
        // first and last name.
        list.getChildAt(0).findViewById(R.id.icon_view).performClick();
        run(() -> {
            PopupWindow card = shadowOf(app).getLatestPopupWindow();
            return card != null && "Host Lee".equals(((TextView) card.getContentView().findViewById(R.id.user_name_view)).getText().toString());
        });
    }

    private View callWindow() {
        // The call window is added straight to the window manager rather than to the activity's
        // layout, so it is found there by its hang-up button.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(WindowManager.class));
        for (View v : windows.getViews()) {
            if (v.findViewById(R.id.button_call_hangup) != null) return v;
        }
        return null;
    }

    /** The host accepts this viewer's call-in (55, the room as its message): the call window opens, and stays open as comments come after an earlier call's "Call Over" (54). */
    @Test
    public void anAcceptedCallInOpensTheCallWindow() throws Exception {
        watch("");
        // Every message carries the viewer's ID as PhotoID, including the 55 that accepts this
        // viewer.
        String from = ",\"AccountID\":" + owner.ID + ",\"m_FirstName\":\"Host\",\"m_LastName\":\"Lee\",\"PhotoID\":" + viewer.ID + "}";
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900011,\"CommentType\":1,\"Message\":\"Welcome all\"" + from);
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900012,\"CommentType\":54,\"Message\":\"Call Over\"" + from);
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900013,\"CommentType\":1,\"Message\":\"Next caller\"" + from);
        // All three are shown before the accept is sent, so the earlier call's 54 has already been
        // handled.
        run(() -> shown().size() == 3);
        // nanoTime % 100000000 gives a room value of up to eight digits that changes per run.
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900014,\"CommentType\":55,\"Message\":\"" + System.nanoTime() % 100000000 + "\"" + from);
        run(() -> callWindow() != null);
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900015,\"CommentType\":1,\"Message\":\"On air\"" + from);
        run(() -> shown().size() == 4);
        // The accept itself (55) never joins the shown list, so four entries remain after "On
        // air".
        assertEquals("[Host Lee: 1 Welcome all, Host Lee: 54 Call Over, Host Lee: 1 Next caller, Host Lee: 1 On air]", shown().toString());
        assertTrue(callWindow() != null);
    }

    /** A viewer with no comments yet is accepted: the batch holds only the call (55), which the list keeps out, and the list, still empty, scrolls nowhere. */
    @Test
    public void anAcceptedCallInReachesAViewerWithNoComments() throws Exception {
        watch("");
        host.send("PRIVMSG #CYBLIVE" + post.ID + " :{\"ID\":900016,\"CommentType\":55,\"Message\":\"" + System.nanoTime() % 100000000
                + "\",\"AccountID\":" + owner.ID + ",\"PhotoID\":" + viewer.ID + "}");
        run(() -> callWindow() != null);
        // 200 ms of virtual time lets any posted list update or scroll run before the list is
        // checked as empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void sentCommentAndLikeReachTheServerAndTheChannel() throws Exception {
        watch("#istyle=2");
        ((EditText) activity.findViewById(R.id.comment_edit_text)).setText("Great show");
        // The sent comment must appear in the overlay under the viewer's name and reach the host
        // as type 1.
        activity.findViewById(R.id.send_btn).performClick();
        run(() -> shown().contains("Viewer Lee: 1 Great show"));
        JSONObject comment = received("Great show");
        assertEquals(1, comment.getInt("CommentType"));

        activity.findViewById(R.id.like_view).performClick();
        run(() -> activity.findViewById(R.id.like_view).isSelected());
        // The like arrives as type 2 with the same AccountID as the comment, that is, the
        // viewer's.
        assertEquals(comment.getLong("AccountID"), received("\"CommentType\":2").getLong("AccountID"));

        final List<Comment> saved = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // Both types must also be saved on the server. The list of types is the failure message,
        // so a failure shows what was stored.
        ChatProxy.getInstance().getChat(post.ID, true, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                saved.addAll(comments);
                done.countDown();
            }
        });
        TestServer.await(done);
        List<Integer> types = new ArrayList<>();
        for (Comment c : saved) {
            types.add(c.CommentType);
        }
        assertTrue(types.toString(), types.contains(1) && types.contains(2));
    }
}
