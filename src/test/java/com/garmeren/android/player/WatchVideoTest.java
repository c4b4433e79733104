/*
 * Robolectric tests of HLSPlayerActivity playing recorded, passcode-protected, paid and YouTube
 * posts. setUp starts the test server, signs up the channel owner and creates a plain channel.
 * Tests that need a separate viewer sign one up afterwards, which makes it the current account.
 * Videos are empty temp files given a length by the retriever shadow. Playback is observed through
 * IjkVideoView, the finish screen through the fragment in play_ui_container, and prompts through
 * ShadowAlertDialog and the shadow's started-for-result queue.
 */
package com.garmeren.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ValidatePinActivity;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.fragments.BroadcastFinishFragment;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.modules.Members;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import tv.danmaku.ijk.media.widget.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watching posts in HLSPlayerActivity: recorded videos, passcodes, paid videos, YouTube links. */
@RunWith(RobolectricTestRunner.class)
public class WatchVideoTest {

    private Event channel;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        Fixture.signUp("Owner");
        channel = Fixture.channel("");
    }

    @After
    public void tearDown() {
        Fixture.closeAll();
    }

    /**
     * True once a BroadcastFinishFragment occupies the play UI container.
     */
    private static boolean showsFinishScreen(HLSPlayerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.play_ui_container) instanceof BroadcastFinishFragment;
    }

    @Test
    public void recordedVideoPlaysPausesResumesAndEndsOnTheFinishScreen() throws Exception {
        // A 3000 ms video, so the total time label reads "00:03".
        Chat post = Fixture.post(channel.ID, "pageurl", Fixture.videoFile(3000));
        HLSPlayerActivity activity = Fixture.watch(channel, post);
        final IjkVideoView video = activity.findViewById(R.id.video_view);
        Fixture.idleUntil(video::isPlaying);

        // full screen brings the controls; a tap on the video shows them with the time
        EventBus.getBus().post(new OpenFullScreenEvent(true));
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (10, 10), whose down time equals its event time, acts as the tap that
        // reveals the controls.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // After 1000 ms of virtual time, the current-time label reads "00:01".
        Fixture.idleFor(1000);
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.time)).getText().toString());
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        assertFalse(video.isPlaying());
        // The position is captured right after pausing. Five seconds is longer than the remaining
        // video, so an unchanged position and no finish screen together show that playback stayed
        // paused.
        int position = video.getCurrentPosition();
        Fixture.idleFor(5000);
        assertEquals(position, video.getCurrentPosition());
        assertFalse(showsFinishScreen(activity));

        activity.findViewById(R.id.pause).performClick();
        assertTrue(video.isPlaying());
        // 2500 ms covers the roughly two seconds left, then the test waits for the finish screen.
        // The activity itself must not be finishing, because the finish screen is shown inside it.
        Fixture.idleFor(2500);
        Fixture.idleUntil(() -> showsFinishScreen(activity));
        assertFalse(activity.isFinishing());
        // the player's polls counted its viewer, and left the post's length alone
        assertEquals("Stream ended 0:00\n1 People watched",
                ((TextView) activity.findViewById(R.id.broadcast_info_view)).getText().toString());
    }

    @Test
    public void passcodeVideoPlaysOnlyWithTheRightCode() throws Exception {
        // The passcode travels in the post's extrainfo as "#passcode=4321".
        Chat post = Fixture.post(channel.ID, "pageurl", Fixture.videoFile(60000), "extrainfo", "#passcode=4321");
        Fixture.signUp("Viewer");

        HLSPlayerActivity wrong = Fixture.watch(channel, post);
        ShadowActivity.IntentForResult ask = askedForCode(wrong);
        shadowOf(wrong).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("pin", "1111"));
        // A wrong code leads straight to the finish screen.
        Fixture.idleUntil(() -> showsFinishScreen(wrong));
        // the player is gone without having played
        assertNull(wrong.getSupportFragmentManager().findFragmentById(R.id.player_view_layout));

        HLSPlayerActivity right = Fixture.watch(channel, post);
        ask = askedForCode(right);
        // The expected code goes to the pin screen under "pin", and the typed code comes back
        // under the same key.
        assertEquals("4321", ask.intent.getStringExtra("pin"));
        shadowOf(right).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("pin", "4321"));
        IjkVideoView video = right.findViewById(R.id.video_view);
        Fixture.idleUntil(video::isPlaying);
    }

    private static ShadowActivity.IntentForResult askedForCode(HLSPlayerActivity activity) throws Exception {
        final ShadowActivity.IntentForResult[] ask = new ShadowActivity.IntentForResult[1];
        // Each poll takes one entry off the for-result queue, so requests for other activities are
        // passed over until the ValidatePinActivity request appears. Its request code must be 0.
        Fixture.idleUntil(() -> (ask[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && ask[0].intent.getComponent().getClassName().equals(ValidatePinActivity.class.getName()));
        assertEquals(0, ask[0].requestCode);
        return ask[0];
    }

    @Test
    public void paidVideoStaysLockedForAViewerWhoHasNotPaid() throws Exception {
        // The post costs 50 cash points, and this viewer has none.
        Chat post = Fixture.post(channel.ID, "pageurl", Fixture.videoFile(60000), "cashpoints", 50);
        Fixture.signUp("Viewer");
        HLSPlayerActivity activity = Fixture.watch(channel, post);
        IjkVideoView video = activity.findViewById(R.id.video_view);

        // pay or sync: syncing finds no purchase and asks again
        AlertDialog choice = latestDialog(null);
        shadowOf(choice).clickOnItem(1);
        choice = latestDialog(choice);
        assertFalse(video.isPlaying());

        // paying needs diamonds the viewer does not have
        shadowOf(choice).clickOnItem(0);
        AlertDialog notEnough = latestDialog(choice);
        assertTrue(shadowOf(notEnough).getMessage().toString().contains(activity.getString(R.string.tip_not_enough)));
        notEnough.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixture.idleUntil(() -> showsFinishScreen(activity));
        assertFalse(video.isPlaying());
        // A position of 0 shows the video never played.
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void paidVideoIsPaidFromTheBalanceAndRefusedWhenItIsShort() throws Exception {
        Chat post = Fixture.post(channel.ID, "pageurl", Fixture.videoFile(60000), "cashpoints", 50);
        Chat other = Fixture.post(channel.ID, "pageurl", Fixture.videoFile(60000), "cashpoints", 50);
        User viewer = Fixture.signUp("Viewer");
        // 80 points paying for the 50-point post leaves 80 − 50 = 30, which the profile check
        // confirms.
        TestServer.giveCashPoints(viewer.ID, 80);
        HLSPlayerActivity activity = Fixture.watch(channel, post);
        AlertDialog choice = latestDialog(null);
        shadowOf(choice).clickOnItem(0);
        // Confirms the payment dialog that follows choosing pay.
        latestDialog(choice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        IjkVideoView video = activity.findViewById(R.id.video_view);
        Fixture.idleUntil(video::isPlaying);
        assertEquals(30, Members.profile(viewer.ID).CashPoints.intValue());

        // the server refuses a payment the balance no longer covers
        final CountDownLatch sent = new CountDownLatch(1);
        final CommentCallback pay = new CommentCallback() {
            @Override
            public void callback(Comment item) {
                sent.countDown();
            }
        };
        // Sends the payment for the second paid post directly. The callback counts down on the
        // refusal too, so the wait ends. The test expects ret 0 and an unchanged 30, since 30 is
        // less than 50.
        CommentProxy.getInstance().sendComment(channel.ID, other.ID, 6, 20, NameValue.list(), pay);
        TestServer.await(sent);
        assertEquals(0, pay.ret);
        assertEquals(30, Members.profile(viewer.ID).CashPoints.intValue());
    }

    /** The next dialog that asks something (not a progress dialog). */
    private static AlertDialog latestDialog(AlertDialog before) throws Exception {
        Fixture.idleUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to keep a loading spinner from
            // counting. The before check stops the same dialog from being returned twice, and
            // isShowing skips dismissed ones.
            return latest != null && latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        // Reads the latest dialog again after the wait, on the assumption that nothing newer
        // appeared in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void youtubeLinkPlaysTheStreamItsVideoInfoNames() throws Exception {
        // the app asks YouTube's video info at the manifest's YOUTUBE_URL: here the replacement server
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The string returned by TestServer.start forms the host part of the URL. The metadata is
        // changed before any post is watched.
        info.applicationInfo.metaData.putString("YOUTUBE_URL", "http://" + TestServer.start() + "/youtube/get_video_info");

        // An unknown video ID is still posted and opened. The known link includes a time
        // parameter.
        HLSPlayerActivity unknown = Fixture.watch(channel, Fixture.post(channel.ID, "pageurl", "https://youtu.be/nosuch"));
        HLSPlayerActivity known = Fixture.watch(channel,
                Fixture.post(channel.ID, "pageurl", "https://www.youtube.com/watch?v=M7lc1UVf-VE&t=3"));
        IjkVideoView video = known.findViewById(R.id.video_view);
        Fixture.idleUntil(video::isPlaying);
        // The unknown one is checked only after the known one plays, so it has had the same time
        // to start and still has not.
        assertFalse(((IjkVideoView) unknown.findViewById(R.id.video_view)).isPlaying());
    }
}
