package com.garmeren.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.garmeren.android.R;
import com.garmeren.android.view.audio.entry.AudioEntry;
import com.garmeren.android.view.audio.service.LocalMusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music picker: the device's songs, a preview through the music service, the chosen song. */
@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    /** The device's media store: one song of 900 kB and one clip too small to be listed. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, selection, arguments and order are ignored, and the cursor takes the
            // caller's column names. Each row has ten values, so the projection must name ten
            // columns in this value order, or addRow throws.
            MatrixCursor rows = new MatrixCursor(projection);
            // Row ID 5 is the song: 180000 duration and size "900000". The beep row below has 1000
            // and "8000".
            rows.addRow(new Object[]{5, "song.mp3", "Song", 180000, "Ann", "Album", "2019", "audio/mpeg", "900000", "/sdcard/song.mp3"});
            rows.addRow(new Object[]{6, "beep.mp3", "Beep", 1000, "Ann", "Album", "2019", "audio/mpeg", "8000", "/sdcard/beep.mp3"});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // This provider supports only queries, so the type and every write return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aSongIsPreviewedAndChosen() throws Exception {
        // Registering under MediaStore.AUTHORITY sends queries for media URIs to this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        final LocalMusicPlayService service = Robolectric.setupService(LocalMusicPlayService.class);
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), LocalMusicPlayService.class);
        // The bind intent is mapped to this service's binder, so the picker drives the same
        // instance the test checks with isPlaying.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), LocalMusicPlayService.class), service.onBind(bind));
        // The URI uses ID 5, the song row's ID, so it matches what the picker plays.
        Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 5);
        // The media info gives a 180000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), song),
                new ShadowMediaPlayer.MediaInfo(180000, 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("type", ContainerActivity.TYPE_LOCAL_MUSIC).putExtra("title", "Music");
        final ContainerActivity picker = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        // One child means the beep row was left out and only the song is listed.
        final RecyclerView list = (RecyclerView) picker.findViewById(R.id.list_view);
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });

        // The play icon previews the song without choosing it.
        list.getChildAt(0).findViewById(R.id.iv_play).performClick();
        Accounts.until(new Callable<Boolean>() {
            public Boolean call() {
                return service.isPlaying();
            }
        });

        // Tapping the row itself chooses the song and ends the picker.
        list.getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("song.mp3", ((AudioEntry) shadow.getResultIntent().getSerializableExtra("audio")).fileName);
        assertTrue(picker.isFinishing());
    }
}
