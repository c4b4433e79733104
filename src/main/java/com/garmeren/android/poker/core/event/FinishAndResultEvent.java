package com.garmeren.android.poker.core.event;

/**
 * Tells the game activity that the game is over, so it shows the result.
 */
public class FinishAndResultEvent {
}
