package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;

import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Resolves a YouTube page link to the URL of its video stream, through the video info service
 * named by the manifest's YOUTUBE_URL meta-data.
 */
public class YoutubeUtil {
    private static final String TAG = "YoutubeUtil";

    /**
     * Answers off the main thread: on success ret is 1 and result the stream URL, otherwise ret
     * stays 0 and error tells why.
     */
    public static void extractUrl(final Context context, final String youtubeUrl, final BaseCallback callback) {
        final String serviceUrl = SystemUtil.getApplicationMetaData(context, "YOUTUBE_URL");
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String videoId = getVideoId(youtubeUrl);
                    if (videoId == null) {
                        throw new IllegalArgumentException("not a video link: " + youtubeUrl);
                    }
                    connection = (HttpURLConnection) new URL(serviceUrl + "?video_id="
                            + URLEncoder.encode(videoId, "UTF-8")).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    // the formats come best first; the first one with a URL is taken
                    JSONArray formats = new JSONObject(out.toString("UTF-8")).getJSONArray("formats");
                    for (int i = 0; i < formats.length() && callback.ret != 1; i++) {
                        String url = formats.getJSONObject(i).optString("url");
                        if (!url.isEmpty()) {
                            callback.result = url;
                            callback.ret = 1;
                        }
                    }
                    if (callback.ret != 1) {
                        callback.error = "no stream for " + videoId;
                    }
                } catch (Exception e) {
                    CLog.e(TAG, "extract " + youtubeUrl + ": " + e);
                    callback.error = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                callback.callback();
            }
        }.start();
    }

    /** The id of "https://youtu.be/<id>" or "https://www.youtube.com/watch?v=<id>&...", or null. */
    static String getVideoId(String youtubeUrl) {
        Uri uri = Uri.parse(youtubeUrl);
        if (youtubeUrl.contains("://youtu.be/")) {
            return uri.getLastPathSegment();
        } else if (youtubeUrl.contains("youtube.com/watch?v=")) {
            return uri.getQueryParameter("v");
        }
        return null;
    }
}
