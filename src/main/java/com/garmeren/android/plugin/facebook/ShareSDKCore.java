/*
 * Shares a link post through the Facebook share dialog. sendShare initializes the Facebook SDK on
 * every call and builds and shows the dialog only from the init callback; sendSilent does nothing.
 */
package com.garmeren.android.plugin.facebook;

import android.app.Activity;
import android.net.Uri;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class ShareSDKCore implements ShareCore {

    private static final String TAG = "FacebookShareCore";

    @Override
    public void sendShare(final Activity activity, final ShareEntry entry) {
        // All the work happens inside this callback, so no dialog appears until initialization
        // completes, and the caller gets no result either way.
        FacebookSdk.sdkInitialize(activity.getApplicationContext() , new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {

                // If the SDK is not initialized or the dialog cannot show link content, the call
                // ends without showing anything.
                if(FacebookSdk.isInitialized()) {
                    if (ShareDialog.canShow(ShareLinkContent.class)) {

                        // A post with no picture is shared without an image; entry.url is expected
                        // to be set.
                        final ShareLinkContent content = new ShareLinkContent.Builder()
                                .setImageUrl(entry.image == null ? null : Uri.parse(entry.image))
                                .setContentTitle(entry.title)
                                .setContentDescription(entry.content)
                                .setContentUrl(Uri.parse(entry.url)).build();

                        ShareDialog shareDialog = new ShareDialog(activity);
                        shareDialog.show(content);
                    }
                }
            }
        });
    }

    @Override
    public void sendSilent(Activity activity, ShareEntry entry) {

    }
}
