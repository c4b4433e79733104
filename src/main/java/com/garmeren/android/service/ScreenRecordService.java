/*
 * Runs a screen broadcast as a started service driven by intents that carry a COMMAND extra: 1
 * prepares a Broadcaster and starts recording, 2 stops it, and 3 drains and cancels pending
 * uploads. setup() builds the TransferMgr, cache paths and Broadcaster, and the Broadcaster's
 * listener sends uploaded thumbnail and playlist URLs to the server through ChatProxy. Most server
 * callbacks replace the shared chat field with the returned Chat. While recording, SyncThread
 * reports elapsed time every ten seconds. Stopping sets stopFlag after a 500 ms delay, and
 * endRecord closes and uploads the playlists only once stopFlag and uploadedFlag are both true,
 * whichever comes last.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.google.gson.Gson;

import io.lanbevio.sdk.av.BroadcastListener;
import io.lanbevio.sdk.av.Broadcaster;
import io.lanbevio.sdk.av.SessionConfig;
import io.lanbevio.sdk.event.FinishBroadcastEvent;
import io.lanbevio.sdk.event.ScreenRecordInitializedEvent;
import io.lanbevio.sdk.event.UploadProgressEvent;
import io.lanbevio.sdk.exception.LanbevioException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScreenRecordService extends Service {

    private static final String TAG = "ScrreenRecordService";
    /**
     * Stays null until setup() builds a Broadcaster, and startBroadcasting returns early while it
     * is null.
     */
    protected Broadcaster mBroadcaster;
    private SyncThread thread;
    protected TransferMgr mTransferMgr;
    /**
     * Absolute path of the recording output. Its extension, flv or m3u8, decides in
     * stopBroadcasting whether playlists need closing.
     */
    protected String outputLocation;
    /**
     * Replaced by the server's copy in several ChatProxy callbacks, including SyncThread's, so it
     * holds whichever response arrived last.
     */
    private Chat chat;
    /**
     * Seconds recorded. It is seeded in setup() from an existing vod playlist, so counting resumes
     * instead of restarting, and SyncThread adds one each second.
     */
    private int totalDuration = 0;
    private boolean canDownload = false;
    /**
     * This flag and uploadedFlag together gate endRecord(). This one is set 500 ms after a stop,
     * and uploadedFlag is true while the upload listener reports zero items left.
     */
    private boolean stopFlag = false;
    private boolean uploadedFlag = false;
    /**
     * 0 selects m3u8 output and any other value selects flv, unless rtmpOnly forces flv.
     */
    private int streamType = 0;
    private int screenWidth;
    private int screenHeight;
    private File vodFile;
    private File indexFile;
    /**
     * When true, recording starts with a null previous-name prefix instead of the account's flash/
     * path.
     */
    private boolean notReplay;
    private Handler postHandler = new Handler();
    private String coverPath;
    /**
     * Static so it can be assigned before command 1 arrives, since setup() hands its current value
     * to the Broadcaster.
     */
    public static MediaProjection mMediaProjection;

    public ScreenRecordService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getBus().post(new ScreenRecordInitializedEvent());
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents without COMMAND, including a null intent, are ignored.
        if (intent != null && intent.hasExtra("COMMAND")) {
            int command = intent.getIntExtra("COMMAND", 0);
            // Read for every command, but only command 1 uses it.
            notReplay = intent.getBooleanExtra("NOTREPALY", false);
            if (command == 1) {
                screenWidth = intent.getIntExtra("screenWidth", 0);
                screenHeight = intent.getIntExtra("screenHeight", 0);
                streamType = intent.getIntExtra("STREAM_TYPE", 0);
                canDownload = intent.getBooleanExtra("CAN_DOWNLOAD", false);
                if(intent.hasExtra("coverPath")){
                    coverPath = intent.getStringExtra("coverPath");
                }
                // The chat arrives as JSON and must produce a Chat with an ID, since setup() and
                // startBroadcasting read it.
                chat = new Gson().fromJson(intent.getStringExtra("CHAT_DATA"), Chat.class);
                setup();
                // A replay continues under the flash/<account>/ prefix, while a non-replay passes
                // null.
                if(notReplay){
                    startBroadcasting(chat.ID,null,coverPath);
                }else {
                    startBroadcasting(chat.ID, "flash/" + AppConfiguration.get().ACCOUNT_ID + "/", coverPath);
                }
            } else if (command == 2) {
                stopBroadcasting();
            } else if (command == 3) {
                if (mTransferMgr != null) {
                    mTransferMgr.finishQueue();
                    mTransferMgr.cancelAll(TransferType.UPLOAD);
                }
                // Detaching the listener stops further upload callbacks from reaching endRecord or
                // the server.
                mBroadcaster.setBroadcastListener(null);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( mBroadcaster != null&&!mBroadcaster.isRecording()) {
            mBroadcaster.release();
        }
        stopForeground(true);
    }

    public void setup() {
        // A new TransferMgr is created on each start and shared with the Broadcaster and every
        // cover and playlist upload.
        mTransferMgr = new TransferMgr(this);
        File outputdir = FileUtil.getDirectory("cache");
        outputdir.mkdirs();
        // The per-chat folder holds the playlists, while the recording output goes directly in
        // outputdir.
        File cacheFolder = new File(outputdir, chat.getId().toString());
        vodFile = new File(cacheFolder, "vod.m3u8");
        indexFile = new File(cacheFolder, "index.m3u8");
        // An existing vod playlist means an earlier session for this chat. Its end tag is stripped
        // so new segments can be appended, its duration becomes totalDuration, and the server gets
        // the position, e.g. #contpos=120 after two minutes, plus the current time.
        if (vodFile.exists()) {
            FileUtil.deleteEndListFromVod(vodFile);
            totalDuration = FileUtil.statisticDurationTimeInM3u8(vodFile);
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("extrainfo", "#contpos=" + totalDuration + "#conttime=" +
                    System.currentTimeMillis()));
            ChatProxy.getInstance().chatApi(null, chat.ID, paras, new ChatCallback() {
                @Override
                public void callback(Chat c, List<Comment> cs) {
                    // The server's chat is adopted only when the callback's ret equals 1.
                    if (ret == 1) {
                       chat = c;
                    }
                }
            });
        }

        if (AppConfiguration.get().rtmpOnly == 1) {
            outputLocation = new File(outputdir, "index.flv").getAbsolutePath();
        } else {
            outputLocation = new File(outputdir, "index." + (streamType == 0 ? "m3u8" : "flv")).getAbsolutePath();
        }
        // Only orientation is kept from the given size: portrait becomes 360x640, and anything
        // else, including a square or zero size, becomes 640x360.
        if (screenWidth < screenHeight) {
            screenWidth = 360;
            screenHeight = 640;
        } else {
            screenWidth = 640;
            screenHeight = 360;
        }
        SessionConfig sessionConfig = new SessionConfig.Builder(outputLocation)
                .withVideoBitrate(1000 * 1000)
                .withPrivateVisibility(false)
                .withLocalFile(canDownload)
                .withFilter(0)
                .withRecordMode(0)
                .withVerticalVideoCorrection(true)
                .withVideoResolution(screenWidth, screenHeight)
                .withUseAdaptiveBit(true)
                .withMediaSource(1)
                .build();

        try {
            // If this throws IOException, the failure is only printed and mBroadcaster keeps its
            // previous value, which is null on a first start.
            mBroadcaster = new Broadcaster(this, sessionConfig, mTransferMgr);
            mBroadcaster.setMediaProjection(mMediaProjection);
            mBroadcaster.setBroadcastListener(new BroadcastListener() {

                int mTotal;
                int mCount;

                @Override
                public void onBroadcastStart() {
                }

                @Override
                public void onBroadcastLive(String url) {

                }

                @Override
                public void onBroadcastStop() {
                }

                @Override
                public void onUploadProgress(int count, int total) {
                    // Progress is derived from the items remaining: count 3 of total 12 gives 100
                    // - 300/12 = 75%, using integer division.
                    postEvent(new UploadProgressEvent(chat, "Uploading: " + (100 - count * 100 / total) + "%"));
                    // uploadedFlag follows the latest report. Calling endRecord on every report
                    // lets the final upload finish the recording when stop came first.
                    uploadedFlag = count == 0;
                    endRecord();
                }

                @Override
                public void onBroadcastComplete() {
                }

                @Override
                public void onBroadcastError(LanbevioException error) {
                }

                @Override
                public void onThumbnailUploaded(String url) {
                    // The thumbnail URL is stored on the chat as fileurl.
                    List<NameValue> params = new ArrayList<>();
                    params.add(new NameValue("fileurl", url));
                    ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {

                        @Override
                        public void callback(Chat c, List<Comment> comments) {
                            if (c != null && ret == 1) {
                                chat = c;
                            }
                        }
                    });
                }

                @Override
                public void onM3u8Uploaded(String url) {
                    // A vod playlist URL becomes the chat's pageurl, and the broadcaster's cache
                    // is deleted once the server answers. The UI event is posted immediately,
                    // without waiting for that answer.
                    if (url.contains("vod")) {
                        List<NameValue> params = new ArrayList<>();
                        params.add(new NameValue("pageurl", url));
                        params.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {

                            @Override
                            public void callback(Chat c, List<Comment> comments) {
                                if (c != null) {
                                    chat = c;
                                }
                                mBroadcaster.deleteCache();
                            }
                        });
                        postEvent(new UploadProgressEvent(chat, null));
                    } else {
                        // Other playlist URLs also update pageurl, but with no cache cleanup and
                        // no event.
                        List<NameValue> params = new ArrayList<>();
                        params.add(new NameValue("pageurl", url));
                        params.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {

                            @Override
                            public void callback(Chat c, List<Comment> comments) {
                                if (c != null) {
                                    chat = c;
                                }
                            }
                        });
                    }
                }

                @Override
                public void onBitrate(int bitrate) {
                }

                @Override
                public void onSegmentUpload() {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startBroadcasting(Long itemId, String prevName, String coverPath) {
        if (mBroadcaster == null) {
            return;
        }
        // The cover path must reach the broadcaster before recording starts.
        mBroadcaster.coverPath = coverPath;
        mBroadcaster.startRecording(itemId,prevName);
        // A fresh SyncThread is started each time, and it keeps counting from the current
        // totalDuration.
        thread = new SyncThread();
        thread.start();
        if(coverPath!=null){
            mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + ".jpg", coverPath, new TransferUploadListener() {
                @Override
                public void onSuccess(Long id, String path, String key) {
                    List<NameValue>  params = new ArrayList<>();
                    params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                    params.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {

                        @Override
                        public void callback(Chat c, List<Comment> comments) {
                            if (c != null) {
                                chat = c;
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Long id) {

                }
            });

        }
    }

    public void stopBroadcasting() {
        if (mBroadcaster != null && mBroadcaster.isRecording()) {
            mBroadcaster.stopRecording();
            mBroadcaster.release();
            postEvent(new FinishBroadcastEvent(chat));
        }
        if (thread != null) {
            // SyncThread exits after its current one-second sleep.
            thread.running = false;
        }
        // stopFlag is set only inside this delayed runnable, so endRecord cannot complete before
        // the delay has passed.
        postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopFlag = true;
                // FLV output has no playlists to close, so the UI is told the upload is finished
                // directly. Otherwise endRecord runs now if uploads already drained, or later from
                // onUploadProgress.
                if (outputLocation.endsWith("flv")) {
                    postEvent(new UploadProgressEvent(chat, null));
                } else {
                    endRecord();
                }
            }
        }, 500);
    }

    // Closes the playlists and uploads them once recording has stopped and all segments are uploaded.
    private synchronized void endRecord() {
        // Both the stop and the drained upload queue are required, so this is a no-op on earlier
        // calls from onUploadProgress.
        if (stopFlag && uploadedFlag) {
            if (indexFile.exists()) {
                // Appending the end tag marks the index playlist as complete before it is uploaded
                // as <chatID>-.m3u8.
                FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", indexFile, true);
                mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + "-.m3u8", indexFile.getAbsolutePath(), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                    }

                    @Override
                    public void onFailure(Long id) {
                    }
                });
            }

            if (vodFile.exists()) {
                // Only the vod upload reports back. Its URL becomes pageurl, and after the server
                // replies, whatever the reply, the cache and temp files are removed and the UI
                // event is posted.
                FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", vodFile, true);
                mTransferMgr.upload("flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + chat.ID + "-vod.m3u8", vodFile.getAbsolutePath(), new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long id, String path, String key) {
                        List<NameValue> params = new ArrayList<>();
                        params.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                        params.add(new NameValue("tmp", "" + System.currentTimeMillis()));
                        ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {

                            @Override
                            public void callback(Chat c, List<Comment> comments) {
                                chat = c;
                                mBroadcaster.deleteCache();
                                mBroadcaster.deleteTemp();
                                postEvent(new UploadProgressEvent(chat, null));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long id) {
                    }
                });
            }
        }
    }

    private void postEvent(Object obj){
        postHandler.obtainMessage(0,obj);
        // The event is delivered through postHandler, so subscribers receive it on that handler's
        // thread even when SDK, upload or SyncThread callbacks call this from elsewhere.
        postHandler.post(new Runnable() {

            @Override
            public void run() {
                EventBus.getBus().post(obj);
            }
        });

    }

    // Counts recorded seconds and reports progress to the server every 10 seconds.
    public class SyncThread extends Thread {
        /**
         * Cleared by stopBroadcasting. The loop checks it once per iteration, after the sleep and
         * report.
         */
        public boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    // Each pass counts as one second even if the sleep is interrupted, and sleep
                    // drift is not corrected.
                    sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                totalDuration++;
                // Every tenth second the server gets photoid = totalDuration / 10, e.g. 3 at 30 s.
                // After resuming at 125 s, the next reports come at 130 and 140.
                if (totalDuration % 10 == 0) {
                    List<NameValue> params = new ArrayList<>();
                    params.add(new NameValue("photoid", totalDuration / 10));
                    params.add(new NameValue("tmp", System.currentTimeMillis()));
                    ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            if (ret == 1 && chat != null) {
                                // The callback parameter shadows the field, so the outer instance
                                // is named explicitly.
                                ScreenRecordService.this.chat = chat;
                            }
                        }
                    });
                }
            }
        }
    }

}
