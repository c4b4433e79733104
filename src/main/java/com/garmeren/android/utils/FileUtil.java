package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App files live in SDCARD_DIR/ROOT_DIR/&lt;name&gt;; both are set at start-up (the app's files
 * directory and the app name).
 */
public class FileUtil {
    private static final String END_LIST = "#EXT-X-ENDLIST";
    private static final Pattern EXTINF = Pattern.compile("#EXTINF:\\s*([0-9.]+)");

    /**
     * Both are read on every call, so they must be set before the first folder or file is asked
     * for.
     */
    public static String SDCARD_DIR;
    public static String ROOT_DIR;

    /**
     * The app folder of that name ("cache", "picture", "video", "audio", ...), created if missing.
     */
    public static File getDirectory(String name) {
        File dir = new File(new File(SDCARD_DIR, ROOT_DIR), name);
        // When mkdirs fails the folder is still returned, and writing into it fails later.
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getFile(String dirName, String fileName) {
        return new File(getDirectory(dirName), fileName);
    }

    /**
     * The shared camera folder (DCIM) where saved photos and videos show in the gallery.
     */
    public static File getSystemPhotoDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /**
     * Writes the bitmap to the file, PNG when the name ends in ".png" and JPEG (quality 90)
     * otherwise; true on success.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG ignores the quality value; compress returns false when it cannot write.
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * The extension of a file name or URL without the dot ("a/b.mp3?x=1" -> "mp3"); "" if none.
     */
    public static String getEXT(String name) {
        String path = name;
        // The query is cut first so a dot in it is not taken: "a/b.mp3?x=1.5" gives "mp3", not
        // "5".
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        // Only the last path segment counts, so a dot in a folder name is ignored: "a.d/file"
        // gives "".
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1);
    }

    /**
     * Copies the file; true on success.
     */
    public static boolean copy(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed even after a failure; a failed copy can leave a partly
            // written target.
            close(in);
            close(out);
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete removes only empty folders; the result
                // tells only whether the folder itself is gone.
                if (child.isDirectory())
                    deleteDirectory(child);
                else
                    child.delete();
            }
        }
        return dir.delete();
    }

    /**
     * Writes (or with append, adds) the text to the file in UTF-8.
     */
    public static void writeStringToFile(String text, File file, boolean append) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();
        Writer writer = null;
        try {
            // append true adds to the end; false replaces the whole file.
            writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            writer.write(text);
        } catch (IOException e) {
            // A failure is only printed; the caller is not told.
            e.printStackTrace();
        } finally {
            close(writer);
        }
    }

    /**
     * Reads to the end and closes the stream itself; decoding all bytes at once keeps UTF-8
     * characters whole where they cross buffer boundaries.
     */
    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Where the playlist's #EXT-X-ENDLIST tag starts in its text, or -1 when it has none (or
     * cannot be read).
     */
    public static int validateEndList(File m3u8) {
        try {
            // The result is a character index into the decoded text, not a byte offset.
            return convertStreamToString(new FileInputStream(m3u8)).indexOf(END_LIST);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Removes the #EXT-X-ENDLIST line from a playlist so more segments can be added to it.
     */
    public static void deleteEndListFromVod(File m3u8) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(m3u8), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimmed so the tag matches with surrounding spaces or a trailing '\r'. Lines are
                // rejoined with '\n' and the final newline is dropped.
                if (line.trim().equals(END_LIST))
                    continue;
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            close(reader);
        }
        // The file is rewritten only after it was read fully; on a read error it is left
        // untouched.
        writeStringToFile(sb.toString(), m3u8, false);
    }

    /**
     * The playlist's length in whole seconds: the sum of its #EXTINF durations, rounded.
     */
    public static int statisticDurationTimeInM3u8(File m3u8) {
        double total = 0;
        try {
            // The pattern takes the digits and dots after "#EXTINF:": "#EXTINF:9.6," gives 9.6,
            // and three of them sum to 28.8, returned as 29.
            Matcher m = EXTINF.matcher(convertStreamToString(new FileInputStream(m3u8)));
            while (m.find()) {
                total += Double.parseDouble(m.group(1));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return (int) Math.round(total);
    }

    /**
     * Downloads the URL into the file at path; true when the server answered 200 and the whole
     * body was written.
     */
    public static boolean downloadBinary(String url, String path) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any other status returns false before the file is opened, so nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            in = connection.getInputStream();
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // A failure during the copy leaves a partial file at path.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
            if (connection != null)
                connection.disconnect();
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
