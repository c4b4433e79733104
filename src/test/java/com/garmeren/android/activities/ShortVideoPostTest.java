/*
 * Robolectric tests for the two video paths of ChatFormActivity: remuxing a linked video and
 * posting a local short video. Both fake a clip length of 2500 ms through
 * ShadowMediaMetadataRetriever and fill in the form. Both then call postsAReplayPlaylist. It
 * clicks done, waits for the form to finish, finds the new chat in the user's post channel, and
 * checks that its playlist is a finished replay whose every segment can be read.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestServer;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A short video post: compressed before upload, cut into one-second segments, posted as a replay playlist. */
@RunWith(RobolectricTestRunner.class)
public class ShortVideoPostTest {

    /** A remux post: the video at the link is cut into segments and posted the same way. */
    @Test
    public void aLinkedVideoIsRemuxedIntoSegmentsAndPosted() throws Exception {
        Posting.signUp();
        // TestServer.start returns the host and port, and the clip is stored under an /s3/clips
        // path on that server.
        String link = "http://" + TestServer.start() + "/s3/clips/remux.mp4";
        HttpURLConnection put = (HttpURLConnection) new URL(link).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // 30000 zero bytes are enough, because the duration comes from the faked metadata, not
        // from the file.
        put.getOutputStream().write(new byte[30000]);
        // A 200 response confirms the clip is stored before the form is asked to fetch it.
        assertEquals(200, put.getResponseCode());
        // The shadow answers only for the exact key registered, so the duration is keyed by the
        // link string itself.
        ShadowMediaMetadataRetriever.addMetadata(link, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ChatFormActivity.doRemuxForm(home, AppConfiguration.get().postId);
        final ChatFormActivity form = Robolectric.buildActivity(ChatFormActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.link_edit_box)).setText(link);
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("Remuxed");
        postsAReplayPlaylist(form, c -> "Remuxed".equals(c.Message));
    }

    @Test
    public void aShortVideoIsCompressedCutIntoSegmentsAndPosted() throws Exception {
        Posting.signUp();
        File clip = File.createTempFile("clip", ".mp4");
        FileOutputStream out = new FileOutputStream(clip);
        out.write(new byte[30000]);
        out.close();
        // the compressed copy the segmenter reads lasts 2.5 s
        String compressed = new File(FileUtil.getDirectory("cache"), "compress.mp4").getAbsolutePath();
        // This key is the absolute path of compress.mp4 in the cache directory, not the original
        // clip's path.
        ShadowMediaMetadataRetriever.addMetadata(compressed, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The clip's absolute path is passed to the form along with the user's post channel id.
        ChatFormActivity.doShortVideoForm(home, AppConfiguration.get().postId, clip.getAbsolutePath());
        final ChatFormActivity form = Robolectric.buildActivity(ChatFormActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Clip");
        postsAReplayPlaylist(form, c -> "Clip".equals(c.Title));
    }

    // Sends the form and checks the post: a replay playlist, uploaded with every segment it names.
    private static void postsAReplayPlaylist(ChatFormActivity form, Predicate<Chat> which) throws Exception {
        shadowOf(form).clickMenuItem(R.id.action_done);
        Posting.until(form::isFinishing);

        Chat posted = null;
        // The last chat that matches the predicate is kept.
        for (Chat c : Posting.list(AppConfiguration.get().postId).chats) {
            if (which.test(c)) posted = c;
        }
        assertTrue(posted.PageUrl, posted.PageUrl.endsWith(posted.ID + "-vod.m3u8"));
        String playlist = Posting.read(posted.PageUrl);
        assertTrue(playlist, playlist.contains("#EXT-X-ENDLIST") && playlist.contains(".ts"));
        String folder = posted.PageUrl.substring(0, posted.PageUrl.lastIndexOf('/') + 1);
        for (String line : playlist.split("\n")) {
            // Lines that are neither empty nor tags are segment names, resolved against the
            // playlist's folder.
            if (!line.isEmpty() && !line.startsWith("#")) {
                // Each segment must return at least one character in Posting.read's single read.
                assertTrue(line, Posting.read(folder + line).length() > 0);
            }
        }
    }
}
