/*
 * Plays or speech-recognizes audio named by a URL or local path in a start intent, downloading
 * remote files into an "audio" cache directory first. onStartCommand picks the target path and
 * stops any current download or playback. After 100 ms on uiHandler it either plays, recognizes,
 * or starts a DownloadThread, which later calls startPlay or startRecognize through the same
 * handler. The fields url, path, fileName, state, downloadThread and voicePlayer are shared by
 * these callbacks and the download thread, and state moves between free, downloading and playing.
 * Ended playback and failed or cancelled downloads are announced as VoiceStopEvent, recognized
 * text as SpeechRecognizeEvent.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.EventBus;
import com.garmeren.android.events.SpeechRecognizeEvent;
import com.garmeren.android.events.VoiceStopEvent;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.utils.speech.RecognizerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VoicePlayService extends Service {
    /**
     * Set by the constructor and not cleared anywhere in this class, so getInstance returns null
     * until the service has been created.
     */
    private static VoicePlayService instance;

    private String url;
    /**
     * Holds a cache file for http URLs, the URL itself for m3u8 streams, or an absolute local path
     * otherwise; the delayed start reads this field when it runs, not when it was posted.
     */
    private String path;
    private VoicePlayer voicePlayer;
    /**
     * Compared with each new request to detect a repeat; cleared when playback ends, a download
     * fails, or recognition starts.
     */
    private String fileName;
    private DownloadThread downloadThread;
    /**
     * Created in the constructor, so it runs work on the thread that built the service; the
     * download and recognize threads hand results back through it.
     */
    private Handler uiHandler;
    private static final int STATE_FREE = 0;
    private static final int STATE_DOWNLOAD = 1;
    private static final int STATE_PLAYING = 2;
    private int state = STATE_FREE;
    public static final int ACTION_PLAY = 0;
    public static final int ACTION_RECOGNIZE = 1;

    public VoicePlayService() {
        instance = this;
        uiHandler = new Handler();
    }

    public static VoicePlayService getInstance() {
        return instance;
    }

    /**
     * Returns null while nothing is pending, downloading or playing.
     */
    public String getCurrent() {
        return fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing "action" extra means play.
            final int action = intent.getIntExtra("action", ACTION_PLAY);
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
                if (!TextUtils.isEmpty(url)) {
                    final String newFileName = Util.parseFileName(url);
                    // A null fileName simply makes the request count as new.
                    boolean isSame = newFileName.equals(fileName);
                    File parent = FileUtil.getDirectory("audio");
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    // Tested before the http prefix, so an http playlist is streamed directly
                    // instead of downloaded.
                    if (url.endsWith("m3u8")) {
                        path = url;
                    } else if (url.startsWith("http")) {
                        path = new File(parent, newFileName).getAbsolutePath();
                    } else {
                        path = new File(url).getAbsolutePath();
                    }
                    // The same file again only stops the current download or playback
                    if (isSame) {
                        // stopDownload only clears the thread's running flag; state stays
                        // STATE_DOWNLOAD until the thread's failure callback resets it. In
                        // STATE_FREE, as in the 100 ms before a new file starts, a repeat request
                        // does nothing.
                        if (state == STATE_DOWNLOAD) {
                            stopDownload();
                        } else if (state == STATE_PLAYING) {
                            stopPlay();
                        }
                    } else {
                        if (state == STATE_DOWNLOAD) {
                            stopDownload();
                        } else if (state == STATE_PLAYING) {
                            stopPlay();
                        }
                        // Assigned only after stopping, because VoicePlayer.release posts
                        // VoiceStopEvent with the old name and then nulls fileName.
                        fileName = newFileName;
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (newFileName.endsWith("m3u8")) {
                                    startPlay(path);
                                } else {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        // Any other action value leaves an existing file
                                        // untouched; a missing file is still downloaded, and the
                                        // download callback ignores the action too.
                                        if (action == ACTION_RECOGNIZE) {
                                            startRecognize(fileName, path);
                                        } else if (action == ACTION_PLAY) {
                                            startPlay(path);
                                        }
                                    } else {
                                        startDownload(action);
                                    }
                                }
                            }
                        }, 100);
                    }
                }
            }
        }
        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownload(int action) {
        // The new DownloadThread copies fileName into its name field, so fileName must already
        // hold the new name here.
        state = STATE_DOWNLOAD;
        downloadThread = new DownloadThread(action, url, path);
        downloadThread.start();
    }

    private void startRecognize(String url, String path) {
        // Recognition does not occupy the service: state is free and fileName is cleared at once,
        // so a new request can start while it runs, and no VoiceStopEvent is posted.
        state = STATE_FREE;
        fileName = null;
        RecognizeThread th = new RecognizeThread(url, path);
        th.start();
    }

    private void startPlay(String path) {
        state = STATE_PLAYING;
        voicePlayer = new VoicePlayer();
        // start calls prepare(), which blocks the handler's thread until the source is ready; for
        // an m3u8 URL this waits on the network.
        voicePlayer.start(path);
    }

    private void stopDownload() {
        if (downloadThread != null) {
            // The thread leaves its loop only after its current read returns, then closes its
            // streams and posts its cleanup.
            downloadThread.running = false;
        }
    }

    private void stopPlay() {
        if (voicePlayer != null) {
            voicePlayer.stop();
        }
    }

    /**
     * Wraps one MediaPlayer for a single playback; release ties the end of playback back to the
     * service's state.
     */
    class VoicePlayer {
        private MediaPlayer mediaPlayer;
        String path;

        public void start(String path) {
            this.path = path;
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.reset();
                        release();
                    }
                });
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed setDataSource or prepare still goes through release, so listeners see
                // the failed start as a stop.
                release();
            }
        }

        public void stop() {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                release();
            }
        }

        /** Frees the player and tells listeners, with the file name, that playback stopped. */
        private void release() {
            mediaPlayer.release();
            mediaPlayer = null;
            state = STATE_FREE;
            voicePlayer = null;
            EventBus.getBus().post(new VoiceStopEvent(fileName));
            fileName = null;
        }
    }

    class DownloadThread extends Thread {
        int action;
        String url;
        String path;
        /**
         * Cleared by stopDownload from another thread and checked before each read.
         */
        boolean running = true;
        boolean finished = false;
        /**
         * Captured at construction, so the stop event names this thread's file even after fileName
         * has moved on to a newer request.
         */
        final String name = fileName;

        public DownloadThread(int action, String url, String path) {
            this.action = action;
            this.url = url;
            this.path = path;
        }

        @Override
        public void run() {
            // Download into a temporary file, renamed only when complete
            File tmpFile = new File(path + ".tmp");
            OutputStream out = null;
            InputStream in = null;
            try {
                if (!tmpFile.exists()) {
                    // A temporary file left by an earlier failed attempt is reused;
                    // FileOutputStream truncates it, so content restarts from byte zero.
                    tmpFile.createNewFile();
                }
                URL myFileUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                // A timeout of zero means the connect waits indefinitely.
                conn.setConnectTimeout(0);
                conn.setDoInput(true);
                conn.connect();
                byte[] buffer = new byte[128];
                int iLength;
                in = conn.getInputStream();
                out = new FileOutputStream(tmpFile);
                // A read may return fewer than 128 bytes; only iLength bytes are written, e.g. a
                // read of 100 bytes writes buffer[0..99].
                while (running) {
                    iLength = in.read(buffer);
                    if (iLength == -1) {
                        break;
                    }
                    out.write(buffer, 0, iLength);
                }
                out.flush();
                conn.disconnect();
                // running still true means the loop ended at end of stream; a stop after the last
                // read but before this check discards a complete download.
                if (running) {
                    finished = true;
                    tmpFile.renameTo(new File(path));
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
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {

                }
                if (finished) {
                    // Posted so state, downloadThread and the next start change on the handler
                    // thread like onStartCommand; path here is this thread's own field.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            state = STATE_FREE;
                            downloadThread = null;
                            if (action == ACTION_RECOGNIZE) {
                                startRecognize(fileName, path);
                            } else if (action == ACTION_PLAY){
                                startPlay(path);
                            }
                        }
                    });
                } else {
                    // The partial file is deleted only when the VM exits; until then a new attempt
                    // at the same path overwrites it.
                    tmpFile.deleteOnExit();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only while this download is still the current one; a file started since then keeps
                            // its state.
                            if (downloadThread == DownloadThread.this && state == STATE_DOWNLOAD) {
                                state = STATE_FREE;
                                downloadThread = null;
                            }
                            // Posted even when a newer download owns the service state, naming the
                            // file this thread was fetching.
                            EventBus.getBus().post(new VoiceStopEvent(name));
                            if (TextUtils.equals(name, fileName)) {
                                fileName = null;
                            }
                            // These are the thread's own fields, which shadow the service's; the
                            // service's url and path are left unchanged.
                            path = null;
                            url = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs speech recognition on a file off the handler thread, started only by startRecognize.
     */
    public class RecognizeThread extends Thread {
        private String path;
        private String fname;

        public RecognizeThread(String fname, String path) {
            this.fname = fname;
            this.path = path;
        }

        @Override
        public void run() {
            // Blocks this worker thread until RecognizerProxy returns the recognized text.
            final String text = RecognizerProxy.recognize(getApplicationContext(), path, null);
            // Null or empty text posts nothing, so listeners get no event when recognition yields
            // nothing.
            if (!TextUtils.isEmpty(text)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getBus().post(new SpeechRecognizeEvent(fname, text));
                    }
                });
            }
        }
    }
}
