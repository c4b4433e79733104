/*
 * The plugins are exercised under Robolectric: ShareHelper's share picker for each target tile,
 * the Weibo result screen, the Getui push service and AdsProxy's ad fallback. shareTo opens the
 * picker, takes the latest popup window and clicks the tile whose tag equals the target number.
 * Each share then waits, by sleeping and idling the main looper, until a static SENT list, a
 * started activity or a notification shows the result. The push test feeds two payloads to
 * GetuiIntentService, then checks each notification's intent extras and that both message ids
 * reach PushManager.FEEDBACK.
 */
package com.garmeren.android.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.amazon.device.ads.AdLayout;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.plugin.getui.GetuiIntentService;
import com.garmeren.android.plugin.weibo.WeiboShareActivity;
import com.garmeren.android.utils.ShareHelper;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share, pay, push and ads through the plugins. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Builds a new ShareEntry on each call, so fields set on one share (image, localImage) never
     * carry into a later share.
     */
    private static ShareEntry post() {
        return new ShareEntry(5, "Night market", "Stalls open till late", "http://example.test/p/7", null, "Ann", null);
    }

    /** Opens the share picker and taps the tile for target. */
    private static void shareTo(Activity activity, ShareEntry entry, int target) {
        ShareHelper.sendShare(activity, entry);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup tiles = (ViewGroup) popup.getContentView().findViewById(R.id.mode_container);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Comparing through Integer.valueOf(target).equals skips tiles whose tag is null or
            // not an Integer; the first match is clicked and the method returns.
            if (Integer.valueOf(target).equals(tiles.getChildAt(i).getTag())) {
                tiles.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test if no tile carries the target's tag.
        throw new AssertionError("no tile " + target);
    }

    @Test
    public void aPostIsSharedToEachTarget() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The SENT lists are static fields that outlive a single share, so they are cleared to
        // make the counts below start from zero.
        WeiboShareSDK.SENT.clear();
        TweetComposer.SENT.clear();
        Activity activity = Robolectric.setupActivity(Activity.class);

        // WeChat goes through the served SDK, which finds no WeChat app here and sends nothing
        shareTo(activity, post(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity may have been started by the first share.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the post's picture is an image URL, as the app's shares carry it
        String host = TestServer.start();
        ShareEntry withPicture = post();
        // The server's host appears twice, once as the URL's server and once as a path segment
        // after /s3/.
        withPicture.image = "http://" + host + "/s3/" + host + "/share/picture.jpg";
        // The picture is first stored with a PUT of "pixels", which must answer 200, so that the
        // share can load it.
        HttpURLConnection upload = (HttpURLConnection) new URL(withPicture.image).openConnection();
        upload.setRequestMethod("PUT");
        upload.setDoOutput(true);
        upload.getOutputStream().write("pixels".getBytes("UTF-8"));
        assertEquals(200, upload.getResponseCode());
        shareTo(activity, withPicture, 1);
        for (int i = 0; i < 50 && WeiboShareSDK.SENT.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, WeiboShareSDK.SENT.size());
        assertEquals("Night market", WeiboShareSDK.SENT.get(0).multiMessage.mediaObject.title);
        assertEquals("http://example.test/p/7", WeiboShareSDK.SENT.get(0).multiMessage.mediaObject.actionUrl);
        // A non-null thumbData shows that the picture was loaded into the message.
        assertNotNull(WeiboShareSDK.SENT.get(0).multiMessage.mediaObject.thumbData);
        // a post with no picture is sent too, with no image
        shareTo(activity, post(), 1);
        for (int i = 0; i < 50 && WeiboShareSDK.SENT.size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, WeiboShareSDK.SENT.size());

        shareTo(activity, post(), 3);
        Intent tweet = null;
        for (int i = 0; i < 50 && tweet == null; i++) {
            Thread.sleep(100);
            tweet = shadowOf(activity).getNextStartedActivity();
        }
        // The tweet's text is the title, a space, and the post's URL.
        assertEquals("Night market http://example.test/p/7", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, TweetComposer.SENT.size());
        // a picture that can't be loaded leaves the tweet without one
        ShareEntry lost = post();
        lost.localImage = new File("no-such-picture.jpg").getAbsolutePath();
        shareTo(activity, lost, 3);
        // This wait only sleeps and does not idle the main looper, so it depends on the second
        // tweet being recorded off the main looper's queue.
        for (int i = 0; i < 50 && TweetComposer.SENT.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, TweetComposer.SENT.size());
        // The intent started by the second tweet is discarded here, so the Facebook loop below
        // sees only its own started activity.
        shadowOf(activity).getNextStartedActivity();

        // Facebook's share screen opens for a post with no picture too (one share: the SDK's
        // initialisation, which each share runs, can deadlock with its own version lookup)
        shareTo(activity, post(), 2);
        Intent facebook = null;
        for (int i = 0; i < 50 && facebook == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            facebook = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(facebook);
        assertEquals("com.facebook.FacebookActivity", facebook.getComponent().getClassName());

        shareTo(activity, post(), 5);
        // Read with no wait, so target 5's chooser must be started within the click itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND that carries the URL as its text and the title as its
        // subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://example.test/p/7", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Night market", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theWeiboClientsShareResultIsShown() {
        Intent result = new Intent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, 0);
        // Only create() is run, and the result extra with error code 0 is enough for the toast and
        // the finish to happen there.
        WeiboShareActivity screen = Robolectric.buildActivity(WeiboShareActivity.class, result).create().get();
        assertEquals("Weibo share success", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    private static void push(String payload, String id) throws Exception {
        // The message id comes from the id argument and the payload is sent as UTF-8 bytes; it is
        // later matched against the feedback list.
        GTTransmitMessage message = new GTTransmitMessage("app", "task1", id, payload.getBytes("UTF-8"), "com.garmeren.garmeren", "cid");
        // Each push builds and starts its own service instance with start id 1.
        Robolectric.buildService(GetuiIntentService.class, new Intent()
                .putExtra(GTIntentService.EXTRA_TYPE, GTIntentService.TYPE_MESSAGE_DATA)
                .putExtra(GTIntentService.EXTRA_MESSAGE, message)).create().startCommand(0, 1);
    }

    @Test
    public void eachPushMessageShowsANotificationThatOpensItsItem() throws Exception {
        AppConfiguration.get().GID = 1;
        // As the assertions below read the payload: iid becomes itemId, id becomes eventId, ity
        // becomes itemType, and the alert becomes the content text.
        push("{\"id\":5,\"iid\":77,\"ity\":2,\"aps\":{\"alert\":\"Ann replied\",\"sound\":\"default\"}}", "msg1");
        push("{\"id\":6,\"iid\":78,\"ity\":2,\"aps\":{\"alert\":\"Bo replied\",\"sound\":\"default\"}}", "msg2");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(manager).getAllNotifications().size() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the second push is added next to the first, and each opens its own item
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The content text decides which payload a notification came from: "Ann replied"
            // expects item 77 and event 5, otherwise item 78 and event 6.
            boolean first = "Ann replied".equals(shadowOf(notification).getContentText());
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("notification", false));
            assertEquals(first ? 77L : 78L, open.getLongExtra("itemId", 0));
            assertEquals(first ? 5L : 6L, open.getLongExtra("eventId", 0));
            assertEquals(2, open.getIntExtra("itemType", 0));
        }
        // each message is acknowledged (the two services' threads may do so in either order)
        List<String> acknowledged = new ArrayList<>();
        // The loop walks a copy of FEEDBACK, so entries added by the service threads while it runs
        // do not disturb the iteration.
        for (PushManager.Feedback feedback : new ArrayList<>(PushManager.FEEDBACK)) {
            acknowledged.add(feedback.messageId);
        }
        assertTrue(acknowledged.containsAll(Arrays.asList("msg1", "msg2")));
    }

    @Test
    public void aFailedGoogleAdGivesItsPlaceToOneAmazonAd() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        new AdsProxy().insertAds(activity, container, 0);
        // Two seconds of main-looper time let any delayed ad tasks run before the container is
        // checked for exactly one AdLayout child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdLayout);
    }
}
