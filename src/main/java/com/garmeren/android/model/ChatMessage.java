package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A chat of a room stored locally: content is the Chat as JSON, id its ID and time its
 * ModifyTime.
 */
public class ChatMessage extends Model {
    /**
     * The Chat's own ID, separate from the row id the Model assigns.
     */
    @Column(name = "id")
    public Long id;
    @Column(name = "roomid")
    public Long roomId;
    @Column(name = "content")
    public String content;
    @Column(name = "time")
    public Long time;
}
