/*
 * Opens the Twitter tweet composer filled in with an entry's title, link and picture. sendShare
 * starts Fabric with a TwitterCore and the TweetComposer kit. A background thread then polls
 * Fabric every 100 ms for up to 100 passes, and once Fabric is initialized it builds the composer
 * and shows it. Any picture is first downloaded or decoded with Picasso and written to a temporary
 * file, and that file's URI is attached. If Fabric stays uninitialized through all passes, nothing
 * is shown.
 */
package com.garmeren.android.plugin.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareSDKCore implements ShareCore {
    private final static String TAG = "TwitterShareCore";

    @Override
    public void sendShare(Activity activity, final ShareEntry entry) {
        String key = SystemUtil.getApplicationMetaData(activity, "TWITTER_KEY");
        String secret = SystemUtil.getApplicationMetaData(activity, "TWITTER_SECRET");
        TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret);
        TwitterCore core = new TwitterCore(authConfig);
        Fabric.with(activity, core, new TweetComposer());
        new Thread() {
            public void run() {
                // Both kinds of failed pass, Fabric not yet ready and a build that threw, draw on
                // the same budget of 100.
                for(int tryCount=0;tryCount<100;tryCount++) {
                    if (!Fabric.isInitialized()) {
                        try {
                            sleep(100);
                            CLog.i(TAG, "wait 0.1s");
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                    else {
                        // on failure the share is retried until the attempts run out
                        try {
                            File imagefile = null;
                            // A remote image takes precedence, and localImage is used only when
                            // image is empty. Picasso's get() blocks, so this must stay off the UI
                            // thread. A picture that can't be loaded leaves the tweet without one.
                            try {
                                if (!TextUtils.isEmpty(entry.image)) {
                                    Bitmap bitmap = Picasso.with(activity).load(entry.image).get();
                                    // Both branches write to the TMP directory under the name
                                    // "tmp" plus whatever FileUtil.getEXT returns for the source,
                                    // so a picture from the same kind of source overwrites the one
                                    // from the previous share.
                                    File dir = FileUtil.getDirectory("TMP");
                                    dir.mkdirs();
                                    imagefile = new File(dir, "tmp" + FileUtil.getEXT(entry.image));
                                    FileUtil.saveBitmap(bitmap, imagefile);
                                }
                                else if(!TextUtils.isEmpty(entry.localImage))
                                {
                                    File fileinput=new File(entry.localImage);
                                    Bitmap bitmap = Picasso.with(activity).load(fileinput).get();
                                    File dir = FileUtil.getDirectory("TMP");
                                    dir.mkdirs();
                                    imagefile = new File(dir, "tmp" + FileUtil.getEXT(entry.localImage));
                                    FileUtil.saveBitmap(bitmap, imagefile);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // A malformed entry.url throws MalformedURLException. That
                            // exception is caught below and the share is retried.
                            TweetComposer.Builder builder = new TweetComposer.Builder(activity)
                                    .text(entry.title);
                            if (!TextUtils.isEmpty(entry.url)) {
                                builder.url(new URL(entry.url));
                            }

                            // Without a saved file the tweet carries only the text and, if
                            // present, the link.
                            if (imagefile != null) {
                                Uri uri = Uri.fromFile(imagefile);
                                builder.image(uri);
                            }

                            // Returning ends the thread after one composer launch, so the loop
                            // does not show it again.
                            builder.show();
                            return;
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }


    @Override
    public void sendSilent(Activity activity, ShareEntry entry) {

    }
}
