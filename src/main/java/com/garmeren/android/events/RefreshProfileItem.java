package com.garmeren.android.events;

/**
 * Carries a profile item the user edited: itemId says which item (1 to 10) and message is its new
 * text.
 */
public class RefreshProfileItem {
    /**
     * Items are numbered 1 to 10. No range check is made here.
     */
    public int itemId;
    public String message;

    public RefreshProfileItem(int itemId, String message) {
        this.itemId = itemId;
        this.message = message;
    }
}
