/*
 * Runs a live or recorded broadcast through a single Broadcaster and hands its upload callbacks to
 * an OnBroadcastListener owned by the host screen. In onCreate the output path is chosen first and
 * only then does the subclass's setupBroadcaster build a SessionConfig around it and call
 * setupBroadcaster(SessionConfig), which creates mBroadcaster and installs the upload listener.
 * Most public controls call mBroadcaster directly, so they assume setup succeeded and release has
 * not yet cleared it. The broadcaster's next-step flag gates the end of a session: while it is
 * set, no progress dialog is shown, the cache is kept and no FinishBroadcastEvent is posted.
 */
package com.garmeren.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.UploadProgressDialog;
import com.squareup.otto.Subscribe;

import io.lanbevio.sdk.av.BroadcastListener;
import io.lanbevio.sdk.av.Broadcaster;
import io.lanbevio.sdk.av.SessionConfig;
import io.lanbevio.sdk.event.BroadcastIsBufferingEvent;
import io.lanbevio.sdk.event.BroadcastIsLiveEvent;
import io.lanbevio.sdk.event.FinishBroadcastEvent;
import io.lanbevio.sdk.exception.LanbevioException;
import io.lanbevio.sdk.view.GLCameraEncoderView;

import java.io.File;
import java.io.IOException;

public abstract class BroadcastFragment extends Fragment {
    private static final String TAG = "BroadcastFragment";
    protected Broadcaster mBroadcaster;

    protected int recordMode;
    protected int filter;
    protected boolean attachLocalFile = false;
    private File outputdir;
    /**
     * Absolute path of the local index file under the cache directory; its extension is switched
     * between m3u8 and flv by switchStreamType.
     */
    protected String outputLocation;
    protected OnBroadcastListener onBroadcastListener;
    protected GLCameraEncoderView mCameraView;
    private Handler uiHandler = new Handler();
    protected Uri mUri;
    protected Intent mExtraIntent;
    protected TransferMgr mTransferMgr;
    /**
     * Stays null until onBroadcastStop opens the upload dialog, so progress reported before that
     * point is not shown.
     */
    protected UploadProgressDialog.ProgressChanger progressController;

    public interface OnBroadcastListener {
        void onSegment();

        void onManifest(String url);

        void onThumbnail(String url);

        void exeContinue();
    }

    /**
     * False before onCreate and when the Broadcaster constructor threw, because the IOException is
     * only printed and the field stays null.
     */
    public boolean isReady() {
        return mBroadcaster != null;
    }

    /**
     * Read in onCreate, so it must be set before the fragment is created, as the five-argument
     * factory does; the value 2 selects FLV output.
     */
    public int mLiveType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        outputdir = FileUtil.getDirectory("cache");
        outputdir.mkdirs();

        // stream type 2 (and RTMP-only configurations) write FLV, otherwise HLS
        if (AppConfiguration.get().rtmpOnly == 1 || mLiveType == 2)
            outputLocation = new File(outputdir, "index.flv").getAbsolutePath();
        else
            outputLocation = new File(outputdir, "index.m3u8").getAbsolutePath();
        // Must come after outputLocation is set, because subclasses pass that path into the
        // SessionConfig builder.
        setupBroadcaster();
        EventBus.getBus().register(this);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBroadcaster != null) {
            mBroadcaster.onHostActivityResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBroadcaster != null) {
            mBroadcaster.onHostActivityPaused();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before release, so app bus events no longer reach this fragment while the
        // broadcaster is being torn down.
        EventBus.getBus().unregister(this);
        releaseBroadcaster();
        super.onDestroy();
    }

    /**
     * A broadcaster that is still recording is not released here; the reference is kept so its
     * pending callbacks still find it. A stopped one is released and mBroadcaster ends up null, so
     * later calls to the unguarded methods would throw.
     */
    public void releaseBroadcaster() {
        if(mBroadcaster != null && mBroadcaster.isRecording()) {

        }
        else if (mBroadcaster != null) {
            mBroadcaster.release();
            mBroadcaster = null;
        }
    }

    /**
     * Rewrites every occurrence of the extension text in the path, then tells the running
     * broadcaster to continue with the new type and location; mBroadcaster must not be null.
     */
    public void switchStreamType(int mLiveType){
        if(mLiveType == 2)
            outputLocation = outputLocation.replaceAll("m3u8", "flv");
        else
            outputLocation = outputLocation.replaceAll("flv", "m3u8");
        mBroadcaster.switchStreamType(mLiveType,outputLocation);

    }

    abstract protected void setupBroadcaster();

    /**
     * Uses the TransferMgr constructor only when one was injected by a factory; otherwise the
     * broadcaster is built from the config alone.
     */
    protected void setupBroadcaster(final SessionConfig config) {
        try {
            if(mTransferMgr != null) {
                mBroadcaster = new Broadcaster(getActivity(), config,mTransferMgr);
            }else{
                mBroadcaster = new Broadcaster(getActivity(), config);
            }
            // Also registers on the broadcaster's own bus, so the @Subscribe handlers receive SDK
            // events such as buffering and live state.
            mBroadcaster.getEventBus().register(this);

            mBroadcaster.setBroadcastListener(new BroadcastListener() {
                boolean uploadComplete = false;
                // Last upload progress, shared between onUploadProgress and the dialog opened in
                // onBroadcastStop.
                int mCount, mTotal;

                @Override
                public void onBroadcastStart() {
                }

                @Override
                public void onBroadcastLive(String username) {
                }

                @Override
                public void onBitrate(int bitrate) {

                }

                @Override
                public void onSegmentUpload() {
                    if (onBroadcastListener != null)
                        onBroadcastListener.onSegment();
                }

                @Override
                public void onM3u8Uploaded(String m3u8Url) {
                    // A manifest URL containing "vod" marks a finished recording; its local cache
                    // is deleted before the manifest is forwarded unless a next step still needs
                    // it.
                    if (m3u8Url.contains("vod")) {
                        if(!mBroadcaster.isNeedNextStep())
                            mBroadcaster.deleteCache();
                    }
                    onBroadcastListener.onManifest(m3u8Url);
                }

                @Override
                public void onThumbnailUploaded(String thubmnailUrl) {
                    onBroadcastListener.onThumbnail(thubmnailUrl);
                }

                @Override
                public void onBroadcastStop() {
                    // Opens the upload dialog on the UI thread showing the share still to upload,
                    // e.g. mCount 3 of mTotal 12 gives 100 - 25 = 75, formatted with pattern 0.##
                    // as "75%".
                    if (getActivity() != null && !mBroadcaster.isNeedNextStep()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressController = UploadProgressDialog.show(getActivity(), Util.parseDouble(100 - (double) mCount / mTotal * 100, "0.##") + "%", new UploadProgressDialog.OnCancelListener() {
                                    @Override
                                    public void onCancel() {
                                        // Cancelling stops the transfer queue, drops pending
                                        // uploads and detaches the listener so no further
                                        // callbacks arrive, then finishes as if the upload had
                                        // completed.
                                        if (mTransferMgr != null) {
                                            mTransferMgr.finishQueue();
                                            mTransferMgr.cancelAll(TransferType.UPLOAD);
                                        }
                                        mBroadcaster.setBroadcastListener(null);
                                        uploadComplete();
                                    }
                                });
                            }
                        });
                    }
                }

                // Ignored while a next step is pending; otherwise stores the counts and refreshes
                // the dialog with the same remaining-percent formula used in onBroadcastStop.
                public void onUploadProgress(int count, int total) {
                    if (!mBroadcaster.isNeedNextStep()) {
                        mCount = count;
                        mTotal = total;
                        if (progressController != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    double num = 100 - (double) mCount / mTotal * 100;
                                    progressController.progressChanged(Util.parseDouble(num, "0.##") + "%");
                                }
                            });
                        }
                    }
                }

                @Override
                public void onBroadcastComplete() {
                    // Completion closes the dialog and may end the screen through uploadComplete.
                    uploadComplete();
                }

                @Override
                public void onBroadcastError(LanbevioException error) {
                    error.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startBroadcasting(Long sid, String filterName, String cover) {
        mBroadcaster.coverPath = cover;
        mBroadcaster.startRecording(sid, filterName);
    }

    /**
     * Target bitrate is video width times height times weight plus 56000, with the configured size
     * swapped for portrait screens; e.g. 640 by 360 with weight 2 gives 460800 + 56000 = 516800.
     */
    public void resetBitrate(float weight) {
        int width = SystemUtil.getScreenWidth(getActivity());
        int height = SystemUtil.getScreenHeight(getActivity());
        int sizeWidth,sizeHeight;
        if( width < height ) {
            sizeWidth = AppConfiguration.get().videoSize[1];
            sizeHeight = AppConfiguration.get().videoSize[0];
        } else {
            sizeWidth = AppConfiguration.get().videoSize[0];
            sizeHeight = AppConfiguration.get().videoSize[1];
        }
        mBroadcaster.adjustVideoBitrate(new Float(sizeWidth*sizeHeight*weight).intValue()+ 56000);
    }

    /**
     * Record mode 0 uses a tenth of the resetBitrate formula with the configured bitrateWeight,
     * e.g. (460800 + 56000) / 10 = 51680 for 640 by 360 at weight 2; any other mode uses 100000.
     */
    public void setMediaType(int filterType, int recordType, boolean isCanDownload) {
        recordMode = recordType;
        if(recordMode == 0) {
            int width = SystemUtil.getScreenWidth(getActivity());
            int height = SystemUtil.getScreenHeight(getActivity());
            int sizeWidth,sizeHeight;
            if( width < height ) {
                sizeWidth = AppConfiguration.get().videoSize[1];
                sizeHeight = AppConfiguration.get().videoSize[0];
            } else {
                sizeWidth = AppConfiguration.get().videoSize[0];
                sizeHeight = AppConfiguration.get().videoSize[1];
            }
            mBroadcaster.adjustVideoBitrate((new Float(sizeWidth*sizeHeight*AppConfiguration.get().bitrateWeight).intValue()+ 56000)/10);
        }
        else
            mBroadcaster.adjustVideoBitrate(100000);

        mBroadcaster.switchRecordMode(recordType);
        // A negative filterType leaves the current filter in place.
        if(filterType >= 0){
            filter = filterType;
            mBroadcaster.applyFilter(filterType);
        }
        // Calls setCanDownload only when the flag actually changes.
        if(attachLocalFile != isCanDownload) {
            attachLocalFile = isCanDownload;
            mBroadcaster.setCanDownload(attachLocalFile);
        }
    }

    public void applyFilter(int filterType) {
        filter = filterType;
        mBroadcaster.applyFilter(filterType);
    }

    public void switchRecordMode(int recordType) {
        recordMode = recordType;
        // Unlike setMediaType, mode 0 here uses a fixed 800000 rather than the screen-based
        // formula.
        if(recordMode == 0)
            mBroadcaster.adjustVideoBitrate(800000);
        else
            mBroadcaster.adjustVideoBitrate(100000);

        mBroadcaster.switchRecordMode(recordType);
    }

    public void setMute(boolean isMute) {
        mBroadcaster.setMute(isMute);
    }

    public void setExtraIntent(Intent extra) { mExtraIntent = extra; }

    public void setUri(Uri uri) { mUri = uri; }

    public int getMediaSource() { return mBroadcaster.getSessionConfig().getMediaSource(); }

    public void changeCameraLens() {
        mBroadcaster.requestOtherCamera();
    }

    @Subscribe
    public void onBroadcastIsBuffering(BroadcastIsBufferingEvent event) {
        // Events that arrive after the fragment is detached are dropped, since there is no
        // activity to post to.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBufferingState();
                }
            });
        }
    }

    @Subscribe
    public void onBroadcastIsLive(BroadcastIsLiveEvent liveEvent) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    protected void setBufferingState() {}


    public void stopBroadcasting() {
        // A recording session is stopped and released, but the field keeps its reference; with
        // nothing recording, the host activity is closed instead.
        if (mBroadcaster.isRecording()) {
            mBroadcaster.stopRecording();
            mBroadcaster.release();
        } else
            getActivity().finish();
    }

    /**
     * Posts to the UI thread so the dialog and the finish event are handled there; does nothing
     * when detached.
     */
    public void uploadComplete() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressController != null) {
                        progressController.complete();
                    }
                    if(!mBroadcaster.isNeedNextStep())
                        EventBus.getBus().post(new FinishBroadcastEvent());
                }
            });
    }

    public void setOnBroadcastListener(OnBroadcastListener onBroadcastListener) {
        this.onBroadcastListener = onBroadcastListener;
    }

    public int getFilter() {
        return filter;
    }

    public int getRecordMode() {
        return recordMode;
    }

    public boolean canDownload() {
        return attachLocalFile;
    }

    /**
     * Both setters are null-guarded, so they can be called before setup or after release.
     */
    public void setNextStep() { if(mBroadcaster != null) mBroadcaster.setNextStep(true); }

    public void setNeedContinue() { if(mBroadcaster != null) mBroadcaster.setNeedContinue(true); }

    public boolean isRecording() {
        return mBroadcaster.isRecording();
    }

    public TransferMgr getTransferMgr() { return mTransferMgr; }
}
