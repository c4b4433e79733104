/*
 * Tests ContainerActivity in several modes, each picked by an int that its starter passes. Tests
 * start the screen from a host activity through the ItemTestSupport helpers, then read its views
 * or the intents it starts. An item's image opens full screen and closes on a tap, and the QR
 * card's bitmap decodes back to its link. A scanned sign-in link leads to AccountActivity, an
 * entered text comes back to its caller, and an empty one is refused.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.model.Chat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static com.garmeren.android.activities.ItemTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens ContainerActivity hosts: an image full screen, a QR card and its scan, a text to enter. */
@RunWith(RobolectricTestRunner.class)
public class ContainerActivityTest {
    /**
     * Server address as host:port, the value TestServer.start returns.
     */
    private String host;

    @Before
    public void setUp() {
        // Starts the replacement server and loads the launch configuration before each test.
        host = TestServer.start();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 64x48 all-black PNG, used as image content to upload and as the byte array the QR card
        // is given.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static Callable<Boolean> hasImage(final ImageView view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view holds a BitmapDrawable once the image is loaded and set; until then the
                // caller keeps waiting.
                return view.getDrawable() instanceof BitmapDrawable;
            }
        };
    }

    @Test
    public void anItemsImageOpensFullScreen() throws Exception {
        String url = "http://" + host + "/s3/pictures/sunset.png";
        // Uploads the PNG with PUT so the chat's URL serves a real image; 200 confirms the server
        // took it.
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream body = put.getOutputStream()) {
            body.write(png());
        }
        assertEquals(200, put.getResponseCode());
        signUp("Cy");
        Chat chat = postChat("Sunset", "", url);
        Activity timeline = host();
        ItemActivity.goActivity(timeline, chat.FollowingID, chat.ID);
        final ItemActivity item = started(timeline, ItemActivity.class);
        // The item page fills its views asynchronously, so the test waits for the image view
        // before clicking it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item.findViewById(R.id.item_image_view) != null;
            }
        });
        item.findViewById(R.id.item_image_view).performClick();

        ContainerActivity screen = started(item, ContainerActivity.class);
        assertEquals(4, screen.getIntent().getIntExtra("type", 0));
        // Waits for the full-screen view to load the image from the server.
        waitUntil(hasImage((ImageView) screen.findViewById(R.id.networkDemo_photoView)));
        screen.findViewById(R.id.networkDemo_photoView).performClick();
        // A tap on the full-screen image closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRoomsQrCardCarriesTheRoomLink() throws Exception {
        Activity room = host();
        ContainerActivity.go(room, 3, "Book club", "croom://42+", png());
        ContainerActivity screen = started(room, ContainerActivity.class);
        ImageView code = (ImageView) screen.findViewById(R.id.image_view);
        waitUntil(hasImage(code));
        // Reads the shown code's pixels and decodes them with ZXing's QR reader, so the test
        // checks what the code carries, not just that an image is there.
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("croom://42+", text);
    }

    @Test
    public void aCodeScannedFromTheQrCardGoesToTheSignInConfirmation() throws Exception {
        Activity room = host();
        ContainerActivity.go(room, 3, "Book club", "croom://42+", png());
        ContainerActivity screen = started(room, ContainerActivity.class);
        shadowOf(screen).clickMenuItem(R.id.action_option);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        String url = "http://" + host + "/prg/webservice?action=qrsignin&key=k1";
        // Hands back a scan result as CaptureActivity would, with the read text in the "result"
        // extra.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", url));
        Intent confirm = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(AccountActivity.QRCODE_SIGNIN, confirm.getIntExtra("SCREEN", -1));
        assertEquals(url, confirm.getStringExtra("URL"));
    }

    private ContainerActivity enterText(Activity caller) {
        // Asks for the text screen with request code 18 and "old words" as its starting text.
        ContainerActivity.goForResult(caller, 9, 18, "Edit", "Your text", "old words");
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(18, request.requestCode);
        // The shadow only records the start, so the screen is built from the recorded intent.
        return Robolectric.buildActivity(ContainerActivity.class, request.intent).setup().get();
    }

    @Test
    public void anEnteredTextComesBackToTheCaller() {
        ContainerActivity screen = enterText(host());
        EditText box = (EditText) screen.findViewById(R.id.text_box);
        assertEquals("old words", box.getText().toString());
        box.setText("new words");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        // Done finishes the screen with RESULT_OK and the box's text in the "text" extra.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("new words", result.getStringExtra("text"));
    }

    @Test
    public void anEmptyTextIsRefusedAndTheScreenStays() {
        ContainerActivity screen = enterText(host());
        ((EditText) screen.findViewById(R.id.text_box)).setText("");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        // An empty box keeps the screen open and only shows a toast.
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.tip_please_enter_text), ShadowToast.getTextOfLatestToast());
    }
}
