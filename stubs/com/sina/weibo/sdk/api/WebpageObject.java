// Plain stand-in for the WebpageObject class of the Weibo SDK (com.sina.weibo.sdk.api), which the
// package registry does not serve: only the part of it this app uses.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A web page to share: id, title, description, link, default status text and a thumbnail.
 */
public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
    /** The thumbnail as JPEG bytes. */
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
