package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.FileUtil;

import java.io.File;

/**
 * The photo picker for one video: hands back a copy, "<time>-0.mp4" in the video folder, as the
 * String[] extra "videos" (request 10), or opens the short video post form of the posts channel
 * with it (pickVideoForContent).
 */
public class PickVideoActivity extends PickPhotoActivity {

    public static void pickVideo(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PickVideoActivity.class), 10);
    }

    public static void pickVideoForContent(Activity activity) {
        activity.startActivity(new Intent(activity, PickVideoActivity.class).putExtra("broadcast", true));
    }

    @Override
    protected String getMimeType() {
        return "video/*";
    }

    @Override
    protected File getTarget(Uri uri, int index) {
        return FileUtil.getFile("video", System.currentTimeMillis() + "-" + index + ".mp4");
    }

    @Override
    protected void deliver(String[] paths) {
        if (getIntent().getBooleanExtra("broadcast", false)) {
            ChatFormActivity.doShortVideoForm(this, AppConfiguration.get().postId, paths[0]);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("videos", paths));
        }
        finish();
    }
}
