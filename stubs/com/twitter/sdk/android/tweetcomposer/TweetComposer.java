// Plain stand-in for the TweetComposer kit of the Twitter SDK
// (com.twitter.sdk.android.tweetcomposer), which the package registry does not serve: only the part
// of it this app uses. Every tweet shown is recorded in SENT.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Kit;

/**
 * The tweet composer kit.
 */
public class TweetComposer extends Kit {
    /** Every tweet shown, oldest first. */
    public static final List<Builder> SENT = Collections.synchronizedList(new ArrayList<Builder>());

    public TweetComposer() {
    }

    /**
     * Builds a tweet of text, link and image. show() records it and hands it to whatever app
     * takes ACTION_SEND, where the user finishes it.
     */
    public static class Builder {
        private final Context mContext;
        private String mText;
        private URL mUrl;
        private Uri mImage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder url(URL url) {
            mUrl = url;
            return this;
        }

        public Builder image(Uri imageUri) {
            mImage = imageUri;
            return this;
        }

        public String getText() {
            return mText;
        }

        public URL getUrl() {
            return mUrl;
        }

        public Uri getImage() {
            return mImage;
        }

        public void show() {
            // Any app taking ACTION_SEND gets the tweet here; the SDK's show() aims at the Twitter
            // app first and falls back to a web intent.
            SENT.add(this);
            StringBuilder text = new StringBuilder();
            if (mText != null) {
                text.append(mText);
            }
            if (mUrl != null) {
                text.append(text.length() > 0 ? " " : "").append(mUrl);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            if (mImage != null) {
                intent.putExtra(Intent.EXTRA_STREAM, mImage);
                intent.setType("image/*");
            } else {
                intent.setType("text/plain");
            }
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app takes the tweet; it stays recorded only.
            }
        }
    }
}
