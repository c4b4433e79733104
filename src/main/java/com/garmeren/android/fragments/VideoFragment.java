/*
 * Plays a video full-screen in a loop, finishing the host activity if the URL is empty, playback
 * fails or a download fails. YouTube page links are resolved through YoutubeUtil and played
 * directly. Other URLs play from a cached "<name>.video" file in the "video" directory; if it is
 * absent, a DownloadThread streams the URL into "<name>.tmp" and renames it when done. The
 * background thread reports to the main thread only through uiHandler messages: 0 carries a
 * playable path, 1 a progress value and 2 a failure. onDestroy stops the download and playback.
 */
package com.garmeren.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.R;
import com.garmeren.android.common.player.DefaultPlayerUI;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class VideoFragment extends Fragment {
    /**
     * Comes from newInstance or, after the fragment is recreated, from the "url" argument read in
     * onCreate; it is also the address DownloadThread fetches.
     */
    public String url;

    private IjkVideoView videoView;
    private ProgressBar progressBar;
    private DownloadThread downloadThread;
    /**
     * Path of the file last handed to the player through message 0; the completion listener
     * replays it.
     */
    private String path;

    public static VideoFragment newInstance(String url) {
        VideoFragment fragment = new VideoFragment();
        // Set both directly and in the arguments, because only the arguments survive the system
        // recreating the fragment.
        fragment.url= url;
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment has a null field, so the URL is restored from the arguments bundle.
        if (url == null && getArguments() != null) {
            url = getArguments().getString("url");
        }
        SystemUtil.hideSystemStatusBar(getActivity());
        SystemUtil.hideSystemNavBar(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the display awake for as long as the host window shows this video.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View contentView = inflater.inflate(R.layout.short_video_play_popup, container, false);
        progressBar = contentView.findViewById(R.id.progress_view);
        videoView = contentView.findViewById(R.id.video_view);
        AndroidMediaController mMediaController = new AndroidMediaController(getActivity(), getActivity());
        DefaultPlayerUI mPlayerUI = new DefaultPlayerUI(getContext());
        mPlayerUI.init("");
        mMediaController.setPlayerUI(mPlayerUI);
        videoView.setMediaController(mMediaController);
        videoView.setAndroidPlayer();
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Toast.makeText(getContext(), "Error: "+what+" "+extra, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                // Returning false leaves any further error handling to the player, after the
                // activity has already been asked to finish.
                return false;
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                mp.start();
                // Looping is set on each prepare, so the video repeats without waiting for the
                // user.
                mp.setLooping(true);
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Restarts from the stored path on completion, as a second way to keep the video
                // repeating.
                videoView.setVideoPath(path);
                videoView.start();
            }
        });

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(TextUtils.isEmpty(url)) {
            getActivity().finish();
        } else {
            // Only these two URL forms go through YouTube extraction; every other URL is treated
            // as a file or direct download.
            if(url.contains("://youtu.be/") || url.contains("youtube.com/watch?v=")) {
                YoutubeUtil.extractUrl(getContext(), url, new BaseCallback() {
                    @Override
                    public void callback() {
                        // Plays only when extraction reports 1 and the fragment is still attached;
                        // the callback may run off the main thread, hence runOnUiThread.
                        if(ret == 1 && getActivity()!=null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoView.setVideoPath(result);
                                    videoView.start();
                                    videoView.setBackgroundColor(Color.TRANSPARENT);
                                }
                            });
                        }
                    }
                });
            } else {
                String name = Util.parseFileName(url);
                File parentDir = FileUtil.getDirectory("video");
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                File videoFile;
                // An http(s) URL maps to a cache file named after it, for example "…/clip.mp4"
                // with parsed name "clip" gives "video/clip.video"; any other URL is taken as a
                // local file path.
                if (url.startsWith("http")) {
                    videoFile = new File(parentDir, name + ".video");
                } else {
                    videoFile = new File(url);
                }
                if (videoFile.exists()) {
                    // Sent as message 0 even though this already runs on the main thread, so
                    // cached and downloaded files share one playback path.
                    Message message = uiHandler.obtainMessage(0, videoFile.getAbsolutePath());
                    uiHandler.sendMessage(message);
                } else {
                    // The thread gets the base path without a suffix and adds ".tmp" and ".video"
                    // itself, matching the cache name checked above.
                    downloadThread = new DownloadThread(new File(parentDir, name).getAbsolutePath());
                    downloadThread.start();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears the thread's running flag; the copy loop sees it at its next read and exits
        // without reporting an error.
        if(downloadThread!=null)
            downloadThread.triggerStop();
        if(videoView!=null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * Created on the main thread with the fragment, so messages from DownloadThread are handled
     * there and can touch views.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                path = msg.obj.toString();
                progressBar.setVisibility(View.GONE);
                videoView.setVideoPath(path);
                videoView.start();
                videoView.setBackgroundColor(Color.TRANSPARENT);
            } else if (msg.what == 1) {
                progressBar.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                // Failure is shown only while an activity is attached, since a detached fragment
                // has no activity to finish.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        }
    };

    class DownloadThread extends Thread {

        private String corePath;
        /**
         * Both flags are written and read across threads without synchronization; running is set
         * to false only by triggerStop.
         */
        public boolean running = true;
        public boolean finished = false;

        public DownloadThread(String corePath) {
            this.corePath = corePath;
        }

        public void triggerStop() {
            running = false;
        }

        @Override
        public void run() {
            // Data goes to a temporary file first, so a partial download is never found under the
            // ".video" name on a later visit.
            File temFile = new File(corePath + ".tmp");
            URL myFileUrl;
            HttpURLConnection conn;
            byte[] buffer;
            InputStream in = null;
            OutputStream out = null;
            try {
                if (!temFile.exists())
                    temFile.createNewFile();

                myFileUrl = new URL(url);
                conn = (HttpURLConnection) myFileUrl.openConnection();
                // A timeout of 0 means the connect call waits with no time limit.
                conn.setConnectTimeout(0);
                conn.setDoInput(true);
                conn.connect();
                final int totalBuffer = 128;
                buffer = new byte[totalBuffer];
                in = conn.getInputStream();
                out = new FileOutputStream(temFile);
                // Copies in 128-byte chunks until end of stream or until triggerStop clears
                // running.
                while (running) {
                    int iLength = in.read(buffer);
                    if (iLength == -1) {
                        break;
                    }
                    out.write(buffer, 0, iLength);
                }
                out.flush();
                conn.disconnect();
                // A stop request during the copy leaves finished false, so the partial temp file
                // is deleted below and no rename happens.
                if(running) {
                    finished = true;
                    temFile.renameTo(new File(corePath + ".video"));
                } else {
                    finished = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                finished = false;
            } catch (IOException e) {
                e.printStackTrace();
                finished = false;
            } finally {
                try {
                    if(out!=null) {
                        out.close();
                    }
                    if(in!=null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                if(finished) {
                    Message message = uiHandler.obtainMessage(0, new File(corePath + ".video").getAbsolutePath());
                    uiHandler.sendMessage(message);
                } else {
                    if(temFile.exists()) {
                        temFile.delete();
                    }
                    // The failure message goes out only if the download was not stopped on
                    // purpose, so leaving the screen does not show an error toast.
                    if(running) {
                        uiHandler.sendEmptyMessage(2);
                    }
                }
            }
        }
    }

}
