/*
 * Runs one recording session at a time. startRecording prepares the session folder and the replay
 * playlist, then creates the muxer and both encoders. The muxer reports each finished segment
 * through onSegment, which rewrites the playlists and queues the uploads. stopRecording stops the
 * muxer; once both encoders report stopped and every queued upload has succeeded, finishUploads
 * closes and queues the replay playlist and then reports completion. A pending-upload counter,
 * guarded by this object's monitor, ties the upload callbacks to that end, and screen capture,
 * when chosen, feeds converted frames to the video encoder from its own thread.
 */
package io.lanbevio.sdk.av;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;

import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.lanbevio.sdk.event.BroadcastIsBufferingEvent;
import io.lanbevio.sdk.event.BroadcastIsLiveEvent;
import io.lanbevio.sdk.event.HlsManifestUploadedEvent;
import io.lanbevio.sdk.exception.LanbevioException;
import io.lanbevio.sdk.view.GLCameraEncoderView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Records a live broadcast and publishes it as HLS: the camera (or the screen, with a
 * MediaProjection) and the microphone are encoded and cut into segments, and each segment is
 * queued for upload through the TransferMgr with the playlists that list it:
 * <ul>
 * <li>"index.m3u8", the live playlist of the last LIVE_WINDOW segments, uploaded as
 * "&lt;prefix&gt;&lt;id&gt;-.m3u8";</li>
 * <li>"vod.m3u8", every segment of the broadcast (an earlier recording of the same id is continued
 * when setNeedContinue was asked), uploaded as "&lt;prefix&gt;&lt;id&gt;-event.m3u8" while live and,
 * closed with #EXT-X-ENDLIST, as "&lt;prefix&gt;&lt;id&gt;-vod.m3u8" once the last segment is up.</li>
 * </ul>
 * Segments are uploaded as "&lt;prefix&gt;&lt;id&gt;-&lt;n&gt;.ts". The session files live in
 * "&lt;output folder&gt;/&lt;id&gt;/". A null prefix publishes under "flash/" without keeping a replay
 * (no vod.m3u8). The cover in coverPath, when set, is uploaded as the thumbnail.
 * <p>
 * Events go to the broadcaster's own bus (getEventBus), listener calls come from worker threads.
 * FLV output (an RTMP stream) is not made by this broadcaster: it reports an error.
 */
public class Broadcaster implements Muxer.SegmentListener {
    /**
     * Number of newest segments kept in the live playlist; older entries slide out and the media
     * sequence moves up.
     */
    private static final int LIVE_WINDOW = 3;
    /**
     * Key prefix used when startRecording gets a null prefix.
     */
    private static final String DEFAULT_PREFIX = "flash/";

    /** The cover picture to upload as the thumbnail; set before startRecording. */
    public String coverPath;

    private final Context mContext;
    private final SessionConfig mConfig;
    private final TransferMgr mTransferMgr;
    /**
     * ThreadEnforcer.ANY lets events be posted from the encoder and upload threads, not only the
     * main thread.
     */
    private final Bus mEventBus = new Bus(ThreadEnforcer.ANY, "Broadcaster");
    private BroadcastListener mListener;

    private GLCameraEncoderView mPreview;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private HandlerThread mScreenThread;

    private HlsMuxer mMuxer;
    private MediaVideoEncoder mVideoEncoder;
    private MediaAudioEncoder mAudioEncoder;

    private Long mId;
    private String mKeyPrefix;
    private boolean mKeepReplay;
    private File mSessionFolder;
    private File mLiveFile;
    private File mVodFile;
    /**
     * Media sequence written into the live playlist: the number of the oldest segment it still
     * lists.
     */
    private int mLiveSequence;
    /**
     * The EXTINF entries now in the live playlist, each starting with a newline.
     */
    private final StringBuilder mLiveEntries = new StringBuilder();
    /**
     * Number of entries in mLiveEntries, at most LIVE_WINDOW after each onSegment.
     */
    private int mLiveEntryCount;

    private volatile boolean mRecording;
    private volatile boolean mLive;
    private boolean mNeedNextStep;
    private boolean mNeedContinue;
    private boolean mMute;
    /**
     * Uploads queued but not yet reported successful; completion waits for this to reach zero.
     */
    private int mPendingUploads;
    /**
     * Set once the closed replay playlist is queued, so it is queued only once per session.
     */
    private boolean mVodQueued;
    /**
     * Keeps completion from being reported more than once.
     */
    private boolean mCompleted;

    public Broadcaster(Context context, SessionConfig config) throws IOException {
        this(context, config, new TransferMgr(context));
    }

    public Broadcaster(Context context, SessionConfig config, TransferMgr transferMgr) throws IOException {
        mContext = context;
        mConfig = config;
        mTransferMgr = transferMgr;
        File folder = config.getOutputDirectory();
        // && binds before ||, so the error is thrown for a null folder, or for one that is not a
        // directory and cannot be created.
        if (folder == null || !folder.isDirectory() && !folder.mkdirs())
            throw new IOException("cannot write to " + config.getOutputPath());
        // Upload progress and results from this manager come back through QueueListener.
        mTransferMgr.setQueueListener(new QueueListener());
    }

    public Bus getEventBus() {
        return mEventBus;
    }

    public void setBroadcastListener(BroadcastListener listener) {
        mListener = listener;
    }

    public SessionConfig getSessionConfig() {
        return mConfig;
    }

    /** The camera preview to record from (camera source). */
    public void setPreviewDisplay(GLCameraEncoderView cameraView) {
        mPreview = cameraView;
        mPreview.onResume();
        // A preview set after recording started gets the existing encoder here; one set earlier
        // gets it in onPrepared.
        if (mVideoEncoder != null && mConfig.getRecordMode() == 0)
            mPreview.setVideoEncoder(mVideoEncoder);
    }

    /** The screen to record from (screen source). */
    public void setMediaProjection(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

    public boolean isRecording() {
        return mRecording;
    }

    public boolean isLive() {
        return mLive;
    }

    public boolean isNeedNextStep() {
        return mNeedNextStep;
    }

    /** A next step follows this broadcast: its cache is kept and no finish is shown. */
    public void setNextStep(boolean nextStep) {
        mNeedNextStep = nextStep;
    }

    /** The recording continues the earlier one of the same id instead of replacing it. */
    public void setNeedContinue(boolean needContinue) {
        mNeedContinue = needContinue;
    }

    /**
     * Starts recording broadcast id, publishing under keyPrefix (for example "flash/12/"); a null
     * prefix broadcasts live only, keeping no replay.
     */
    public void startRecording(Long id, String keyPrefix) {
        // A second start while recording is ignored.
        if (mRecording)
            return;
        // Rejected before any session state changes, so nothing is recorded or uploaded.
        if (mConfig.isFlvOutput()) {
            reportError(new LanbevioException("FLV (RTMP) output is not supported: " + mConfig.getOutputPath()));
            return;
        }
        mId = id;
        mKeepReplay = keyPrefix != null;
        mKeyPrefix = keyPrefix != null ? keyPrefix : DEFAULT_PREFIX;
        mSessionFolder = new File(mConfig.getOutputDirectory(), String.valueOf(id));
        // Without continuation, the earlier files of this id are removed and the session starts
        // fresh.
        if (!mNeedContinue)
            FileUtil.deleteDirectory(mSessionFolder);
        mSessionFolder.mkdirs();
        mLiveFile = new File(mSessionFolder, "index.m3u8");
        mVodFile = new File(mSessionFolder, "vod.m3u8");
        int firstSequence = 0;
        if (mKeepReplay) {
            if (mVodFile.exists()) {
                // The end marker is removed so new entries append to the earlier list, and
                // counting its EXTINF lines gives the next number: five earlier segments make the
                // first new one number 5.
                FileUtil.deleteEndListFromVod(mVodFile);
                firstSequence = countSegments(mVodFile);
            } else {
                // A new replay playlist of event type, whose target duration is one second more
                // than the muxer's segment length.
                FileUtil.writeStringToFile("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:EVENT\n#EXT-X-TARGETDURATION:"
                        + (HlsMuxer.SEGMENT_SECONDS + 1) + "\n#EXT-X-MEDIA-SEQUENCE:0", mVodFile, false);
            }
        }
        // Per-session counters are reset because the same Broadcaster can record again after
        // stopping.
        mLiveSequence = firstSequence;
        mLiveEntries.setLength(0);
        mLiveEntryCount = 0;
        mPendingUploads = 0;
        mVodQueued = false;
        mCompleted = false;
        mLive = false;

        // The muxer gets the first sequence so segment numbers continue from an earlier recording.
        mMuxer = new HlsMuxer(mConfig.getOutputDirectory(), mSessionFolder, firstSequence);
        mMuxer.setSegmentListener(this);
        mVideoEncoder = new MediaVideoEncoder(mMuxer, mEncoderListener, mConfig.getFilter(),
                mConfig.getVideoWidth(), mConfig.getVideoHeight());
        mVideoEncoder.setBitrate(mConfig.getVideoBitrate());
        mAudioEncoder = new MediaAudioEncoder(mMuxer, mEncoderListener);
        // A mute chosen before recording applies to the new audio encoder.
        mAudioEncoder.setMute(mMute);
        try {
            mMuxer.prepare();
        } catch (IOException e) {
            reportError(new LanbevioException("cannot start the encoders", e));
            // mRecording is still false here, so a later stopRecording has nothing to stop.
            return;
        }
        mMuxer.startRecording();
        mRecording = true;
        // Screen capture needs setMediaProjection to have been called first; without a projection
        // it does nothing.
        if (mConfig.getMediaSource() == io.lanbevio.sdk.av.MediaEncoder.MEDIA_SOURCE_SCREEN)
            startScreenCapture();
        mEventBus.post(new BroadcastIsBufferingEvent());
        if (mListener != null)
            mListener.onBroadcastStart();
        // The cover is queued once per start, under the same id-based key scheme as the segments.
        if (coverPath != null && new File(coverPath).exists())
            queue(mKeyPrefix + mId + "-thumb.jpg", coverPath, 0);
    }

    public void stopRecording() {
        if (!mRecording)
            return;
        // Cleared first, because finishUploads does nothing while mRecording is set.
        mRecording = false;
        stopScreenCapture();
        if (mMuxer != null)
            mMuxer.stopRecording();
        if (mListener != null)
            mListener.onBroadcastStop();
    }

    public void release() {
        if (mRecording)
            stopRecording();
        stopScreenCapture();
        if (mPreview != null) {
            // The encoder is detached before pausing, so the preview stops handing it frames.
            mPreview.setVideoEncoder(null);
            mPreview.onPause();
        }
    }

    public void onHostActivityResumed() {
        if (mPreview != null)
            mPreview.onResume();
    }

    public void onHostActivityPaused() {
        // While recording, the preview keeps running so frames still reach the encoder.
        if (mPreview != null && !mRecording)
            mPreview.onPause();
    }

    public void requestOtherCamera() {
        if (mPreview != null)
            mPreview.switchCamera();
    }

    public void adjustVideoBitrate(int bitrate) {
        mConfig.setVideoBitrate(bitrate);
        if (mVideoEncoder != null)
            mVideoEncoder.setBitrate(bitrate);
        if (mListener != null)
            mListener.onBitrate(bitrate);
    }

    /** 0 records the camera, 1 records sound with a still picture (no camera frames). */
    public void switchRecordMode(int recordMode) {
        // Stored in the config so an encoder prepared later follows the same mode, since
        // onPrepared checks it.
        mConfig.setRecordMode(recordMode);
        if (mPreview != null)
            mPreview.setVideoEncoder(recordMode == 0 ? mVideoEncoder : null);
    }

    public void applyFilter(int filter) {
        mConfig.setFilter(filter);
        GLCameraEncoderView.setFilter(filter);
    }

    public void setCanDownload(boolean canDownload) {
        mConfig.setAttachLocalFile(canDownload);
    }

    public void setMute(boolean mute) {
        mMute = mute;
        if (mAudioEncoder != null)
            mAudioEncoder.setMute(mute);
    }

    /** Changes the output between HLS (type 0) and FLV (type 2) before recording starts. */
    public void switchStreamType(int streamType, String outputPath) {
        // The path is replaced only while not recording, so a running session keeps its output.
        if (!mRecording)
            mConfig.setOutputPath(outputPath);
    }

    /** Deletes the session's files, unless the broadcast is to be kept on this device. */
    public void deleteCache() {
        // Files are kept when the config asks to attach the local file, as setCanDownload sets.
        if (mSessionFolder != null && !mConfig.isAttachLocalFile())
            FileUtil.deleteDirectory(mSessionFolder);
    }

    /** Deletes segments left unfinished in the output folder. */
    public void deleteTemp() {
        // Only the output folder itself is scanned, not the session subfolders.
        File[] temps = mConfig.getOutputDirectory().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".tmp");
            }
        });
        if (temps != null) {
            for (File temp : temps)
                temp.delete();
        }
    }

    @Override
    public void onSegmentError(IOException e) {
        reportError(new LanbevioException("cannot write a segment", e));
    }

    @Override
    public void onSegment(File segment, double durationSeconds) {
        String name = segment.getName();
        // Segment files are named "index<n>.ts", so "index12.ts" gives 12; a name of another form
        // throws NumberFormatException.
        int sequence = Integer.parseInt(name.substring("index".length(), name.length() - ".ts".length()));
        // Locale.US keeps a dot as the decimal separator. The entry names the segment's key
        // without the prefix, which the playlist shares, e.g. "#EXTINF:4.000,\n12-7.ts" for id 12
        // and segment 7.
        String entry = String.format(Locale.US, "#EXTINF:%.3f,\n%s", durationSeconds, segmentKeyName(sequence));
        // Same monitor as queue and finishUploads, so the playlists, counters and pending count
        // change together.
        synchronized (this) {
            mLiveEntries.append('\n').append(entry);
            mLiveEntryCount++;
            if (mLiveEntryCount > LIVE_WINDOW) {
                // Searching from index 1 skips the first entry's own "\n#EXTINF", so only that
                // entry is cut. With LIVE_WINDOW 3, the fourth segment drops segment 0's entry and
                // the media sequence goes from 0 to 1.
                mLiveEntries.delete(0, mLiveEntries.indexOf("\n#EXTINF", 1));
                mLiveEntryCount--;
                mLiveSequence++;
            }
            // The whole live playlist is rewritten each time, with no end marker.
            FileUtil.writeStringToFile("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (HlsMuxer.SEGMENT_SECONDS + 1)
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + mLiveSequence + mLiveEntries, mLiveFile, false);
            // The replay list is only appended to, so it keeps every segment.
            if (mKeepReplay)
                FileUtil.writeStringToFile("\n" + entry, mVodFile, true);
            // The segment is queued before the playlists that list it.
            queue(mKeyPrefix + segmentKeyName(sequence), segment.getAbsolutePath(), 0);
            // Playlists that are rewritten are queued with max age 1; the segment, the cover and
            // the final replay list use 0.
            queue(mKeyPrefix + mId + "-.m3u8", mLiveFile.getAbsolutePath(), 1);
            if (mKeepReplay)
                queue(mKeyPrefix + mId + "-event.m3u8", mVodFile.getAbsolutePath(), 1);
        }
    }

    /**
     * Key name "<id>-<n>.ts", e.g. "12-7.ts"; queue callers add the prefix.
     */
    private String segmentKeyName(int sequence) {
        return mId + "-" + sequence + ".ts";
    }

    private synchronized void queue(String key, String path, int maxAge) {
        // Incremented under the monitor that the success callback also takes before it decrements,
        // so no queued upload is missed.
        mPendingUploads++;
        mTransferMgr.enqueue(mId, key, path, maxAge);
    }

    private String urlOf(String key) {
        // Public address of an uploaded key on the configured domain, passed to events and
        // listener calls.
        return "http://" + TransferConfig.get().getS3Domain() + "/" + key;
    }

    // The encoders stop on their own threads; when the last one is done every segment is queued.
    private final MediaEncoder.MediaEncoderListener mEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(MediaEncoder encoder) {
            // The camera preview feeds frames only in record mode 0.
            if (encoder instanceof MediaVideoEncoder && mPreview != null && mConfig.getRecordMode() == 0)
                mPreview.setVideoEncoder((MediaVideoEncoder) encoder);
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder && mPreview != null)
                mPreview.setVideoEncoder(null);
            synchronized (Broadcaster.this) {
                // Each stopped encoder clears its own field; the session moves on only when both
                // are null.
                if (encoder == mVideoEncoder)
                    mVideoEncoder = null;
                if (encoder == mAudioEncoder)
                    mAudioEncoder = null;
                if (mVideoEncoder == null && mAudioEncoder == null)
                    finishUploads();
            }
        }
    };

    // Called once recording has stopped and the last segment is queued (or uploaded).
    private synchronized void finishUploads() {
        // Called after each encoder stop and each upload success. It continues only when recording
        // has stopped, both encoders are gone and nothing is pending.
        if (mRecording || mVideoEncoder != null || mAudioEncoder != null || mPendingUploads > 0 || mCompleted)
            return;
        // With a replay, the first time everything is done the list is closed and queued, and the
        // method returns. That upload's success calls back here with mVodQueued set, and
        // completion is then reported.
        if (mKeepReplay && !mVodQueued) {
            mVodQueued = true;
            FileUtil.writeStringToFile("\n#EXT-X-ENDLIST", mVodFile, true);
            queue(mKeyPrefix + mId + "-vod.m3u8", mVodFile.getAbsolutePath(), 0);
            return;
        }
        mCompleted = true;
        if (mListener != null)
            mListener.onBroadcastComplete();
    }

    private class QueueListener implements TransferQueueListener {
        @Override
        public void onProgress(int count, int total) {
            if (mListener != null)
                mListener.onUploadProgress(count, total);
        }

        @Override
        public void onSuccess(String bucket, String path, String key, Long startTime) {
            String url = urlOf(key);
            BroadcastListener listener = mListener;
            // Keys are told apart by suffix. "-vod.m3u8" does not end in "-.m3u8", and
            // "-event.m3u8" matches no branch, so its success only counts down.
            if (key.endsWith(".ts")) {
                if (listener != null)
                    listener.onSegmentUpload();
            } else if (key.endsWith(".jpg")) {
                if (listener != null)
                    listener.onThumbnailUploaded(url);
            } else if (key.endsWith("-.m3u8")) {
                // The first live playlist upload marks the broadcast live, once per session.
                if (!mLive) {
                    mLive = true;
                    mEventBus.post(new BroadcastIsLiveEvent(url));
                    if (listener != null)
                        listener.onBroadcastLive(url);
                }
                mEventBus.post(new HlsManifestUploadedEvent(url));
                if (listener != null)
                    listener.onM3u8Uploaded(url);
            } else if (key.endsWith("-vod.m3u8")) {
                mEventBus.post(new HlsManifestUploadedEvent(url));
                if (listener != null)
                    listener.onM3u8Uploaded(url);
            }
            synchronized (Broadcaster.this) {
                // Every success, whatever its key, counts down and gives finishUploads a chance to
                // end the session.
                mPendingUploads--;
                finishUploads();
            }
        }

        @Override
        public void onFailure() {
            reportError(new LanbevioException("upload failed"));
        }
    }

    private void reportError(LanbevioException error) {
        if (mListener != null)
            mListener.onBroadcastError(error);
    }

    private static int countSegments(File playlist) {
        String text;
        try {
            // An unreadable playlist counts as empty, so numbering starts at 0.
            text = FileUtil.convertStreamToString(new java.io.FileInputStream(playlist));
        } catch (IOException e) {
            return 0;
        }
        int count = 0;
        // Each "#EXTINF" tag is one segment; the search resumes one character past the last hit.
        for (int i = text.indexOf("#EXTINF"); i >= 0; i = text.indexOf("#EXTINF", i + 1))
            count++;
        return count;
    }

    // Screen source: the screen is mirrored into an ImageReader and each image goes to the video
    // encoder as a frame.
    private void startScreenCapture() {
        if (mMediaProjection == null)
            return;
        final int width = mConfig.getVideoWidth();
        final int height = mConfig.getVideoHeight();
        // Images are handled on this thread's looper, off the main thread.
        mScreenThread = new HandlerThread("ScreenCapture");
        mScreenThread.start();
        Handler handler = new Handler(mScreenThread.getLooper());
        // RGBA_8888 at the video size, with at most two images held at once.
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage skips older queued images, so a slow encoder drops frames
                // instead of falling behind.
                Image image = reader.acquireLatestImage();
                if (image == null)
                    return;
                // Read once, because onStopped can clear the field while a frame is being
                // converted.
                MediaVideoEncoder encoder = mVideoEncoder;
                if (encoder != null) {
                    Image.Plane plane = image.getPlanes()[0];
                    encoder.frameAvailable(rgbaToNV21(plane.getBuffer(), plane.getRowStride(), width, height), width, height);
                }
                // Closed even when no encoder takes the frame, so the reader keeps a free image.
                image.close();
            }
        }, handler);
        // The virtual display mirrors the screen into the reader's surface at the screen's
        // density, with callbacks on the capture thread.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Broadcaster", width, height,
                mContext.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, handler);
    }

    private void stopScreenCapture() {
        // The display is released first, then the reader it draws into, then the thread that
        // handled its images.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mScreenThread != null) {
            mScreenThread.quitSafely();
            mScreenThread = null;
        }
    }

    private static byte[] rgbaToNV21(ByteBuffer rgba, int rowStride, int width, int height) {
        // A full luma plane is followed by one interleaved chroma pair per 2×2 block, so 4×2
        // pixels take 8 + 4 = 12 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel is 4 bytes, and rows start rowStride bytes apart, which can be more
                // than width*4.
                int p = y * rowStride + x * 4;
                int r = rgba.get(p) & 0xff, g = rgba.get(p + 1) & 0xff, b = rgba.get(p + 2) & 0xff;
                // Fixed-point weights are scaled by 256, and +128 rounds before the shift. Black
                // gives (0+128)>>8 + 16 = 16, and white gives (56100+128)>>8 + 16 = 235.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled only from the top-left pixel of each 2×2 block.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Each chroma row holds width bytes, one pair per two pixels, so pixel (2, 2)
                    // writes at uv + width + 2.
                    int i = uv + (y / 2) * width + x;
                    // The first byte of each pair uses the red-weighted formula and the second the
                    // blue-weighted one, the V-then-U order of NV21.
                    nv21[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
