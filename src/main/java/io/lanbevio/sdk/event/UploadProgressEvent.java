package io.lanbevio.sdk.event;

import com.garmeren.android.model.Chat;

/**
 * Upload progress of a recorded broadcast: text is the progress line to show, or null when there
 * is no progress line to show.
 */
public class UploadProgressEvent {
    public Chat chat;
    public String text;

    /**
     * Both fields stay public and writable after construction.
     */
    public UploadProgressEvent(Chat chat, String text) {
        this.chat = chat;
        this.text = text;
    }
}
