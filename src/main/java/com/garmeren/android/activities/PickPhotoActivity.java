package com.garmeren.android.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose up to maxCount photos with the system's picker and hands back copies the
 * app owns, "<time>-<n>.img" in the picture folder, as the String[] extra "photos". The copies are
 * the callers' to upload and delete, and the ".img" ending is how they tell a photo from a video.
 * pickPhotoForBroadcast opens the picture post form of the posts channel with the first photo
 * instead of returning it.
 */
public class PickPhotoActivity extends DefaultActivity {
    private static final int REQUEST_PICK = 1;

    protected int maxCount;

    public static void pickPhoto(Activity activity, int maxCount) {
        pickPhoto(activity, 2, maxCount);
    }

    public static void pickPhoto(Activity activity, int requestCode, int maxCount) {
        Intent intent = new Intent(activity, PickPhotoActivity.class);
        intent.putExtra("maxCount", maxCount);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void pickPhotoForBroadcast(Activity activity, int maxCount) {
        Intent intent = new Intent(activity, PickPhotoActivity.class);
        intent.putExtra("maxCount", maxCount);
        intent.putExtra("broadcast", true);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = getIntent().getIntExtra("maxCount", 1);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType(getMimeType());
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
            startActivityForResult(Intent.createChooser(pick, getString(R.string.select)), REQUEST_PICK);
        }
    }

    protected String getMimeType() {
        return "image/*";
    }

    /**
     * The name of the copy of the index-th chosen item.
     */
    protected File getTarget(Uri uri, int index) {
        return FileUtil.getFile("picture", System.currentTimeMillis() + "-" + index + ".img");
    }

    /**
     * Hands the copies on and closes the screen.
     */
    protected void deliver(String[] paths) {
        if (getIntent().getBooleanExtra("broadcast", false)) {
            ChatFormActivity.doPictureForm(this, AppConfiguration.get().postId, paths[0]);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("photos", paths));
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        final List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && uris.size() < maxCount; i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Copying a video can take a while, so it runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                final List<String> paths = new ArrayList<>();
                for (int i = 0; i < uris.size(); i++) {
                    File target = getTarget(uris.get(i), i);
                    if (copy(uris.get(i), target)) {
                        paths.add(target.getAbsolutePath());
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (paths.isEmpty()) {
                            Toast.makeText(PickPhotoActivity.this, R.string.tip_operation_failed, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            deliver(paths.toArray(new String[paths.size()]));
                        }
                    }
                });
            }
        }.start();
    }

    private boolean copy(Uri uri, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
