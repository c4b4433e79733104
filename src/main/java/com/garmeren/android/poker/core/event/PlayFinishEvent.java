package com.garmeren.android.poker.core.event;

/**
 * Tells the game player that the replayed game is over.
 */
public class PlayFinishEvent {
}
