/*
 * Carries one Chat, stored in the public item field.
 */
package com.garmeren.android.events;

import com.garmeren.android.model.Chat;

public class SelectItemEvent {
    public Chat item;

    public SelectItemEvent(Chat item) {
        this.item = item;
    }
}
