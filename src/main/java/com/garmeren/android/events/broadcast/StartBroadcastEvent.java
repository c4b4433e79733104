/*
 * Groups nine values passed to the constructor with six more public fields that callers fill in
 * afterwards.
 */
package com.garmeren.android.events.broadcast;

public class StartBroadcastEvent {
    public String title;
    public String coverPath;
    public String shopUrl;
    public int filter;
    public int recordMode;
    public boolean canComment;
    public boolean canDownload;
    public boolean withLocation;
    public boolean isPrivate;
    /**
     * Starts at 0 unless a caller assigns it; the constructor never touches it.
     */
    public float quality = 0;
    /**
     * These five strings stay null until assigned directly, since no constructor parameter covers
     * them.
     */
    public String point;
    public String cashpoint;
    public String tag;
    public String content;
    public String passcode;

    public StartBroadcastEvent(String title, String coverPath, String shopUrl, int filter, int recordMode, boolean canComment, boolean canDownload, boolean withLocation, boolean isPrivate) {
        this.title = title;
        this.coverPath = coverPath;
        this.shopUrl = shopUrl;
        this.filter = filter;
        this.recordMode = recordMode;
        this.canComment = canComment;
        this.canDownload = canDownload;
        this.withLocation = withLocation;
        this.isPrivate = isPrivate;
    }
}
