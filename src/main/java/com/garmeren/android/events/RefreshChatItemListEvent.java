package com.garmeren.android.events;

/**
 * Asks the section timeline to reload its chats.
 */
public class RefreshChatItemListEvent {
}
