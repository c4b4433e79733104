// Plain stand-in for the native part of net.jalrivo.ffmpegwrapper.SegmentWrapper (the FFmpeg-based
// libFFmpegWrapper.so, which can't be had on the host): Robolectric instruments the class (so its
// System.loadLibrary is skipped) and runs these two methods in place of its native ones, keeping
// its Java code. robolectric.properties names it.
package com.garmeren.android.shadows;

import android.media.MediaMetadataRetriever;

import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;

import net.jalrivo.ffmpegwrapper.SegmentWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Cuts the input into segments without decoding it: the file's bytes are split evenly into one
 * piece per segment length of the input's duration (one piece when the duration is unknown), each
 * written beside the playlist as "&lt;playlist name without .m3u8&gt;&lt;n&gt;.ts", and the playlist
 * lists them and ends. A URL source is fetched first; if it can't be, nothing is written. Progress
 * is reported to the Java side in bytes written, as the native part does.
 */
@Implements(SegmentWrapper.class)
public class ShadowSegmentWrapper {
    /**
     * Ten seconds until nativeSetDuration sets another length.
     */
    private int segmentSeconds = 10;

    @Implementation
    protected void nativeSetDuration(int sec) {
        segmentSeconds = sec;
    }

    @Implementation
    protected void nativeCutSegment(String src, String dst) {
        File input = new File(src);
        // The "http" prefix also takes https sources.
        if (src.startsWith("http")) {
            try (InputStream in = new URL(src).openStream()) {
                input = File.createTempFile("remux", ".ts");
                Files.copy(in, input.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                return;
            }
        }
        long size = input.length();
        // The duration is read from src, not from the fetched copy. It is 0 when unknown, and that
        // gives a single piece.
        int durationMs = MediaUtil.getMediaProperty(src, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
        long segmentMs = segmentSeconds * 1000L;
        // Rounds up: 25 000 ms with 10 s segments gives 3 pieces.
        int count = durationMs > 0 ? (int) ((durationMs + segmentMs - 1) / segmentMs) : 1;
        // Rounds up too: 1 000 bytes in 3 pieces gives 334 each, so the last one is cut short at
        // the next step.
        long pieceSize = (size + count - 1) / Math.max(count, 1);
        // dst is taken to end in ".m3u8". Its last five characters are dropped to form each
        // segment's path.
        String base = dst.substring(0, dst.length() - ".m3u8".length());
        // Entries name segments without a directory, so the playlist must sit beside them.
        String baseName = new File(base).getName();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + segmentSeconds
                + "\n#EXT-X-MEDIA-SEQUENCE:0");
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        try (InputStream in = new FileInputStream(input)) {
            for (int i = 0; i < count; i++) {
                // Caps the last piece at what is left: 334, 334, then 332 for the example above.
                long left = Math.min(pieceSize, size - done);
                try (OutputStream out = new FileOutputStream(base + i + ".ts")) {
                    while (left > 0) {
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        // Stops a piece early if the file ends before its reported length.
                        if (n < 0)
                            break;
                        out.write(buffer, 0, n);
                        left -= n;
                        done += n;
                    }
                }
                // The last entry gets only the remainder: 25 s gives 10, 10 and 5. With no known
                // duration, each entry claims a full segment.
                double seconds = durationMs > 0 ? Math.min(segmentMs, durationMs - i * segmentMs) / 1000.0 : segmentSeconds;
                // Locale.US keeps a dot as the decimal separator whatever the default locale is.
                playlist.append(String.format(Locale.US, "\n#EXTINF:%.3f,\n%s%d.ts", seconds, baseName, i));
                // Progress is cumulative bytes, reported once per finished piece.
                SegmentWrapper.onNativeProgress((int) done);
            }
        } catch (IOException e) {
            // After a read or write failure the playlist is still written, listing the pieces made
            // so far, and still ends.
            e.printStackTrace();
        }
        playlist.append("\n#EXT-X-ENDLIST\n");
        FileUtil.writeStringToFile(playlist.toString(), new File(dst), false);
    }
}
