// Plain stand-in for the OcrCaptureActivity of the OCR capture module (com.ocrlibrary), which the
// package registry does not serve: only the part of it this app uses. There is no camera text
// recognition behind it: the screen closes at once.
package com.ocrlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The camera screen that reads text for a room.
 */
public class OcrCaptureActivity extends Activity {
    public static final String EXTRA_ROOM_ID = "roomId";
    public static final String EXTRA_FOLLOWING_ID = "followingId";

    /** Opens the capture screen for the room and the account it follows. */
    public static void goActivity(Activity activity, Long roomId, Long followingId) {
        Intent intent = new Intent(activity, OcrCaptureActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_FOLLOWING_ID, followingId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
