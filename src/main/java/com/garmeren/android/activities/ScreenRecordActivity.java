/*
 * One activity serves both ends of a screen broadcast, chosen by whether the eventId extra is
 * present. The start path fetches the channel, shows the setup fragment, creates the chat post
 * once on StartBroadcastEvent and asks for screen capture. On consent it passes the projection and
 * a COMMAND 1 intent to ScreenRecordService. The stop path sends COMMAND 2 and follows
 * UploadProgressEvent, while cancel sends COMMAND 3 and stops the service. The event handlers pass
 * state to one another through the fields.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ScreenRecordHelper;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.broadcast.StartBroadcastEvent;
import com.garmeren.android.events.broadcast.StreamTargetChangeEvent;
import com.garmeren.android.fragments.BroadcastStartFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.service.ScreenRecordService;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import io.lanbevio.sdk.event.UploadProgressEvent;

import java.util.List;

/**
 * Broadcasts the screen. Opened with a channel (goBroadcast) it shows the setup screen, makes the
 * post, asks for the screen capture and hands the recording to ScreenRecordService, leaving the
 * floating icon on screen. Opened without one (from the icon's "stop live") it offers to stop the
 * broadcast, then shows the upload's progress until the replay is saved.
 */
public class ScreenRecordActivity extends DefaultActivity {
    /**
     * Results with any other request code go to the setup fragment.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 36;

    private Long eventId;
    /**
     * Null until the post is created; once set, a repeated start only asks for capture again
     * instead of posting twice.
     */
    private Chat chat;
    /**
     * Updated by StreamTargetChangeEvent and 0 until the setup screen changes it; it is forwarded
     * to the service as STREAM_TYPE.
     */
    private int streamType = 0;
    /**
     * Taken from StartBroadcastEvent just before capture is requested, and read by startRecording.
     */
    private boolean canDownload;
    private String coverPath;
    private BroadcastStartFragment startFragment;
    private View stopPanel;
    private View stopBtn;
    private View cancelBtn;
    private TextView progressView;

    public static void goBroadcast(Activity activity, Long eventId) {
        Intent intent = new Intent(activity, ScreenRecordActivity.class);
        intent.putExtra("eventId", eventId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_record);
        EventBus.getBus().register(this);

        stopPanel = findViewById(R.id.stop_panel);
        progressView = (TextView) findViewById(R.id.progress_view);
        stopBtn = findViewById(R.id.stop_btn);
        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopBroadcast();
            }
        });
        cancelBtn = findViewById(R.id.cancel_upload_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command 3 followed by stopping the service ends the upload without waiting for
                // UploadProgressEvent.
                sendCommand(3);
                stopService(new Intent(ScreenRecordActivity.this, ScreenRecordService.class));
                finish();
            }
        });

        // The presence of the extra, not its value, picks the path; goBroadcast always sets it.
        if (getIntent().hasExtra("eventId")) {
            eventId = getIntent().getLongExtra("eventId", 0);
            EventProxy.getInstance().getEvent(eventId, new EventCallback() {
                @Override
                public void callback(final Event ev) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The channel arrives asynchronously; if the activity closed
                            // meanwhile, no setup screen is added.
                            if (!isFinishing())
                                showStartScreen(ev);
                        }
                    });
                }
            });
        } else {
            stopPanel.setVisibility(View.VISIBLE);
        }
    }

    private void showStartScreen(Event channel) {
        // the sound-broadcast setup: no camera filter or lens to choose
        startFragment = BroadcastStartFragment.getInstance(1);
        startFragment.setPostChannel(channel);
        // The callback may arrive after state was saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().add(R.id.play_ui_container, startFragment).commitAllowingStateLoss();
    }

    @Subscribe
    public void whenStartBroadcast(StartBroadcastEvent ev) {
        // Ignored on the stop path, where no setup screen exists.
        if (startFragment == null)
            return;
        canDownload = ev.canDownload;
        coverPath = ev.coverPath;
        if (chat != null) {
            // the post already exists: only the screen capture is asked for again
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
            return;
        }
        ChatProxy.getInstance().chatApi(eventId, null, HLSRecorderActivity.broadcastParams(ev, null, null), new ChatCallback() {
            @Override
            public void callback(final Chat c, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure chat stays null, so the next start attempt tries to create
                        // the post again.
                        if (ret != 1 || c == null) {
                            Toast.makeText(ScreenRecordActivity.this, R.string.tip_broadcast_not_started, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        chat = c;
                        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
                    }
                });
            }
        });
    }

    @Subscribe
    public void whenStreamTargetChange(StreamTargetChangeEvent ev) {
        streamType = ev.streamType;
    }

    @Subscribe
    public void whenCloseBtnClicked(CloseBtnActionEvent ev) {
        if (ev.hashId == hashCode())
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            // Capture refused: the created post stays in chat, so another start from the setup
            // screen asks only for capture.
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, R.string.tip_broadcast_not_started, Toast.LENGTH_SHORT).show();
                return;
            }
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The projection reaches the service through a static field, which must be set before
            // the start intent in startRecording is sent.
            ScreenRecordService.mMediaProjection = manager.getMediaProjection(resultCode, data);
            startRecording();
        } else if (startFragment != null) {
            startFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startRecording() {
        // Full screen size in pixels sets both the recording size passed to the service and the
        // floating helper's size.
        int width = SystemUtil.getScreenWidth(this);
        int height = SystemUtil.getScreenHeight(this);
        Intent intent = new Intent(this, ScreenRecordService.class);
        intent.putExtra("COMMAND", 1);
        intent.putExtra("screenWidth", width);
        intent.putExtra("screenHeight", height);
        intent.putExtra("STREAM_TYPE", streamType);
        intent.putExtra("CAN_DOWNLOAD", canDownload);
        if (coverPath != null)
            intent.putExtra("coverPath", coverPath);
        // The chat crosses to the service as a JSON string in an Intent extra.
        intent.putExtra("CHAT_DATA", new Gson().toJson(chat));
        startService(intent);
        ScreenRecordHelper.getHelper(getApplicationContext(), width, height).showFloat();
        // the screen itself is what is broadcast now
        finish();
    }

    private void stopBroadcast() {
        sendCommand(2);
        // Zero size, because the helper is fetched here only to remove the floating icon.
        ScreenRecordHelper.getHelper(getApplicationContext(), 0, 0).dismissFloat();
        stopBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.VISIBLE);
        progressView.setText(R.string.tip_saving_broadcast);
    }

    private void sendCommand(int command) {
        Intent intent = new Intent(this, ScreenRecordService.class);
        intent.putExtra("COMMAND", command);
        startService(intent);
    }

    @Subscribe
    public void whenUploadProgress(UploadProgressEvent ev) {
        // A non-null text is a progress line shown as it is; null is the completion signal handled
        // below.
        if (ev.text != null) {
            progressView.setText(ev.text);
            return;
        }
        // every upload is done: the broadcast is saved as a replay
        stopService(new Intent(this, ScreenRecordService.class));
        Toast.makeText(this, R.string.tip_broadcast_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering matters because the bus holds this activity for its @Subscribe methods.
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
