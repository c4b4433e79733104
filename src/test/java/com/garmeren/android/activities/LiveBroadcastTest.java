/*
 * Drives one video broadcast from start to finish against a local IRC server and the test HTTP
 * server. The test signs up, caches three music tracks, opens the recorder and starts the
 * broadcast, then polls the post list until the titled item has its live playlist URL. A viewer
 * client then joins the broadcast's channel and sends a comment, a like and a call-in request, and
 * the host accepts the call from its list. Closing the broadcast must show the figures and switch
 * the URL to the replay. The until helper is the shared wait: on each pass it idles the main
 * looper and also runs the services the app asked to start, so uploads and the IM connection
 * actually run.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.IrcServer;
import com.garmeren.android.R;
import com.garmeren.android.fragments.AbstractBroadcastUIFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.service.IMService;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.util.CacheUtils;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A live video broadcast: set up, live on the server, viewers' comment, like and call-in, end and its figures. */
@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One IMService controller is shared across all passes of until, so the service is created
     * once and every later start intent reaches that same instance.
     */
    private ServiceController<IMService> im;

    private void until(Callable<Boolean> condition) throws Exception {
        // Up to 600 passes with a 50 ms sleep each, so about 30 seconds of sleeping plus the time
        // the checks take.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric only records startService calls, so this loop drains the queue and runs
            // each service by hand.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (TransferService.class.getName().equals(name)) {
                    // Every TransferService intent gets a freshly created service instance.
                    Robolectric.buildService(TransferService.class, started).create().startCommand(0, 1);
                } else if (IMService.class.getName().equals(name)) {
                    if (im == null) im = Robolectric.buildService(IMService.class).create();
                    im.withIntent(started).startCommand(0, 1);
                }
            }
            // The condition is checked only after the looper and the services have had their turn
            // in this pass.
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // One last check after the loop, so a condition that came true during the final sleep
        // still passes.
        assertTrue("condition not reached in time", condition.call());
    }

    private Chat post(String title) throws Exception {
        // Each call lists the post again, which lets until poll it. The first chat with a matching
        // title wins, and null means none matches yet.
        for (Chat c : Posting.list(AppConfiguration.get().postId).chats) {
            if (title.equals(c.Title)) return c;
        }
        return null;
    }

    private static String comment(long chatId, int type, String message) {
        // Builds the JSON a viewer sends, for example comment(7, 1, "Hi") gives ID nanoTime,
        // AccountID 42, CommentType 1, Message Hi, ReferenceID 7. The message is not escaped, so
        // it must contain no quote or backslash.
        return "{\"ID\":" + System.nanoTime() + ",\"AccountID\":42,\"CommentType\":" + type
                + ",\"Message\":\"" + message + "\",\"m_FirstName\":\"Viewer\",\"ReferenceID\":" + chatId + "}";
    }

    @Test
    public void aVideoBroadcastGoesLiveGetsCommentsAndEndsWithItsFigures() throws Exception {
        // The IRC server is started before anything connects to it.
        IrcServer.start();
        Posting.signUp();
        // the background-music player the broadcast's button bar binds to
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalMusicPlayService.class),
                Robolectric.buildService(LocalMusicPlayService.class).create().get().onBind(new Intent()));
        // three tracks picked for the background music earlier
        for (long id = 1; id <= 3; id++) {
            AudioEntry track = new AudioEntry();
            track.id = id;
            track.fileName = "track" + id + ".mp3";
            // Each track, with IDs 1 to 3, is cached in memory, and the next line writes the cache
            // to file. This is what the music dialog later lists.
            CacheUtils.setMusicData(track);
        }
        CacheUtils.setMusicDataToFile(app);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The recorder is opened from a plain activity, and the next line builds it from the
        // intent that activity started.
        HLSRecorderActivity.goActivity(home, AppConfiguration.get().postId, null, 0);
        final HLSRecorderActivity recorder = Robolectric.buildActivity(HLSRecorderActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The start button is waited for rather than assumed, because it may appear only after the
        // recorder's setup has run on the looper.
        until(() -> recorder.findViewById(R.id.start_broadcast_btn) != null);
        ((EditText) recorder.findViewById(R.id.broadcast_tip_view)).setText("Evening live");
        recorder.findViewById(R.id.start_broadcast_btn).performClick();

        // The broadcast counts as live once the post's PageUrl ends with its ID plus "-.m3u8". For
        // ID 7 that is "7-.m3u8".
        until(() -> { Chat c = post("Evening live"); return c != null && c.PageUrl != null && c.PageUrl.endsWith(c.ID + "-.m3u8"); });
        final Chat live = post("Evening live");
        assertEquals(14, (int) live.Type);

        // the music button lists those tracks, once each
        final Dialog before = ShadowDialog.getLatestDialog();
        until(() -> recorder.findViewById(R.id.switch_mute_btn).isShown());
        recorder.findViewById(R.id.switch_mute_btn).performClick();
        // The dialog captured just before the click is used here, so an older dialog that is still
        // recorded can't satisfy the wait.
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog music = ShadowDialog.getLatestDialog();
        // The third choice button must carry the third cached track's file name.
        assertEquals("track3.mp3", ((TextView) music.findViewById(R.id.rb_music_choose_btn_3)).getText().toString());
        music.dismiss();

        // a viewer in the broadcast's channel comments and likes
        final AbstractBroadcastUIFragment ui = (AbstractBroadcastUIFragment)
                recorder.getSupportFragmentManager().findFragmentByTag("uiFragment");
        // The viewer joins only once the host's IM connection is up.
        until(IMService::isConnected);
        // The viewer's name is "A42t" plus up to five digits from nanoTime. The try block closes
        // the client before the list checks that follow it.
        try (IrcServer.Client viewer = new IrcServer.Client("A42t" + System.nanoTime() % 100000)) {
            viewer.send("JOIN #CYBLIVE" + live.ID);
            // The host's name has the same form as the viewer's: A, the account ID, then t.
            viewer.waitFor("A" + AppConfiguration.get().ACCOUNT_ID + "t");
            viewer.send("PRIVMSG #CYBLIVE" + live.ID + " :" + comment(live.ID, 1, "Hello host"));
            viewer.send("PRIVMSG #CYBLIVE" + live.ID + " :" + comment(live.ID, 2, "like"));
            // Both the type 1 comment and the type 2 like must reach the shown list.
            until(() -> ui.getShownCommentList().size() >= 2);

            // the viewer applies to call in (56); the host accepts it from the call list, and the
            // viewer is told its call room (55)
            viewer.send("PRIVMSG #CYBLIVE" + live.ID + " :" + comment(live.ID, 56, "Call in"));
            final RecyclerView calls = (RecyclerView) recorder.findViewById(R.id.rtc_list_view);
            // The call list gains one row, from the type 56 request.
            until(() -> calls.getChildCount() == 1);
            // Overlay permission is granted before the accept click.
            ShadowSettings.setCanDrawOverlays(true);
            calls.getChildAt(0).findViewById(R.id.message_view).performClick();
            ExecutorService reader = Executors.newSingleThreadExecutor();
            // receiveMessage blocks, so the reader runs on its own thread while until keeps the
            // main looper turning. The loop skips every message until one of type 55 arrives.
            Future<String> accepted = reader.submit(() -> {
                String message;
                while (!(message = viewer.receiveMessage()).contains("\"CommentType\":55")) ;
                return message;
            });
            until(accepted::isDone);
            reader.shutdown();
            // The accept message must carry PhotoID 42, the same number as the AccountID in the
            // viewer's messages.
            assertTrue(accepted.get(), accepted.get().contains("\"PhotoID\":42"));
        }
        // The shown list keeps arrival order: first the comment, then the like.
        Comment first = ui.getShownCommentList().get(0);
        assertEquals("Hello host", first.Message);
        assertEquals(2, (int) ui.getShownCommentList().get(1).CommentType);

        // end it: the replay is saved and the finish screen shows the length and viewers
        recorder.findViewById(R.id.close_btn).performClick();
        // The close click is on the line above. The finish screen's info view is waited for
        // because it appears only after the end is processed.
        until(() -> recorder.findViewById(R.id.broadcast_info_view) != null);
        String figures = ((TextView) recorder.findViewById(R.id.broadcast_info_view)).getText().toString();
        assertTrue(figures, figures.startsWith("Stream ended"));
        // After the end, the same post's URL must end with the ID plus "-vod.m3u8".
        assertTrue(post("Evening live").PageUrl.endsWith(live.ID + "-vod.m3u8"));
        // The IM connection is closed and waited on, so it does not outlive the test.
        IMService.disconnect(app);
        until(() -> !IMService.isConnected());
    }
}
