package com.garmeren.android.events;

import android.widget.ImageView;

import com.garmeren.android.model.Chat;

/**
 * Pairs a Chat with an ImageView; the view stays referenced for as long as the event object is.
 */
public class ToFavChatItemEvent {
    public Chat chat;
    public ImageView imageView;

    public ToFavChatItemEvent(Chat chat, ImageView imageView){
        this.chat = chat;
        this.imageView = imageView;
    }
}
