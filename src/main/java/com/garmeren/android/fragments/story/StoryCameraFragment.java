/*
 * Camera screen with three modes held in flag (live video, live audio, story), and the shutter
 * gestures act according to the current mode. A tap takes a photo, then either starts a broadcast
 * through goBroadcast after a post check or posts the photo path on the event bus. Holding the
 * shutter records a 360x640 video through a MediaMuxerWrapper in mode 0, or opens a voice
 * recording popup in mode 1. Releasing it stops recording and, a second later, publishes the video
 * path or dismisses the popup. The GL camera view follows the fragment's pause and resume and gets
 * the video encoder through the encoder listener.
 */
package com.garmeren.android.fragments.story;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSRecorderActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.fragments.helper.RoomChatBarHelper;
import com.garmeren.android.media.record.CameraFrameLayout;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.view.AddContentDialog;
import com.garmeren.android.view.VoiceRecordPopup;
import com.garmeren.android.widget.HoldProgressButton;
import com.garmeren.android.widget.OnHoldListener;
import com.garmeren.module.gram.Gram2Event;
import com.garmeren.module.gram.GramEvent;

import java.io.File;
import java.io.IOException;

public class StoryCameraFragment extends Fragment {

    private View backBtn;
    private View settingBtn;
    private HoldProgressButton shutterBtn;
    private View switchCameraBtn;
    private CameraFrameLayout cameraLayout;
    private CameraGLView cameraGLView;
    /**
     * Set only by newInstance; goBroadcast passes it to the recorder in either position depending
     * on from.
     */
    private Long mEventId;
    private int from;
    private Long followId;

    private View livevideoBtn;
    private View storyBtn;
    private View liveaudioBtn;

    /**
     * Compared against from for the gram layout click, and also against flag in the hold handlers,
     * where 0 and 1 select the live video and live audio branches.
     */
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;
    // 0 = live video, 1 = live audio, 2 = story
    private int flag = 1;

    private View liveVideoBottomView;
    private View storyButtomView;
    private View liveAudioBottomView;

    private LinearLayout gramLayout;
    private ImageView gramImage;

    private File photoFile;
    private File videoFile;

    /**
     * Bound to the looper of the thread that constructs the fragment; both delayed posts below run
     * on it.
     */
    private Handler uiHandler =new Handler();

    /**
     * Receives the recorded voice file path and duration from the popup; the popup result is
     * dropped while this is null.
     */
    private RoomChatBarHelper.MessageCallback mCallback;

    /**
     * Assigns the arguments straight to fields; the primitive followId is boxed into the Long
     * field.
     */
    public static StoryCameraFragment newInstance(Long eventId, int from, long followId) {
        StoryCameraFragment fragment = new StoryCameraFragment();
        fragment.mEventId = eventId;
        fragment.from = from;
        fragment.followId = followId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_story_camera, container, false);

        storyButtomView = contentView.findViewById(R.id.story_bottom_view);
        liveVideoBottomView = contentView.findViewById(R.id.liveVideo_bottom_view);
        liveAudioBottomView = contentView.findViewById(R.id.center_bottom_view);

        gramLayout = (LinearLayout) contentView.findViewById(R.id.layout_chat);
        gramImage = (ImageView) contentView.findViewById(R.id.image_gram);

        cameraLayout = (CameraFrameLayout) contentView.findViewById(R.id.camera_layout);
        cameraGLView = (CameraGLView) contentView.findViewById(R.id.camera_view);
        // Matches the 360x640 size given to the video encoder in startRecording.
        cameraGLView.setCameraSize(360, 640);
        cameraLayout.setCameraView(cameraGLView);

        backBtn = contentView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's hash code identifies which host should close.
                EventBus.getBus().post(new CloseBtnActionEvent(getActivity().hashCode()));
            }
        });

        settingBtn = contentView.findViewById(R.id.setting_btn);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        shutterBtn = (HoldProgressButton) contentView.findViewById(R.id.shutter_btn);
        shutterBtn.setOnHoldListener(new OnHoldListener() {

            @Override
            public void onHoldStart(View v) {
                // With flag 1 the popup handles the voice recording itself; with flag 0 a video
                // recording starts; in story mode (2) a hold starts nothing.
                if (flag == FROM_CHAT) {
                    VoiceRecordPopup.show(getActivity(), shutterBtn, new VoiceRecordPopup.VoiceCallback() {
                        @Override
                        public void callback(String path, long duration) {
                            if (mCallback != null) {
                                mCallback.voiceCallback(path, duration);
                            }
                        }
                    });
                } else if(flag == FROM_MAP){
                    startRecording();
                }
            }

            @Override
            public void onHoldEnd(View v) {
                // Runs in every mode; it does nothing when no muxer is active, for example after a
                // voice hold.
                stopRecording();
                shutterBtn.setProgress(0);
                // Deferred by one second, and flag is read when the runnable runs, not when the
                // hold ends.
                uiHandler.postDelayed(new Runnable() {
                    public void run(){
                        // videoFile is null when startRecording failed, so a failed recording
                        // posts no result.
                        if(flag == FROM_MAP && videoFile != null){
                            EventBus.getBus().post(new StoryCameraResultEvent(videoFile.getAbsolutePath()));
                        }else if (flag == FROM_CHAT) {
                            VoiceRecordPopup.dismiss();
                        }
                    }
                }, 1000);
            }

            @Override
            public void onHoldMove(View v, float distance) {

            }

            @Override
            public void onClick(View v) {
                // File name is the current time in milliseconds inside the picture directory, so
                // each tap writes a new file.
                photoFile = new File(FileUtil.getDirectory("picture"), System.currentTimeMillis() + ".img");
                cameraGLView.takePhoto(photoFile.getAbsolutePath(), new CameraGLView.TakePhotoCallback() {
                    @Override
                    public void photoCallback() {
                        // The fragment may have been detached before the photo finished, in which
                        // case the result is dropped.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // The photo callback is moved onto the UI thread before posting events or
                        // starting the broadcast check.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The mode value is passed through as the broadcast mode, so 0 and
                                // 1 reach goBroadcast as 0 and 1.
                                if (flag == 0) {
                                    // 直播
                                    goBroadcast(0);
                                } else if (flag == 1) {
                                    // 直播
                                    goBroadcast(1);
                                } else if (flag == 2) {
                                    //拍照
                                    EventBus.getBus().post(new StoryCameraResultEvent(photoFile.getAbsolutePath()));
                                }
                            }
                        });
                    }
                });
            }
        });

        switchCameraBtn = contentView.findViewById(R.id.switch_camera_btn);
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraGLView.switchCamera();
            }
        });

        livevideoBtn = contentView.findViewById(R.id.livevideo_btn);
        livevideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode button sets flag and shows only its own bottom view, hiding the other
                // two.
                flag = 0;
                liveVideoBottomView.setVisibility(View.VISIBLE);
                storyButtomView.setVisibility(View.GONE);
                liveAudioBottomView.setVisibility(View.GONE);
            }
        });

        storyBtn = contentView.findViewById(R.id.story_btn);
        storyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 2;
                liveVideoBottomView.setVisibility(View.GONE);
                storyButtomView.setVisibility(View.VISIBLE);
                liveAudioBottomView.setVisibility(View.GONE);
            }
        });

        liveaudioBtn = contentView.findViewById(R.id.liveaudio_btn);
        liveaudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = 1;
                liveAudioBottomView.setVisibility(View.VISIBLE);
                liveVideoBottomView.setVisibility(View.GONE);
                storyButtomView.setVisibility(View.GONE);
            }
        });

        // A non-empty postStyle must parse as an integer here; only the value 1 enables the gram
        // layout and hides the back and setting buttons.
        if (!TextUtils.isEmpty(AppConfiguration.get().postStyle) && Integer.parseInt(AppConfiguration.get().postStyle) == 1) {
            gramLayout.setVisibility(View.VISIBLE);
            gramImage.setVisibility(View.GONE);
            settingBtn.setVisibility(View.GONE);
            backBtn.setVisibility(View.GONE);
            gramLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any from value other than 0 or 1 makes the click do nothing.
                    if (from == FROM_MAP) {
                        EventBus.getBus().post(new GramEvent());
                    } else if (from == FROM_CHAT) {
                        EventBus.getBus().post(new Gram2Event(true));
                    }
                }
            });
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * mode is forwarded unchanged to HLSRecorderActivity as the live video (0) or live audio (1)
     * choice.
     */
    private void goBroadcast(final int mode) {
        // The application context is taken up front, so the delayed launch does not depend on the
        // activity still being attached.
        final Context context = getContext().getApplicationContext();
        ActivityHelper.checkEventCanPost(getActivity(), AppConfiguration.get().postId, new AddContentDialog.AddCallback() {
            @Override
            public void callback(final boolean ret, Event event) {
                // The check result is ignored once the fragment has lost its activity.
                if (getActivity() == null) {
                    return;
                }
                // The launch is delayed by 200 ms on the UI handler; ret is final so the runnable
                // can read it.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On success from chat, for example, the recorder gets followId then
                        // mEventId; from anywhere else it gets mEventId and null.
                        if (ret) {
                            // From chat the followId is passed first and mEventId second.
                            if (from == FROM_CHAT) {
                                HLSRecorderActivity.goActivity(context, followId, mEventId, mode);
                            } else {
                                HLSRecorderActivity.goActivity(context, mEventId, null, mode);
                            }
                        } else {
                            // When the check fails, the configured postId is used as the first id
                            // instead of mEventId.
                            HLSRecorderActivity.goActivity(context, AppConfiguration.get().postId, null, mode);
                        }
                    }
                }, 200);

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle so the GL camera view can pause its rendering with the fragment.
        cameraGLView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraGLView.onResume();
    }

    private MediaMuxerWrapper mMuxer;

    /**
     * Builds a new muxer for each hold; the two encoders are constructed with the muxer and
     * listener and are not stored here.
     */
    private void startRecording() {
        try {
            // The file name is the current time in milliseconds inside the video directory.
            videoFile = new File(FileUtil.getDirectory("video"), System.currentTimeMillis()+".vod");
            mMuxer = new MediaMuxerWrapper(videoFile.getAbsolutePath());
            // The video encoder uses the same 360x640 size as the camera view.
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0,360, 640);
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            // prepare comes before startRecording, and both come after the encoders are created.
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            // Clearing the file marks the recording as failed for the release handler.
            videoFile = null;
        }
    }

    /**
     * Setting the muxer to null afterwards makes repeated calls harmless.
     */
    private void stopRecording() {
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    /**
     * Connects the encoder lifecycle to the camera view; events from the audio encoder are
     * ignored.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            // Gives the prepared video encoder to the camera view.
            if (encoder instanceof MediaVideoEncoder)
                cameraGLView.setVideoEncoder((MediaVideoEncoder)encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            // Detaches the encoder from the camera view once it has stopped.
            if (encoder instanceof MediaVideoEncoder)
                cameraGLView.setVideoEncoder(null);
        }
    };
}
