package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A presigned URL kept for an original URL, with the time it was signed.
 */
public class SignedURL extends Model {
    @Column(name = "url")
    public String url;
    /**
     * The presigned form of url, used in its place.
     */
    @Column(name = "sign")
    public String sign;
    @Column(name = "time")
    public long time;

    /**
     * ActiveAndroid builds rows through this constructor.
     */
    public SignedURL() {
    }

    public SignedURL(String url, String sign, long time) {
        this.url = url;
        this.sign = sign;
        this.time = time;
    }
}
