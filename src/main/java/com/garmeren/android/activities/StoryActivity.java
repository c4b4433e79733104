/*
 * Runs the story flow as a stack of fragments that reach this activity only through the event bus:
 * a capture pushes the edit screen, a send request pushes the send screen, and a choice there asks
 * the edit screen for its final file. When that edit result arrives, the activity either copies
 * the file to the photo directory or uploads every file and, once all uploads have succeeded,
 * posts the story to each target in turn. The text, location flag, privacy flag and uploaded URLs
 * are kept in fields between those steps. Every intermediate file is deleted when the activity is
 * destroyed.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.broadcast.BackBtnActionEvent;
import com.garmeren.android.events.broadcast.CloseBtnActionEvent;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.events.story.StoryEditResultEvent;
import com.garmeren.android.events.story.StoryProgressEvent;
import com.garmeren.android.events.story.StorySendChooseEvent;
import com.garmeren.android.events.story.StoryToSendEvent;
import com.garmeren.android.fragments.story.StoryCameraFragment;
import com.garmeren.android.fragments.story.StoryEditFragment;
import com.garmeren.android.fragments.story.StorySendFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a story and sends it: the camera (a picture, or a short video held for), the edit screen
 * (text, drawing, stickers, location and privacy), then the send screen where the story channel
 * and friends are chosen. The files are uploaded under "flash/&lt;eventId&gt;/" and the story is
 * posted to the chosen channel (type 14) and to each friend's room (type 1).
 */
public class StoryActivity extends DefaultActivity {
    /**
     * Channel the story belongs to; it also names the upload folder and is the only target when
     * the edit result asks for action 1.
     */
    private Long eventId;
    /**
     * Set by whenCameraResult for the latest capture; whenChooseSend calls into it to get the
     * finished file.
     */
    private StoryEditFragment editFragment;
    /**
     * Kept until the edit result arrives, because the edit fragment answers later through
     * StoryEditResultEvent rather than by returning a value.
     */
    private StorySendChooseEvent sendEv;
    private ProgressDialog progressDialog;
    /**
     * Every path produced during the flow, both captures and edited outputs; all of them are
     * deleted in onDestroy.
     */
    private final List<String> tempFiles = new ArrayList<String>();

    /**
     * Copied from the latest StoryEditResultEvent and read by post for every target.
     */
    private String text;
    private boolean withLocation;
    private boolean isPrivate;
    /**
     * Filled in by upload's listener as each file finishes; post sends them as fileurl and
     * pageurl.
     */
    private String imageUrl;
    private String videoUrl;

    /**
     * A null eventId is allowed; onCreate then falls back to the configured post id.
     */
    public static void go(Context context, Long eventId) {
        Intent intent = new Intent(context, StoryActivity.class);
        intent.putExtra("eventId", eventId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);
        // The Long was stored as a Serializable extra, so reading it back this way yields null
        // when none was given, and that null triggers the fallback.
        eventId = (Long) getIntent().getSerializableExtra("eventId");
        if (eventId == null)
            eventId = AppConfiguration.get().postId;
        // Registration lasts until onDestroy, and every step of the flow reaches this activity
        // only through the bus.
        EventBus.getBus().register(this);
        // The camera is added without a back-stack entry, so popping never removes it and later
        // screens stack on top of it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, StoryCameraFragment.newInstance(eventId, 0, 0))
                .commit();
    }

    /**
     * Uses add rather than replace, so earlier fragments stay alive underneath; the back-stack
     * entry is what lets whenBack pop it.
     */
    private void push(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Subscribe
    public void whenCameraResult(StoryCameraResultEvent ev) {
        // The raw capture is recorded for deletion before the edit screen receives it.
        tempFiles.add(ev.path);
        editFragment = StoryEditFragment.newInstance(ev.path);
        push(editFragment);
    }

    @Subscribe
    public void whenToSend(StoryToSendEvent ev) {
        push(StorySendFragment.newInstance(eventId));
    }

    @Subscribe
    public void whenChooseSend(StorySendChooseEvent ev) {
        sendEv = ev;
        // Asks the edit screen for its file with action 2; its StoryEditResultEvent later lands in
        // whenEditResult, which reads sendEv to build the targets.
        editFragment.generateResultFile(2);
    }

    @Subscribe
    public void whenProgress(StoryProgressEvent ev) {
        // One dialog is created lazily and reused; post dismisses it when every target is done,
        // and fail and onDestroy also dismiss it.
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.show();
    }

    @Subscribe
    public void whenBack(BackBtnActionEvent ev) {
        // Pops only the topmost pushed screen; the camera has no entry, so it stays.
        getSupportFragmentManager().popBackStack();
    }

    @Subscribe
    public void whenClose(CloseBtnActionEvent ev) {
        // Close events go out on the shared bus, so only the one carrying this activity's hash
        // code finishes it.
        if (ev.hashId == hashCode())
            finish();
    }

    @Subscribe
    public void whenEditResult(StoryEditResultEvent ev) {
        text = ev.text;
        withLocation = ev.withLocation;
        isPrivate = ev.isPrivate;
        // Both outputs are queued for deletion whichever branch follows.
        if (ev.imagePath != null)
            tempFiles.add(ev.imagePath);
        if (ev.videoPath != null)
            tempFiles.add(ev.videoPath);
        // Action 0 saves locally: the video is preferred when both files exist, the extension
        // matches the chosen file, and nothing is uploaded.
        if (ev.action == 0) {
            save(!TextUtils.isEmpty(ev.videoPath) ? ev.videoPath : ev.imagePath, !TextUtils.isEmpty(ev.videoPath) ? ".mp4" : ".jpg");
            return;
        }
        // Targets mix types: Long channel ids plus the entries of sendEv.friends; post tells them
        // apart with instanceof Like.
        List<Object> targets = new ArrayList<Object>();
        // Action 1 posts only to this activity's channel; any other action uses the send screen's
        // choice, and with no choice the list stays empty.
        if (ev.action == 1) {
            targets.add(eventId);
        } else if (sendEv != null) {
            if (sendEv.storyEvent != null)
                targets.add(sendEv.storyEvent.ID);
            targets.addAll(sendEv.friends);
        }
        List<String> files = new ArrayList<String>();
        if (!TextUtils.isEmpty(ev.imagePath))
            files.add(ev.imagePath);
        if (!TextUtils.isEmpty(ev.videoPath))
            files.add(ev.videoPath);
        // Both lists must be non-empty; otherwise the method returns without uploading or posting.
        if (targets.size() > 0 && files.size() > 0)
            upload(targets, files);
    }

    /**
     * On success the activity finishes after the copy; if the photo directory is missing, a toast
     * is shown and the activity stays open.
     */
    private void save(String source, String extension) {
        File dir = FileUtil.getSystemPhotoDir();
        if (dir != null && dir.exists()) {
            // The name comes from the current time in milliseconds, e.g. 1234567890123.jpg.
            File target = new File(dir, System.currentTimeMillis() + extension);
            FileUtil.copy(new File(source), target);
            Toast.makeText(this, getString(R.string.save_to) + ":" + target.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "Can't save file", Toast.LENGTH_SHORT).show();
        }
    }

    // Uploads every file, then posts the story to each target once all are up.
    private void upload(final List<Object> targets, final List<String> files) {
        // A fresh manager is created for each upload; its listener counts successes, so post
        // starts only after the last file, whatever order the files finish in.
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.setQueueListener(new TransferQueueListener() {
            // Per-upload counter held in the anonymous listener and compared with files.size().
            int uploaded = 0;

            @Override
            public void onSuccess(String bucket, String path, String key, Long startTime) {
                // The URL is built from the configured S3 domain and the object key, so it depends
                // on the key naming below.
                String url = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                // Only the extension tells the two apart; upload renames .img to .jpg and .vod to
                // .mp4, so any key not ending in .jpg is treated as the video.
                if (key.endsWith(".jpg"))
                    imageUrl = url;
                else
                    videoUrl = url;
                // With two files, the first success makes uploaded 1 and the second makes it 2,
                // which equals files.size(), so post runs exactly once.
                if (++uploaded == files.size())
                    post(targets);
            }

            @Override
            public void onProgress(int count, int total) {
            }

            @Override
            public void onFailure() {
                fail();
            }
        });
        for (String path : files) {
            String name = new File(path).getName();
            // Cuts the four-character suffix and appends the public one, e.g. 123.img becomes
            // 123.jpg.
            if (name.endsWith(".img"))
                name = name.substring(0, name.length() - 4) + ".jpg";
            else if (name.endsWith(".vod"))
                name = name.substring(0, name.length() - 4) + ".mp4";
            // Keys take the form flash/<eventId>/<account id>-<name>; the first argument is the
            // current time in milliseconds.
            transferMgr.enqueue(System.currentTimeMillis(), "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + name, path, 1);
        }
    }

    // Posts to the targets one after another; a failed post stops the rest.
    private void post(final List<Object> targets) {
        // An empty list ends the recursion: every target has been posted, so the dialog is closed
        // on the main thread, StoryCreateEvent is posted on the bus, and the activity finishes.
        if (targets.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    EventBus.getBus().post(new StoryCreateEvent());
                    Toast.makeText(StoryActivity.this, R.string.tip_story_sent, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            return;
        }
        // Removing the head means each recursive call sees one fewer target; the list passed in is
        // used up.
        Object target = targets.remove(0);
        List<NameValue> params = NameValue.list();
        Long channel;
        // A Like is a friend's room: the channel is its FollowingID and the room id is sent too;
        // anything else must be a Long, or the cast below throws.
        if (target instanceof Like) {
            Like room = (Like) target;
            channel = room.FollowingID;
            params.add(new NameValue("room", room.ID));
            params.add(new NameValue("type", Chat.TYPE_CHAT));
        } else {
            channel = (Long) target;
            params.add(new NameValue("type", Chat.TYPE_BROADCAST));
        }
        if (!TextUtils.isEmpty(text))
            params.add(new NameValue("title", text));
        // The coordinates are read from the configuration at post time and sent as "lat,lng".
        if (withLocation)
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        // Privacy is sent as "11" for private and "12" otherwise.
        params.add(new NameValue("pf", isPrivate ? "11" : "12"));
        params.add(new NameValue("subtype", 0));
        if (!TextUtils.isEmpty(imageUrl))
            params.add(new NameValue("fileurl", imageUrl));
        if (!TextUtils.isEmpty(videoUrl))
            params.add(new NameValue("pageurl", videoUrl));
        // The next post starts from this callback; a ret other than 1 stops the chain and reports
        // failure, and posts already made stay in place.
        ChatProxy.getInstance().chatApi(channel, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                if (ret == 1)
                    post(targets);
                else
                    fail();
            }
        });
    }

    /**
     * Only informs the user: the activity stays open, and the temp files remain until onDestroy.
     */
    private void fail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(StoryActivity.this, "Failed to send story", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing a showing dialog here keeps it from outliving its window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Deletes every recorded path; the saved copies and uploaded objects are not touched.
        for (String path : tempFiles)
            new File(path).delete();
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }
}
