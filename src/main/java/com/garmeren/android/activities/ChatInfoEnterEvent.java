package com.garmeren.android.activities;

/**
 * Asks the home page to switch to its chat page.
 */
public class ChatInfoEnterEvent {
}
