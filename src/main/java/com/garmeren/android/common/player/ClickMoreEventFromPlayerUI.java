package com.garmeren.android.common.player;

/**
 * Tells the broadcast UI that the player UI's more button was clicked.
 */
public class ClickMoreEventFromPlayerUI {
}
