package com.garmeren.android.utils.factory;

import android.app.Activity;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.module.gram.GramCardHolder;
import com.garmeren.module.zorro.PhotoCardHolder;
import com.garmeren.module.zorro.TextCardHolder;

/**
 * Picks the card for a chat in the card pager: polls (type 50) get the text poll card when their
 * Radius is 0 and the photo poll card otherwise (photo polls are posted with geocode "0,0,1");
 * every other chat gets the gram card.
 */
public class CardHolderFactory {
    public static final int TYPE_POLL = 50;

    public CardDeforeHolder getHolder(Chat chat, Activity activity, ViewGroup container, Long channelId) {
        // Only Type separates polls from grams. Radius is checked for polls alone, so a non-poll
        // chat with Radius 0 still gets the gram card.
        if (chat.Type == TYPE_POLL) {
            // Any Radius other than 0 gives the photo poll card.
            if (chat.Radius == 0) {
                return new TextCardHolder(activity, container, channelId, chat);
            }
            return new PhotoCardHolder(activity, container, channelId, chat);
        }
        return new GramCardHolder(activity, container, channelId, chat);
    }
}
