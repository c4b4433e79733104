package com.garmeren.android.view.audio.service;

import android.net.Uri;

/**
 * Plays one local track at a time: previews in the music picker and background music under a
 * broadcast.
 */
public interface MusicPlayInterface {
    /**
     * Stops the current track and loads uri; sound begins only once preparing finishes,
     * asynchronously.
     */
    void play(Uri uri);

    /**
     * Resumes the paused track, if there is one.
     */
    void start();

    /**
     * Does nothing unless a track is prepared and playing.
     */
    void pause();

    boolean isPlaying();

    /**
     * From 0 (silent) to 1 (full); kept for later tracks too.
     */
    void setVolume(float volume);

    /**
     * For the track already loaded (sameTrack) toggles between playing and paused; otherwise plays
     * the new track.
     */
    void changePlayState(Uri uri, boolean sameTrack);
}
