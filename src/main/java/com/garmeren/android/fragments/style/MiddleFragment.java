/*
 * Shows a camera preview, records video while a hold is in progress, takes photos, uploads the
 * files and then posts each uploaded URL through ChatProxy. Control arrives as bus events from
 * MainFragment3: StartRecordVideo goes to startVideo, StopRecordVideo goes to stopVideo, and
 * TakePhoto3 goes to takephoto. A recording ends either on the stop event or when TimeThread's
 * roughly 10-second budget (1000 × 10 ms) runs out. Both paths stop the muxer while holding the
 * fragment's lock and schedule handler message 3, which uploads videoFile. The UI thread and
 * TimeThread share mMuxer and the thread's running flag.
 */
package com.garmeren.android.fragments.style;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.UpperActivity;
import com.garmeren.android.fragments.style.stylethree.StartRecordVideo;
import com.garmeren.android.fragments.style.stylethree.StopRecordVideo;
import com.garmeren.android.fragments.style.stylethree.TakePhoto3;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.media.record.CameraGLView;
import com.garmeren.android.media.record.MediaAudioEncoder;
import com.garmeren.android.media.record.MediaEncoder;
import com.garmeren.android.media.record.MediaMuxerWrapper;
import com.garmeren.android.media.record.MediaVideoEncoder;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MiddleFragment extends Fragment implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private FrameLayout mLayout;
    private CameraGLView mCameraGlview;
    private ImageView userInfoEnter;
    private ImageView cameraChange;
    /**
     * Replaced by each startRecording call and read by message 3 when the upload runs.
     */
    private File videoFile;
    private File photoFile;
    /**
     * Volatile because both the UI thread and TimeThread read it and null it. Null means no
     * recording is active.
     */
    private volatile MediaMuxerWrapper mMuxer;
    private long startTime = 0;
    private TimeThread timeThread;
    private boolean hasCallback = false;
    private boolean activeFlag = true;

    /**
     * Attaches an empty bundle. MainFragment3 uses the plain constructor instead.
     */
    public static MiddleFragment newInstace() {
        MiddleFragment fragment = new MiddleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        EventBus.getBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.middle_fragment_pager, container, false);
        mLayout = (FrameLayout) contentView.findViewById(R.id.mlayout);
        userInfoEnter = (ImageView) contentView.findViewById(R.id.user_info_enter);
        userInfoEnter.setOnClickListener(this);
        cameraChange = (ImageView) contentView.findViewById(R.id.camera_change);
        cameraChange.setOnClickListener(this);
        mCameraGlview = (CameraGLView) contentView.findViewById(R.id.camera_glview);
        // Tapping the preview switches camera, the same as the camera_change button.
        mCameraGlview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraGlview.switchCamera();
            }
        });
        return contentView;
    }

    /**
     * Only message 3 does any work. TimeThread's tick messages (what 1) fall through to the
     * default case.
     */
    private Handler uiHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case 3:
                    // A new dialog is built for every message 3, and it is shown only when the
                    // file exists.
                    final AlertDialog progressBar = getProgressBar();
                    if (videoFile!=null){
                        if (videoFile.exists()){
                            progressBar.show();
                            Chat nChat = new Chat();
                            final TransferMgr transferMgr = new TransferMgr(getActivity());
                            // The key has the form flash/<activityId>/sc<chat ID>-<millis>.mp4.
                            // For example, activityId 12, ID 5 and millis 1000 give
                            // flash/12/sc5-1000.mp4.
                            final String key = "flash/"+AppConfiguration.get().activityId+"/sc"+nChat.ID+"-"+System.currentTimeMillis()+".mp4";
                            transferMgr.upload(key, videoFile.getAbsolutePath(), new TransferUploadListener() {
                                @Override
                                public void onSuccess(Long ID, String path, String url) {
                                    // Deletes the file at the reported path before the chat post
                                    // is made.
                                    File file = new File(path);
                                    if (file.exists()){
                                        file.delete();
                                    }
                                    List<NameValue> params = NameValue.list();
                                    //保存视频地址
                                    if (path.endsWith(".mp4")) {
                                        params.add(new NameValue("pageurl", "http://" + TransferConfig.get().getS3Domain() + "/" + url));
                                        params.add(new NameValue("type", "14"));
                                        params.add(new NameValue("photoid", Integer.valueOf(1684316)));
                                        ChatProxy.getInstance().chatApi(AppConfiguration.get().activityId, null,
                                                params,
                                                new ChatCallback() {
                                                    @Override
                                                    public void callback(Chat chat, List<Comment> comments) {
                                                        if (ret == 1) {
                                                        }
                                                    }
                                                });
                                    }

                                    // Shows the toast and dismisses the dialog as soon as chatApi
                                    // has been started, without waiting for its callback.
                                    Toast.makeText(getActivity(),"视频上传成功",Toast.LENGTH_SHORT).show();
                                    progressBar.dismiss();
                                }

                                @Override
                                public void onFailure(Long ID) {
                                    progressBar.dismiss();
                                    Toast.makeText(getActivity(),"上传失败",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Subscribe
    public void takephoto(TakePhoto3 takePhoto3){
        final Chat nChat = new Chat();
        final TransferMgr transferMgr = new TransferMgr(getActivity());
        // The key and the local file name come from separate currentTimeMillis calls, so their
        // numbers can differ.
        final String key = "flash/"+AppConfiguration.get().activityId+"/sc"+nChat.ID+"-"+System.currentTimeMillis()+".jpg";
        photoFile = new File(FileUtil.getDirectory("picture"), System.currentTimeMillis() + ".jpg");
        mCameraGlview.takePhoto(photoFile.getAbsolutePath(), new CameraGLView.TakePhotoCallback() {

            @Override
            public void photoCallback() {
                // The upload and its toasts are started on the UI thread through runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        transferMgr.upload(key, photoFile.getAbsolutePath(), new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long ID, String path, String url) {
                                File file = new File(path);
                                if (file.exists()){
                                    file.delete();
                                }
                                List<NameValue> params = NameValue.list();
                                // Photos are posted under "fileurl", whereas videos are posted
                                // under "pageurl"; both use type 14.
                                if (path.endsWith(".jpg")){
                                    params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + url));
                                    params.add(new NameValue("type", "14"));
                                    ChatProxy.getInstance().chatApi(AppConfiguration.get().activityId, null,
                                            params,
                                            new ChatCallback() {
                                                @Override
                                                public void callback(Chat chat, List<Comment> comments) {
                                                    if (ret == 1) {
                                                    }
                                                }
                                            });
                                }else if (path.endsWith(".m3u8")){
                                    params.add(new NameValue("pageurl","http://"+ TransferConfig.get().getS3Domain()+"/"+url));
                                }
                                // Shown after every successful upload, whichever extension branch
                                // ran.
                                Toast.makeText(getActivity(),"照片上传成功",Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure(Long ID) {
                                Toast.makeText(getActivity(),"上传失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }
    @Subscribe
    public void startVideo(StartRecordVideo startRecordVideo){
        // Each call starts a new TimeThread before recording begins, and the earlier thread
        // reference is replaced.
        startTime = System.currentTimeMillis();
        timeThread = new TimeThread();
        timeThread.start();
        startRecording();
    }

    @Subscribe
    public void stopVideo(StopRecordVideo stopRecordVideo){
        // The fragment lock is shared with the end of TimeThread and with onDestroy. Whichever of
        // stopVideo and the thread gets there first stops the muxer and schedules message 3; the
        // other finds either running false or mMuxer null and does nothing.
        synchronized (this) {
            if (timeThread!=null){
                timeThread.running = false;
            }
            if (mMuxer != null) {
                stopRecording();
                // The upload is scheduled 1000 ms after the stop request instead of running right
                // away.
                uiHandler.sendEmptyMessageDelayed(3,1000);
            }
        }
    }

    private void startRecording() {
        try {
            // Each recording gets a new file in the cache directory, named by the current millis.
            videoFile = new File(FileUtil.getDirectory("cache"), System.currentTimeMillis() + ".mp4");
            mMuxer = new MediaMuxerWrapper(videoFile.getAbsolutePath());
            // for video capturing
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener, 0, 360, 480);
            // for audio capturing
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            // prepare must come before startRecording.
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
        }
    }

    /**
     * request stop recording
     */
    private void stopRecording() {
        // The null check makes repeated calls harmless. Setting mMuxer to null tells stopVideo and
        // TimeThread that no recording is active.
        if (mMuxer != null) {
            mMuxer.stopRecording();
            mMuxer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.camera_change){
            mCameraGlview.switchCamera();
        }else if (v.getId()==R.id.user_info_enter){
            getActivity().startActivity(new Intent(getActivity(), UpperActivity.class));
            // Opens UpperActivity with the open animation and no exit animation.
            getActivity().overridePendingTransition(com.garmeren.android.R.anim.activity_open, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the preview in step with the fragment's pause and resume.
        mCameraGlview.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCameraGlview.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A recording still in progress is stopped here without scheduling an upload, and any
        // message 3 already pending is removed on the next lines.
        synchronized (this) {
            if (timeThread != null) {
                timeThread.running = false;
            }
            stopRecording();
        }
        uiHandler.removeMessages(3);
        EventBus.getBus().unregister(this);
    }
    /**
     * Counts up to 1000 ticks of 10 ms, about 10 seconds, and sends the tick index as arg1 of
     * message 1. An interrupt is caught and the loop carries on.
     */
    private class TimeThread extends Thread {
        public volatile boolean running = true;
        @Override
        public void run(){//线程运行体
            for(int i=0;i<1000;i++){	//循环
                if(!running){		//判断标志位
                    break;
                }
                try{
                    Thread.sleep(10);//暂停10ms的时间
                }
                catch(InterruptedException ie){
                    ie.printStackTrace();
                }
                Message msg = uiHandler.obtainMessage(1, i, 0);
                uiHandler.sendMessage(msg);
            }
            // running still being true means the loop hit its cap instead of being stopped. In
            // that case the thread itself stops the recording and schedules the upload after 500
            // ms.
            synchronized (MiddleFragment.this) {
                if(running){			//再次判断标志位
                    stopRecording();
                    uiHandler.sendEmptyMessageDelayed(3,500);
                }
            }
        }

    }


    /**
     * On prepare, hands the video encoder to the preview view, and clears it again on stop; the
     * audio encoder is ignored.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                mCameraGlview.setVideoEncoder((MediaVideoEncoder) encoder);
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder)
                mCameraGlview.setVideoEncoder(null);
        }
    };

    /**
     * Builds a new non-cancelable spinner dialog on each call; the caller shows and dismisses it.
     */
    private AlertDialog getProgressBar(){
        ProgressDialog mpDialog =new ProgressDialog(getActivity());
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mpDialog.setTitle("提示");
        mpDialog.setMessage("正在上传");
        mpDialog.setCancelable(false);
        mpDialog.setCanceledOnTouchOutside(false);
        return mpDialog;
    }
}
