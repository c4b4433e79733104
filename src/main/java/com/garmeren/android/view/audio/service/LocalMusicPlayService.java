/*
 * Runs a single MediaPlayer inside a bound service and hands callers the service itself through
 * the binder. play resets the player and prepares the new source in the background, starting it
 * once ready; prepared stays false until then, and while it is false start and pause do nothing
 * and isPlaying reports false.
 */
package com.garmeren.android.view.audio.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.garmeren.android.utils.CLog;

import java.io.IOException;

/**
 * A bound service that plays local music with one MediaPlayer; clients reach it through the
 * binder as a MusicPlayInterface.
 */
public class LocalMusicPlayService extends Service implements MusicPlayInterface {
    private static final String TAG = "LocalMusicPlayService";

    private MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean prepared;
    /**
     * Kept so each new track starts at the last volume set.
     */
    private float volume = 1.0f;
    private LocalMusicPlayBinder binder = new LocalMusicPlayBinder();

    public class LocalMusicPlayBinder extends Binder {
        public MusicPlayInterface getService() {
            return LocalMusicPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void play(Uri uri) {
        // Cleared first so calls made while the new source loads leave the player alone.
        prepared = false;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(this, uri);
        } catch (IOException e) {
            CLog.e(TAG, "cannot play " + uri + ": " + e);
            // The player stays reset and prepared stays false, so start and pause do nothing.
            return;
        }
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.start();
            }
        });
        mediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void changePlayState(Uri uri, boolean sameTrack) {
        if (!sameTrack) {
            play(uri);
        } else if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player; it is not used after this.
        mediaPlayer.release();
    }
}
