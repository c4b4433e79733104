package com.garmeren.android.common.player;

/**
 * Tells the broadcast UI that the player UI's share button was clicked.
 */
public class ClickShareEventFromPlayerUI {
}
