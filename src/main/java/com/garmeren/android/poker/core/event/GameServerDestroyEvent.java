package com.garmeren.android.poker.core.event;

/**
 * Tells the game UI that the game room is closed, so the room turns into a replay.
 */
public class GameServerDestroyEvent {
}
