/*
 * Reuses PickPhotoActivity's picking and copying through three overrides: it accepts any MIME
 * type, names the target after the document's display name, and returns only the first copied
 * path.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.garmeren.android.utils.FileUtil;

import java.io.File;

/**
 * The photo picker for any one file: hands back a copy under the file's own name in the "file"
 * folder as the String extra "path" (request 31); the name becomes the message title.
 */
public class PickFileActivity extends PickPhotoActivity {

    public static void pickFile(Activity activity, int maxCount) {
        activity.startActivityForResult(new Intent(activity, PickFileActivity.class).putExtra("maxCount", maxCount), 31);
    }

    @Override
    protected String getMimeType() {
        return "*/*";
    }

    @Override
    protected File getTarget(Uri uri, int index) {
        // The last URI path segment is the fallback when the provider has no display-name row.
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name != null) {
            // Keeps the name a single path element: "a/b" becomes "a_b", while "." and ".." become
            // "_" and "__".
            name = name.replace('/', '_');
            if (name.equals(".") || name.equals("..")) {
                name = name.replace('.', '_');
            }
        }
        return FileUtil.getFile("file", name);
    }

    @Override
    protected void deliver(String[] paths) {
        // Only paths[0] is returned, whatever maxCount allowed.
        setResult(RESULT_OK, new Intent().putExtra("path", paths[0]));
        finish();
    }
}
