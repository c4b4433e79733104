/*
 * Supplies the camera-based broadcast for BroadcastFragment: static factories fill the base fields
 * before the fragment is created, setupBroadcaster picks a resolution and bitrate and builds the
 * SessionConfig, and onCreateView binds the GL camera preview to the broadcaster. Record mode 1
 * also shows a mask image over the preview, first the host's face and later a cover picked from a
 * photo result or sent through a comment event. The preferred capture size is computed once per
 * process and shared by every instance.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.lanbevio.sdk.av.SessionConfig;
import io.lanbevio.sdk.view.GLCameraEncoderView;

import java.io.File;

public class CameraBroadcastFragment extends BroadcastFragment {
    private static final String TAG = "CameraBroadcastFragment";
    private ImageView maskView;

    /**
     * Sets mLiveType too; the other factories leave it at 0 and so get HLS unless the app is
     * configured as RTMP only.
     */
    public static CameraBroadcastFragment getInstance(int filter, int recordType, boolean isCanDownload,
                                                      OnBroadcastListener listener, int mLiveType) {
        CameraBroadcastFragment mFragment = new CameraBroadcastFragment();
        mFragment.filter = filter;
        mFragment.recordMode = recordType;
        mFragment.attachLocalFile = isCanDownload;
        mFragment.onBroadcastListener = listener;
        mFragment.mLiveType = mLiveType;
        return mFragment;
    }

    public static CameraBroadcastFragment getInstance(int filter, int recordType, boolean isCanDownload,
            OnBroadcastListener listener) {
        CameraBroadcastFragment mFragment = new CameraBroadcastFragment();
        mFragment.filter = filter;
        mFragment.recordMode = recordType;
        mFragment.attachLocalFile = isCanDownload;
        mFragment.onBroadcastListener = listener;
        return mFragment;
    }

    /**
     * Only this factory injects a TransferMgr, which the base class passes to the Broadcaster
     * constructor.
     */
    public static CameraBroadcastFragment getInstance(int filter, int recordType, boolean isCanDownload,
                                                      OnBroadcastListener listener, TransferMgr transferMgr) {
        CameraBroadcastFragment mFragment = new CameraBroadcastFragment();
        mFragment.filter = filter;
        mFragment.recordMode = recordType;
        mFragment.attachLocalFile = isCanDownload;
        mFragment.onBroadcastListener = listener;
        mFragment.mTransferMgr = transferMgr;
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        // When setup failed there is no broadcaster, so a blank View is returned instead of the
        // preview layout.
        if (mBroadcaster != null) {
            root = inflater.inflate(R.layout.fragment_broadcast_camera, container, false);
            maskView = (ImageView) root.findViewById(R.id.mask_view);
            // record mode 1 shows the host's face over the preview
            if(recordMode == 1){
                maskView.setVisibility(View.VISIBLE);
                User user = UserProxy.getInstance().getHostUser();
                FaceLoader.load(getActivity(), AppConfiguration.get().ACCOUNT_ID, Util.getShortName(user.FirstName, user.LastName), Util.getBackgroundColor(AppConfiguration.get().ACCOUNT_ID), 512, maskView);
            }
            else
                maskView.setVisibility(View.GONE);
            mCameraView = (GLCameraEncoderView) root.findViewById(R.id.cameraPreview);
            mCameraView.setKeepScreenOn(true);
            mBroadcaster.setPreviewDisplay(mCameraView);
            // A view re-created during a recording that is not yet live starts in the buffering
            // state rather than waiting for the next event.
            if (mBroadcaster.isRecording() && !mBroadcaster.isLive())
                setBufferingState();
        } else {
            root = new View(container.getContext());
        }
        return root;
    }

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent ev) {
        // A null or empty coverUrl is ignored; otherwise the image is scaled into the screen size
        // over the mask.
        if (!TextUtils.isEmpty(ev.coverUrl)) {
            Picasso.with(getContext()).load(ev.coverUrl).centerInside().resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity())).into(maskView);
        }
    }

    /**
     * Has an effect only in record mode 1, where the mask view is visible.
     */
    public void setCover(String imgPath){
        if(recordMode == 1)
            Picasso.with(getContext()).load(new File(imgPath)).centerCrop().resize(512, 512).into(maskView);
    }

    /**
     * Static, so the normalized camera size is computed by the first instance and reused by later
     * ones.
     */
    private static int[] PERFECT_SIZE = null;

    @Override
    protected void setupBroadcaster() {

        int width = SystemUtil.getScreenWidth(getActivity());
        int height = SystemUtil.getScreenHeight(getActivity());
        if(PERFECT_SIZE == null || PERFECT_SIZE.length == 0)
        {
            PERFECT_SIZE = SystemUtil.getLiveVideoCameraSize();
            PERFECT_SIZE = reconfigVideoSize(PERFECT_SIZE[0], PERFECT_SIZE[1]);
        }
        int sizeWidth,sizeHeight;
        // Portrait screens swap the pair so the encoded video matches the screen orientation.
        if( width < height ) {
            sizeWidth = PERFECT_SIZE[1];
            sizeHeight = PERFECT_SIZE[0];
        } else {
            sizeWidth = PERFECT_SIZE[0];
            sizeHeight = PERFECT_SIZE[1];
        }
        final SessionConfig sessionConfig;
        if(recordMode == 1) {
            sessionConfig = new SessionConfig.Builder(outputLocation)
                    .withVideoBitrate(100000)
                    .withPrivateVisibility(false)
                    .withLocalFile(attachLocalFile)
                    .withFilter(filter)
                    .withRecordMode(1)
                    .withVerticalVideoCorrection(true)
                    .withVideoResolution(sizeWidth, sizeHeight)
                    .withUseAdaptiveBit(true)
                    .withMediaSource(0)
                    .build();
        }
        else {
            // Bitrate here comes from the screen pixel count, not the video size, e.g. 1080 by
            // 1920 at weight 0.25 gives (518400 + 56000) / 10 = 57440.
            sessionConfig = new SessionConfig.Builder(outputLocation)
                    .withVideoBitrate((new Float(width * height * AppConfiguration.get().bitrateWeight).intValue() + 56000) / 10)
                    .withPrivateVisibility(false)
                    .withLocalFile(attachLocalFile)
                    .withFilter(filter)
                    .withRecordMode(0)
                    .withVerticalVideoCorrection(true)
                    .withVideoResolution(sizeWidth, sizeHeight)
                    .withUseAdaptiveBit(true)
                    .withMediaSource(0)
                    .build();
        }
        super.setupBroadcaster(sessionConfig);
    }

    /**
     * Maps any camera size to one of four encode sizes by its integer ratio times 100, e.g. 1920
     * by 1080 gives 177 and so 640 by 360, 1280 by 960 gives 133 and so 640 by 480, and portrait
     * 1080 by 1920 gives 56 and so 360 by 640; equal sides give 100 and fall to 480 by 640.
     */
    public int[] reconfigVideoSize(int sizeWidth, int sizeHeight) {
        int[] videoSize = new int[2];
        if(sizeWidth > sizeHeight) {
            if(sizeWidth*100/sizeHeight == 177) {
                videoSize[0] = 640;
                videoSize[1] = 360;
            } else {
                videoSize[0] = 640;
                videoSize[1] = 480;
            }
        } else {
            if(sizeWidth*100/sizeHeight == 56) {
                videoSize[1] = 640;
                videoSize[0] = 360;
            } else {
                videoSize[1] = 640;
                videoSize[0] = 480;
            }
        }
        return videoSize;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 30 returns the picked photo paths in the "photos" extra; only the first
            // becomes the cover.
            if(requestCode == 30) {
                String[] pathes = data.getStringArrayExtra("photos");
                if(pathes.length > 0) {
                    setCover(pathes[0]);
                }
            }
        }
    }
}
