/*
 * Runs a capture, edit and send flow for a story in child fragments, carrying each step's result
 * to the next through event-bus events. A camera fragment is the base, and a camera result opens
 * an edit fragment in the same container. An edit result either copies the media into the system
 * photo folder (action 0) or uploads it and posts it to a list of targets. Targets come from
 * eventId for action 1 and otherwise from sendEv, which whenChooseSend or toSendPage store before
 * asking the edit fragment for its result. Uploads finish before any post, posts go out one at a
 * time, and the temporary files are deleted in onDestroy.
 */
package com.garmeren.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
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
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Temp;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GramPostFragment extends Fragment {
    private static final String TAG = "GramPostFragment";
    /**
     * These select how sendStory builds its request: FROM_CHAT fills a Temp post for each room,
     * while FROM_MAP builds name-value pairs.
     */
    private static final int FROM_MAP = 0;
    private static final int FROM_CHAT = 1;

    private StoryCameraFragment cameraFragment;
    private StoryEditFragment editFragment;
    private StorySendFragment sendFragment;
    /**
     * Camera output file, deleted when a new capture replaces it and again in onDestroy.
     */
    private String originalPath;
    private Fragment currentFragment;
    private ProgressDialog progressDialog;

    private Long eventId;
    private int from;
    private long followId;

    private boolean withLocation = true;
    private boolean isPrivate = false;
    private String videoPath;
    private String imagePath;

    /**
     * Filled by the upload listener from the uploaded keys and read by sendStory for every target.
     */
    private String imageUrl;
    private String videoUrl;
    private String text;

    private StorySendChooseEvent sendEv;

    /**
     * The values go into the arguments Bundle, which the fragment manager keeps across recreation,
     * and onCreateView reads them back.
     */
    public static GramPostFragment newInstance(Long eventId, int from, long followId) {
        GramPostFragment fragment = new GramPostFragment();
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);
        args.putInt("from", from);
        args.putLong("followId", followId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gram_post, container, false);
        followId = getArguments().getLong("followId");
        eventId = getArguments().getLong("eventId");
        // A missing "from" falls back to FROM_MAP.
        from = getArguments().getInt("from", FROM_MAP);
        cameraFragment = StoryCameraFragment.newInstance(eventId, from, followId);
        setFragment(cameraFragment);
        EventBus.getBus().register(this);
        return view;
    }

    /**
     * Adds rather than replaces, so earlier steps stay underneath. The camera fragment is the base
     * and stays off the back stack, while each later step is pushed so that Back returns to the
     * one before.
     */
    public void setFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction trans = getChildFragmentManager()
                .beginTransaction();
        trans.add(R.id.fragment_container, currentFragment);
        if (!(fragment instanceof StoryCameraFragment)) {
            trans.addToBackStack(null);
        }
        trans.commit();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when its activity is torn down leaks its window, so it is
        // dismissed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Each path stays null until its step has run, hence the separate checks.
        if (originalPath != null) {
            File oldFile = new File(originalPath);
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }

        if (imagePath != null) {
            File oldFile = new File(imagePath);
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }

        if (videoPath != null) {
            File oldFile = new File(videoPath);
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }

        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void whenCameraResult(StoryCameraResultEvent ev) {
        // Retaking a picture deletes the previous capture before remembering the new one.
        if (originalPath != null) {
            File oldFile = new File(originalPath);
            if (oldFile.exists()) {
                oldFile.delete();
            }
        }
        originalPath = ev.path;
        editFragment = StoryEditFragment.newInstance(ev.path);
        setFragment(editFragment);
    }

    @Subscribe
    public void whenProgress(StoryProgressEvent ev) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
    }

    @Subscribe
    public void whenEditResult(StoryEditResultEvent ev) {
        withLocation = ev.withLocation;
        isPrivate = ev.isPrivate;
        imagePath = ev.imagePath;
        videoPath = ev.videoPath;
        text = ev.text;

        CLog.i(TAG, imagePath + "  /  " + videoPath);

        // Action 0 saves locally. A video wins over an image when both are set, and the file is
        // named by the current time in milliseconds, e.g. 123456.mp4.
        if (ev.action == 0) {
            String name;
            String sourcePath;
            if (!TextUtils.isEmpty(videoPath)) {
                name = System.currentTimeMillis() + ".mp4";
                sourcePath = videoPath;
            } else {
                name = System.currentTimeMillis() + ".jpg";
                sourcePath = imagePath;
            }
            File f = FileUtil.getSystemPhotoDir();
            // When the photo directory exists, the file is copied, a toast shows the target path
            // and the activity closes. Otherwise nothing is copied and the flow stays open.
            if (f != null && f.exists()) {
                File targetFile = new File(FileUtil.getSystemPhotoDir(), name);
                File originalFile = new File(sourcePath);
                FileUtil.copy(originalFile, targetFile);
                Toast.makeText(getActivity(), getResources().getString(R.string.save_to) + ":" + targetFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), "Can't save file", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A raw list that mixes Long ids with the entries of sendEv.friends. In map mode
            // sendStory tells them apart by type, treating a Long as an event and anything else as
            // a Like.
            List send = new ArrayList();
            if (ev.action == 1) {
                send.add(eventId);
            } else {
                if (sendEv.storyEvent != null) {
                    send.add(sendEv.storyEvent.ID);
                }
                if (sendEv.friends.size() > 0) {
                    send.addAll(sendEv.friends);
                }
            }
            // No upload starts without at least one target and one file.
            if (send.size() > 0) {
                List<String> filePath = new ArrayList<>();
                if (!TextUtils.isEmpty(imagePath)) {
                    filePath.add(imagePath);
                }
                if (!TextUtils.isEmpty(videoPath)) {
                    filePath.add(videoPath);
                }
                if (filePath.size() > 0) {
                    uploadStory(send, filePath);
                }
            }
        }
    }

    /**
     * Enqueues each file with TransferMgr and counts successes in n. Once n equals the number of
     * paths, the URL fields are set and sendStory starts posting. onFailure and onProgress do
     * nothing, so sendStory runs only after every upload reports success.
     */
    private void uploadStory(final List send, final List<String> paths) {
        final TransferMgr mMgr = new TransferMgr(getActivity());
        mMgr.setQueueListener(new TransferQueueListener() {
            int n = 0;

            @Override
            public void onSuccess(String bucket, String path, String key, Long timeTaken) {
                // Keys are classified by suffix, which is why the loop below renames img and vod
                // files. The URL is the bucket name followed by the key.
                if (key.endsWith("jpg")) {
                    imageUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                } else {
                    videoUrl = "http://" + TransferConfig.get().getS3Bucket() + "/" + key;
                }
                if (++n == paths.size()) {
                    sendStory(send);
                }
            }

            @Override
            public void onProgress(int bytesCurrent, int bytesTotal) {
            }

            @Override
            public void onFailure() {
            }
        });

        for (String path : paths) {
            String filename = new File(path).getName();
            // replaceAll changes every occurrence, not just the extension: clip_img.img becomes
            // clip_jpg.jpg.
            if (filename.endsWith("img")) {
                filename = filename.replaceAll("img", "jpg");
            } else if (filename.endsWith("vod")) {
                filename = filename.replaceAll("vod", "mp4");
            }
            // With eventId 42, account 7 and file a.jpg, the key is flash/42/7-a.jpg.
            String key = "flash/" + eventId + "/" + AppConfiguration.get().ACCOUNT_ID + "-" + filename;
            mMgr.enqueue(System.currentTimeMillis(), key, path, 1);
        }
    }

    /**
     * Each call posts to one target taken from the head of the list and recurses from the server
     * callback. Targets therefore go out in order, each after the previous one succeeded. When the
     * list is empty, finishing is posted to the UI thread so that the toast and finish run there,
     * whatever thread the callback used.
     */
    private void sendStory(final List send) {
        if (send.size() > 0) {
            final Object object = send.remove(0);
            List<NameValue> nvl = null;
            Long evtId = null;
            // Chat mode casts each target to Long as the room id and posts it under followId with
            // type 14, subtype 1.
            if (from == FROM_CHAT) {
                evtId = followId;
                Temp post = new Temp();
                post.title = text;
                post.message = null;
                post.roomid = (Long) object;
                post.eventid = followId;
                post.type = 14;
                post.subtype = 1;
                post.address = null;
                post.lat = AppConfiguration.get().lat;
                post.log = AppConfiguration.get().lng;
                post.radius = null;
                post.fileurl = imageUrl;
                post.pageurl = videoUrl;
                post.referenceid = null;
                post.points = null;
                post.takentime = System.currentTimeMillis();
                nvl = post.getHttpParams();
            } else if (from == FROM_MAP) {
                nvl = NameValue.list();
                // A Long target means the story event itself, typed 70 when APP is livecupid and
                // 14 otherwise. Any other target is a Like, whose ID is the room and whose
                // FollowingID picks the event, with type 1.
                if (object instanceof Long) {
                    evtId = eventId;
                    if ( AppConfiguration.get().APP.equals("livecupid") ) {
                        nvl.add(new NameValue("type", 70));
                    } else {
                        nvl.add(new NameValue("type", 14));
                    }
                } else {
                    Like entry = (Like) object;
                    evtId = entry.FollowingID;
                    nvl.add(new NameValue("room", entry.ID));
                    nvl.add(new NameValue("type", 1));
                }
                if (!TextUtils.isEmpty(text)) {
                    nvl.add(new NameValue("title", text));
                }
                if (withLocation) {
                    nvl.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
                }
                // pf is 11 for private stories and 12 otherwise.
                nvl.add(new NameValue("pf", isPrivate ? "11" : "12"));
                nvl.add(new NameValue("subtype", 0));
                if (!TextUtils.isEmpty(imageUrl)) {
                    nvl.add(new NameValue("fileurl", imageUrl));
                }
                if (!TextUtils.isEmpty(videoUrl)) {
                    nvl.add(new NameValue("pageurl", videoUrl));
                }
            }

            ChatProxy.getInstance().chatApi(evtId, null, nvl, new ChatCallback() {
                @Override
                public void callback(Chat chat, List<Comment> infoList) {
                    // Continues with the next target only when ret is 1; any other result stops
                    // the chain without finishing the activity.
                    if (ret == 1) {
                        sendStory(send);
                    }
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                    EventBus.getBus().post(new StoryCreateEvent());
                    Toast.makeText(getActivity(), "Send complete", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Subscribe
    public void whenChooseSend(StorySendChooseEvent ev) {
        // Stores the choice before asking the edit fragment for its result, because whenEditResult
        // reads sendEv.
        sendEv = ev;
        editFragment.generateResultFile(2);
    }

    @Subscribe
    public void toSendPage( StoryToSendEvent ev) {
        // Builds a choice that targets only the current event, then proceeds like whenChooseSend.
        StorySendChooseEvent event = new StorySendChooseEvent();
        event.storyEvent = new Event();
        event.storyEvent.ID = eventId;
        sendEv = event;
        editFragment.generateResultFile(2);
    }
}
