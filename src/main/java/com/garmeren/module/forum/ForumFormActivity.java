/*
 * Walks a forum post through a chain of fragment steps, then creates it on the server and uploads
 * its attachments. onCreate shows step one. The stepOne, stepTwo and stepType bus handlers each
 * store what their step collected (title and message; attachment paths, link and location flag;
 * event type id) and swap in the next fragment. The last handler reached calls submitChatMsg,
 * which checks the fields, builds the request parameters and, based on the first attachment, goes
 * through postVideoResource (upload, then create), postImageResource (create, then upload and
 * attach) or straight to submit. Further attachments are uploaded once the chat exists and sent as
 * comments on it. Failures dismiss the shared progress dialog and show a message.
 */
package com.garmeren.module.forum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Util;
import com.garmeren.module.market.FormStepTypeFragment;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

/**
 * Multi-step form for posting a forum entry: text, a link, images or a video.
 */
public class ForumFormActivity extends DefaultActivity {
    private static final String TAG = "ForumFormActivity";

    /**
     * Read from the launching intent, -1 when absent. Used directly as the event type id when no
     * type step is shown; otherwise it is handed to the type-selection fragment.
     */
    private Long eventId;
    /**
     * True when the launcher asked for the type step. It sets the "Create Forum" title, is passed
     * into step two, and makes stepTwo show the type fragment instead of submitting.
     */
    private boolean isShowList;
    /**
     * Holds each step fragment and anchors every Snackbar.
     */
    private LinearLayout llContainer;
    /**
     * Shared by every request path. It is created in submitChatMsg and dismissed by whichever
     * callback ends or fails the post; it is null until the first submit.
     */
    private ProgressDialog progress;
    /**
     * Current step fragment, kept so onActivityResult can forward results to step two.
     */
    private Fragment stepFragment;

    /**
     * Set from step one; submitChatMsg refuses to submit when either this or mContentMsg is empty.
     */
    private String mTitle;
    private String mContentMsg;
    /**
     * Attachment paths from step two, read in submitChatMsg and in every upload callback. Index 0
     * decides the kind of post and the rest become comments. It is set only in stepTwo, so
     * submitChatMsg must not run before that handler.
     */
    private List<String> mPath;
    /**
     * Optional link, sent as pageurl only when not empty.
     */
    private String mLink;
    /**
     * Location checkbox from step two; when true and the stored location passes
     * Util.validateLocation, the post carries a geocode.
     */
    private boolean mChecked = false;

    /**
     * Sent as the first argument when submit creates the chat, and used in video upload keys. Set
     * in stepTwo from eventId or in stepType from the chosen type.
     */
    private Long mEventTypeId;

    /**
     * Work to run once submit has created the chat. submit stores the created, non-null chat in
     * nChat before calling nextStep, so nextStep can read its ids directly.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers on the bus before any step fragment exists, so the step events the fragments
        // post reach the @Subscribe handlers below; onDestroy undoes this.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        EventBus.getBus().register(this);
        final Intent intent = getIntent();

        // doChatMsgForm stores the id as a Long object; a missing or null extra reads back as the
        // default -1.
        eventId = intent.getLongExtra("eventId", -1);
        isShowList = intent.getBooleanExtra("isShow", false);

        String title = intent.getStringExtra("title");
        setActionBarTitle(isShowList ? "Create Forum" : title);

        initView();
        initFragment();
    }

    private void initFragment() {
        // Step one also goes on the back stack, which is why onBackPressed treats a count of 1 as
        // the first step.
        stepFragment = ForumStepOneFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "one")
                .show(stepFragment).commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Every step replace is added to the back stack, so a count of 1 means step one is
        // showing. Finishing here closes the form instead of popping step one and leaving an empty
        // container. For higher counts, super pops back to the previous step.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    private void initView() {
        llContainer = (LinearLayout) findViewById(R.id.ll_container);
    }

    /**
     * Counts successful extra image comments. With three paths, the first success only bumps it to
     * 1 and the second finishes the activity. It is never reset, since the activity ends after the
     * post.
     */
    private int mTotle;

    /**
     * Called from stepTwo or stepType once every step is done. Validation failures return before
     * the progress dialog is created, so the user can fix the field and submit again.
     */
    private void submitChatMsg() {

        final List<NameValue> params = NameValue.list();
        if (TextUtils.isEmpty(mTitle)) {
            Snackbar.make(llContainer, R.string.tip_title_not_null, Snackbar.LENGTH_SHORT).show();
            return;
        } else {
            params.add(new NameValue("title", mTitle));
        }

        if (TextUtils.isEmpty(mContentMsg)) {
            Snackbar.make(llContainer, R.string.tip_message_not_null, Snackbar.LENGTH_SHORT).show();
            return;
        } else {
            params.add(new NameValue("message", mContentMsg));
        }

        // Both the checkbox and a location accepted by Util.validateLocation are needed. The value
        // is lat and lng joined by a comma; for example 1.5 and 2.25 give 1.5,2.25.
        if (mChecked && Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }

        if (!TextUtils.isEmpty(mLink)) {
            params.add(new NameValue("pageurl", mLink));
        }
        params.add(new NameValue("type", Chat.TYPE_FORUM));

        // The dialog is modal and not cancelable. It is dismissed on the image path and on
        // every failure (submitFailed, an upload, the create request or a comment send).
        progress = ProgressDialog.show(this, null, null, false, false);
        if (mPath.size() > 0) {

            // The first attachment decides whether this is posted as a video or an image entry
            if (mPath.get(0).contains(".mp4")) {
                // Video first: the upload comes before creation so that the video URL can go into
                // the create request itself.
                postVideoResource(params);
            } else if (mPath.get(0).contains(".img")) {
                // Image first: the chat is created before the upload because the image key needs
                // the new chat's ID.
                postImageResource(params);
            }
        } else {
            // No attachments, so the chat is created with no follow-up task; submit then finishes
            // because mPath.size() is 0.
            submit(params, null);
        }
    }

    private void postImageResource(final List<NameValue> params) {
        // Creates the chat with params. nextStep then uploads the first image, attaches its URL to
        // the chat and sends the remaining paths as comments, the same way submit's own loop does,
        // but keyed on the chat stored in nChat.
        submit(params, new NextStepTask() {
            @Override
            void nextStep() {

                // The key combines account ID, new chat ID and current time; for example
                // ACCOUNT_ID 42, chat ID 9 and time 1000 give flash/42/sc9-1000.jpg.
                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
                    @Override
                    public void onSuccess(final Long userData, final String mLocalPath, final String nKey) {
                        // After a successful upload the local copy of the first image is removed.
                        // Extra images are not deleted anywhere.
                        File tmpFile = new File(mLocalPath);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + nKey;
                        // A fresh list that shadows the create params, so only fileurl is sent. It
                        // goes against the new chat's id, where submit passes null and an event
                        // type id instead.
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", url));
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, final List<Comment> resChat) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog closes here before the extras start, so on
                                        // this path they run without it and a failed comment send
                                        // only shows a Snackbar.
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        // ret == 1 is treated as success here and in every other
                                        // callback.
                                        if (ret == 1) {
                                            // This already runs on the UI thread, so runOnUiThread
                                            // executes the block at once.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Tells bus subscribers about the new chat, with the
                                                    // same code 2 that submit posts, before any extra is
                                                    // sent.
                                                    EventBus.getBus().post(new ChatChangedEvent(2, chat));

                                                    // Only paths after the first are extras; with a
                                                    // single path the activity finishes at once. Each
                                                    // .img or .mp4 extra gets its own upload and
                                                    // comment, and other extensions are skipped.
                                                    if (mPath.size() > 1) {
                                                        for (int i = 1; i < mPath.size(); i++) {
                                                            if (mPath.get(i).contains(".img")) {
                                                                // These keys use the following id rather than the
                                                                // chat ID, and the loop index is added to the time,
                                                                // keeping keys apart when the clock has not moved.
                                                                String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + (System.currentTimeMillis() + i) + ".jpg";
                                                                final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                                                transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(final Long userData, final String mLocalPath, final String nKey) {
                                                                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + nKey;
                                                                        List<NameValue> params = NameValue.list();
                                                                        params.add(new NameValue("pageurl", url));
                                                                        params.add(new NameValue("message", "host post"));
                                                                        // Posts the uploaded URL as a host-post comment on
                                                                        // the chat, addressed by its following id and chat
                                                                        // id, with the fixed message "host post".
                                                                        CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_HOST_POST, params, new CommentCallback() {
                                                                            @Override
                                                                            public void callback(Comment entity) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // Comment callbacks are counted in the order they
                                                                                        // arrive, not by loop index, so either extra image
                                                                                        // can be the one that finishes the activity.
                                                                                        if (ret == 1) {

                                                                                            // with two extra attachments, finish only after the second one is sent
                                                                                            if (mTotle == 0 && mPath.size() == 3) {
                                                                                                mTotle++;
                                                                                            } else {
                                                                                                finish();
                                                                                            }
                                                                                        } else {
                                                                                            // The activity stays open after a failed send; the
                                                                                            // dialog was already dismissed on this path.
                                                                                            Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(final Long userData) {
                                                                        submitFailed(R.string.tip_upload_image_file_failed);
                                                                    }
                                                                });
                                                            } else if (mPath.get(i).contains(".mp4")) {
                                                                // Video extras are keyed by event type id and file
                                                                // name instead of by chat; for example, type 7 and
                                                                // /x/b.mp4 give flash/7/b.mp4.
                                                                final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                                                File imageFile = new File(mPath.get(i));
                                                                String key = "flash/" + String.valueOf(mEventTypeId) + "/" + imageFile.getName();
                                                                transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                                                                    @Override
                                                                    public void onSuccess(final Long userData, final String mLocalPath, final String nKey) {
                                                                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + nKey;
                                                                        List<NameValue> params = NameValue.list();
                                                                        params.add(new NameValue("pageurl", url));
                                                                        params.add(new NameValue("message", "host post"));
                                                                        CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_HOST_POST, params, new CommentCallback() {
                                                                            @Override
                                                                            public void callback(final Comment entity) {
                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // A successful video comment finishes at once
                                                                                        // without consulting mTotle, so with mixed extras
                                                                                        // the activity can close before an image comment has
                                                                                        // come back.
                                                                                        if (ret == 1) {
                                                                                            finish();
                                                                                        } else {
                                                                                            Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }

                                                                    @Override
                                                                    public void onFailure(final Long userData) {
                                                                        submitFailed(R.string.tip_submit_failed);
                                                                    }
                                                                });
                                                            }
                                                        }

                                                    } else {
                                                        finish();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Reached when attaching the first image's URL fails;
                                            // the chat already exists by then and the activity
                                            // stays open.
                                            Snackbar.make(llContainer, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(final Long userData) {
                        submitFailed(R.string.tip_upload_image_file_failed);
                    }
                });
            }
        });
    }

    /**
     * Uploads the first path before any chat exists, then appends its URL to the caller's params
     * as pageurl. It creates the chat through submit with no task, so submit's own loop handles
     * any extras.
     */
    private void postVideoResource(final List<NameValue> params) {
        final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
        File imageFile = new File(mPath.get(0));
        // With mEventTypeId 7 and a path ending in clip.mp4, the key is flash/7/clip.mp4.
        String key = "flash/" + mEventTypeId + "/" + imageFile.getName();
        transferMgr.upload(key, mPath.get(0), new TransferUploadListener() {
            @Override
            public void onSuccess(final Long userData, final String mLocalPath, final String nKey) {
                // "flash/" keys are served from the S3 domain, like the image URLs.
                String url = "http://" + TransferConfig.get().getS3Domain() + "/" + nKey;
                // Appended to the same list built in submitChatMsg, after the link's pageurl when
                // one was given.
                params.add(new NameValue("pageurl", url));
                submit(params, null);
            }

            @Override
            public void onFailure(final Long userData) {
                submitFailed(R.string.tip_submit_failed);
            }
        });

    }

    /**
     * Creates the chat under mEventTypeId with the given params. On success it either hands the
     * new chat to task (the image path) or, with no task, posts the change event and uploads
     * extras itself. On failure it dismisses the dialog and shows a Toast. All result handling
     * runs on the UI thread through runOnUiThread.
     */
    private void submit(final List<NameValue> params, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(mEventTypeId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null chat counts as failure even when ret is 1, because every
                        // follow-up step needs its ids.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                // Same extras loop as in postImageResource, but keyed on the chat
                                // passed to this callback and with the progress dialog still
                                // showing.
                                if (mPath.size() > 1) {
                                    for (int i = 1; i < mPath.size(); i++) {
                                        if (mPath.get(i).contains(".img")) {
                                            // The same key scheme as the extras in
                                            // postImageResource: following id plus the time offset
                                            // by the loop index, e.g. following id 5, time 1000
                                            // and i 2 give flash/42/sc5-1002.jpg for ACCOUNT_ID
                                            // 42.
                                            String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + chat.getFollowingId() + "-" + (System.currentTimeMillis() + i) + ".jpg";
                                            final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                            transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(final Long userData, final String mLocalPath, final String nKey) {
                                                    String url = "http://" + TransferConfig.get().getS3Domain() + "/" + nKey;
                                                    List<NameValue> params = NameValue.list();
                                                    params.add(new NameValue("pageurl", url));
                                                    params.add(new NameValue("message", "host post"));
                                                    CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_HOST_POST, params, new CommentCallback() {
                                                        @Override
                                                        public void callback(final Comment entity) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ret == 1) {
                                                                        // with two extra attachments, finish only after the second one is sent
                                                                        if (mTotle == 0 && mPath.size() == 3) {
                                                                            mTotle++;
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    } else {
                                                                        // Unlike the image path, the dialog is still up
                                                                        // here, so it is dismissed before the message.
                                                                        if (progress != null && progress.isShowing()) {
                                                                            progress.dismiss();
                                                                        }
                                                                        Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(final Long userData) {
                                                    submitFailed(R.string.tip_upload_image_file_failed);
                                                }
                                            });
                                        } else if (mPath.get(i).contains(".mp4")) {
                                            final TransferMgr transferMgr = new TransferMgr(ForumFormActivity.this);
                                            File imageFile = new File(mPath.get(i));
                                            String key = "flash/" + String.valueOf(mEventTypeId) + "/" + imageFile.getName();
                                            transferMgr.upload(key, mPath.get(i), new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(final Long userData, final String mLocalPath, final String nKey) {
                                                    String url = "http://" + TransferConfig.get().getS3Domain() + "/" + nKey;
                                                    List<NameValue> params = NameValue.list();
                                                    params.add(new NameValue("pageurl", url));
                                                    params.add(new NameValue("message", "host post"));
                                                    CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_HOST_POST, params, new CommentCallback() {
                                                        @Override
                                                        public void callback(Comment entity) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (ret == 1) {
                                                                        // Finishes without checking mTotle, as the video
                                                                        // branch in postImageResource does.
                                                                        finish();
                                                                    } else {
                                                                        if (progress != null && progress.isShowing()) {
                                                                            progress.dismiss();
                                                                        }
                                                                        Snackbar.make(llContainer, R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(final Long userData) {
                                                    submitFailed(R.string.tip_submit_failed);
                                                }
                                            });

                                        }
                                    }

                                } else {
                                    // Reached for a text-only post (size 0) or a video post with
                                    // no extras (size 1).
                                    finish();
                                }
                            }
                        } else {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            // This path reports failure with a Toast instead of a Snackbar.
                            Toast.makeText(ForumFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Launches the form. isShow selects the type step and the "Create Forum" title; otherwise
     * nTitle becomes the action bar title and nEventId is used as the event type id.
     */
    public static void doChatMsgForm(Context ctx, Long nEventId, String nTitle, boolean isShow) {
        Intent in = new Intent(ctx, ForumFormActivity.class);
        in.putExtra("form_type", 29);
        in.putExtra("eventId", nEventId);
        in.putExtra("title", nTitle);
        in.putExtra("isShow", isShow);
        ctx.startActivity(in);
    }

    /**
     * Switches to the UI thread itself, so upload listeners can call it directly. The isShowing
     * check lets several failing extras call it in turn without touching an already dismissed
     * dialog.
     */
    private void submitFailed(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(llContainer, message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result only while step two is the current fragment; on other steps it goes
        // no further than super.
        if (stepFragment != null && stepFragment instanceof ForumStepTwoFragment) {
            stepFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void stepOne(ForumStepOneEvent ev) {
        mTitle = ev.title;
        mContentMsg = ev.message;

        stepFragment = ForumStepTwoFragment.newInstance(isShowList);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.ll_container, stepFragment, "two")
                .show(stepFragment).commit();
    }

    @Subscribe
    public void stepTwo(ForumStepTwoEvent ev) {
        mPath = ev.path;
        mLink = ev.link;
        mChecked = ev.checked;

        if (isShowList) {
            // The action bar title changes for the extra step.
            setActionBarTitle("Forum Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.ll_container, stepFragment, "type")
                    .show(stepFragment).commit();
        } else {
            // Without the type step, the launching eventId serves as the event type id.
            mEventTypeId = eventId;
            submitChatMsg();
        }

    }

    @Subscribe
    public void stepType(FormStepTypeEvent ev) {
        mEventTypeId = ev.eventType;
        submitChatMsg();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
