package com.garmeren.android.common.player;

/**
 * Tells the broadcast UI that the player UI's close button was clicked.
 */
public class ClickCloseEventFromPlayerUI {
}
