/*
 * Hosts a ChatAppsItemFragment that collects an app's details and publishes them as an AppEvent on
 * the Otto bus. stepType copies the event into fields, and submitAppsMsg turns them into request
 * parameters, shows a blocking progress dialog and sends them through submit. When a main image
 * path is present, postImageResource attaches a NextStepTask that runs only after the chat request
 * succeeds: it uploads images with TransferMgr, patches the chat with the file URL and posts or
 * replaces a host-post comment for the preview image. Network callbacks switch to a UI thread
 * before touching the dialog, snackbars or finish.
 */
package com.garmeren.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.AppEvent;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.fragments.ChatAppsItemFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllAppsActivity extends DefaultActivity {
    /**
     * Used as the request parameter name under which appInfo is sent.
     */
    private static final String MESSAGE = "message";
    private static final String TAG = "AllAppsActivity";
    private LinearLayout appsLayout;
    private Long eventId;
    private Long itemId;
    private AppEvent appEvent;
    private Fragment stepFragment;
    /**
     * flag comes from the launching intent, and 1 selects edit mode for the title and fragment.
     * flag1 comes from the AppEvent: 0 creates a new chat, and any other value updates the
     * existing chat held in chat.
     */
    private int flag,flag1;
    private String appName,mainImagePath,androidPath,webPath,previewImagePath;
    private String iosPath;
    private Double mLat;
    private Double mLng;
    private int appType;
    private String appInfo;
    private Entry mEntry;
    /**
     * Index 0 is the main image path and index 1 the preview image path; stepType reads both, so
     * the list must hold at least two entries.
     */
    private List<String> mPath;
    /**
     * Indexed by appType in submit, just as appsType is in submitAppsMsg, so appType must be a
     * valid index into both lists.
     */
    private List<Long> eventsId;
    private List<String> appsType = new ArrayList<>();
    /**
     * Created in submitAppsMsg and closed by dismissProgress, submitFailed or the inline isShowing
     * checks in the callbacks.
     */
    private ProgressDialog progress;
    private Chat chat;
    /**
     * Counts host-post comments already sent; with two image paths the first success only raises
     * it to 1, and a later success finishes the activity.
     */
    private int mTotle;
    private String title;
    /**
     * Shared buffer for the extrainfo string; submitAppsMsg clears it with setLength(0) before
     * each build so earlier tokens do not leak in.
     */
    StringBuffer sb = new StringBuffer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apps);

        // Registration lets stepType receive AppEvent posts; onDestroy undoes it.
        EventBus.getBus().register(this);
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to eventId -1, itemId 1 and flag 0. creatApp sets only
            // eventId and title, so it opens add mode, while goActivity sets itemId and flag.
            eventId = intent.getLongExtra("eventId", -1L);
            itemId = intent.getLongExtra("itemId", 1L);
            flag = intent.getIntExtra("flag", 0);
        }
        // getStringExtra returns null when the launch came from goActivity, which sets no title.
        title = intent.getStringExtra("title");

        if (flag == 1){
            setActionBarTitle(getResources().getString(R.string.all_apps_edit));
        } else {
            setActionBarTitle(getResources().getString(R.string.all_apps_add));
        }

        initView();
        initFragment();
    }

    /**
     * Called only from stepType, after every field it reads has been copied from the event.
     */
    private void submitAppsMsg() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", appName));
        params.add(new NameValue(MESSAGE, appInfo));
        // The same appType is also used as an index into appsType and eventsId.
        params.add(new NameValue("subtype", appType));

        // extrainfo is sent only when all three paths are non-empty; if any one is missing, the
        // request carries no extrainfo at all.
        if (!TextUtils.isEmpty(iosPath) && !TextUtils.isEmpty(androidPath) && !TextUtils.isEmpty(webPath)) {
            Map<String, String> info = new HashMap<>();
            // Seeds the map with whatever parseExtraInfo yields for a fresh Chat, which the next
            // puts may overwrite.
            info.putAll(new Chat().parseExtraInfo());

            info.put("iOSPath", iosPath);
            info.put("AndroidPath", androidPath);
            info.put("WebPath", webPath);
            info.put("appType", appsType.get(appType));

            sb.setLength(0);
            // Each entry becomes a "#key=value " token, or "#key " when the value is empty; for
            // example WebPath=w yields "#WebPath=w ". HashMap iteration order is unspecified, so
            // the token order can vary, and the string ends with a space.
            for (String key : info.keySet()) {
                String value = info.get(key);
                if (!TextUtils.isEmpty(value)) {
                    sb.append("#" + key + "=" + value);
                } else {
                    sb.append("#" + key);
                }
                sb.append(" ");
            }
            params.add(new NameValue("extrainfo", sb.toString()));
        }
        // String concatenation turns a null mLat or mLng into the text "null", for example
        // "null,null".
        params.add(new NameValue("geocode", mLat + "," + mLng));
        params.add(new NameValue("type", Chat.TYPE_APP));
        // Shown non-cancelable, so it stays up until one of the callback paths dismisses it.
        progress = ProgressDialog.show(this, null, null, false, false);

        // A non-null main image path sends the request through the upload chain; otherwise the
        // chat is submitted with no follow-up task.
        if (mPath.get(0) != null) {
            postImageResource(params);
        } else {
            submit(params, null, null);
        }
    }

    private void initView() {
        appsLayout = (LinearLayout) findViewById(R.id.ll_apps_layout);
    }

    /**
     * In edit mode the fragment receives itemId and flag; otherwise it starts empty.
     */
    private void initFragment() {
        if (flag == 1){
            stepFragment = ChatAppsItemFragment.newInstance(itemId,flag);
        } else {
            stepFragment = ChatAppsItemFragment.newInstance();
        }
        // The transaction is not added to the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.ll_apps_layout, stepFragment)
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
        // finish is called when exactly one back-stack entry remains, and super.onBackPressed
        // still runs afterwards.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1){
            finish();
        }

        super.onBackPressed();
    }

    /**
     * Sets no flag, so the activity opens in add mode with the event's id and title.
     */
    public static void creatApp(Context context, Event event) {
        Intent in = new Intent(context, AllAppsActivity.class);
        in.putExtra("eventId", event.ID);
        in.putExtra("title",event.getTitle());
        context.startActivity(in);
    }

    /**
     * Every result is also handed to the hosted fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (stepFragment != null) {
            stepFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * flag1 selects the chain: 0 creates a chat and then uploads, and any other value updates chat
     * and replaces its preview comment.
     */
    private void postImageResource(List<NameValue> params) {
        if (flag1 == 0) {
            // cid is null here, so nextStep reads the id of the chat from the nChat returned by
            // submit.
            submit(params, new NextStepTask() {

                @Override
                void nextStep() {
                    // With account 7 and chat 42, the key reads "flash/7/sc42-" followed by the
                    // current millis and ".jpg".
                    String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";

                    TransferMgr transferMgr = new TransferMgr(AllAppsActivity.this);
                    //UPLOAD FILE
                    transferMgr.upload(key, mainImagePath, new TransferUploadListener() {
                        @Override
                        public void onSuccess(Long id, String path, final String key) {
                            // The local file is deleted once the upload succeeds.
                            File tmpFile = new File(path);
                            if (tmpFile.exists()) {
                                tmpFile.delete();
                            }
                            final String url = "http://" + TransferConfig.get().getS3Domain()
                                    + "/" + key;

                            final List<NameValue> params = NameValue.list();
                            params.add(new NameValue("fileurl", url));
                            // Patches the newly created chat with the uploaded image URL as
                            // fileurl.
                            ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                                @Override
                                public void callback(final Chat c, final List<Comment> comments) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progress != null && progress.isShowing()) {
                                                progress.dismiss();
                                            }
                                            // A ret of 1 takes the success path; any other value
                                            // only shows the update-failed snackbar.
                                            if (ret == 1) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        EventBus.getBus().post(new ChatChangedEvent(2, c));
                                                        // The preview upload starts only when its path
                                                        // contains ".img".
                                                        if (mPath.get(1).contains(".img")) {
                                                            String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                                            TransferMgr transferMgr = new TransferMgr(AllAppsActivity.this);
                                                            transferMgr.upload(key, mPath.get(1), new TransferUploadListener() {
                                                                @Override
                                                                public void onSuccess(Long id, String path, String key) {
                                                                    final String url = "http://" + TransferConfig.get().getS3Domain()
                                                                            + "/" + key;
                                                                    final List<NameValue> params = NameValue.list();
                                                                    params.add(new NameValue("pageurl", url));
                                                                    params.add(new NameValue("message","host post"));
                                                                    // Sends the preview as a host-post comment carrying
                                                                    // the uploaded pageurl.
                                                                    CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_HOST_POST, params, new CommentCallback() {
                                                                        @Override
                                                                        public void callback(Comment comment) {
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (ret == 1) {
                                                                                        // Example: with two paths and mTotle 0, the first
                                                                                        // success only sets mTotle to 1; any later success
                                                                                        // calls finish.
                                                                                        if (mTotle == 0 && mPath.size() == 2) {
                                                                                            mTotle++;
                                                                                        } else {
                                                                                            finish();
                                                                                        }
                                                                                    } else {
                                                                                        Snackbar.make(appsLayout,R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                                @Override
                                                                public void onFailure(Long id) {

                                                                }
                                                            });
                                                        }
                                                        // Runs as soon as the preview upload has been
                                                        // started, without waiting for its callbacks.
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                Snackbar.make(appsLayout,R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                            }

                                        }
                                    });

                                }
                            });
                        }

                        @Override
                        public void onFailure(Long id) {
                            // The chat already exists at this point; this path only closes the
                            // dialog and reports the upload failure.
                            submitFailed();
                        }
                    });
                }

            }, null);
        } else {
            // Passing chat.getId() as cid makes submit send the request for that existing chat.
            submit(params, new NextStepTask() {
                @Override
                void nextStep() {

                    // Nothing is uploaded or replaced unless mPath holds at least two entries.
                    if (mPath.size() >= 2) {
                        String path = mainImagePath;
                        // Uses the static ItemActivity.instance as the TransferMgr context.
                        final TransferMgr transferMgr = new TransferMgr(ItemActivity.instance);
                        File file = new File(path);
                        String key;
                        // The key prefix follows the chat type: app chats use flash and others use
                        // file. The modulo keeps only the last four digits of the millis, for
                        // example 1700000123456 gives 3456.
                        if (chat.Type == Chat.TYPE_APP) {
                            key = "flash/" + chat.getFollowingId() + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
                        } else {
                            key = "file/" + chat.getFollowingId() + "/sc" + chat.ID + "-" + System.currentTimeMillis() % 10000 + ".jpg";
                        }
                        transferMgr.upload(key, path, new TransferUploadListener() {
                            @Override
                            public void onSuccess(Long id, String path, String key) {
                                File tmpFile = new File(path);
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                                String url = "http://";
                                // The URL host follows the key prefix: file keys use the S3
                                // bucket, and flash keys use the S3 domain.
                                if (key.startsWith("file")) {
                                    url += TransferConfig.get().getS3Bucket() + "/" + key;
                                } else {
                                    url += TransferConfig.get().getS3Domain()
                                            + "/" + key;
                                }
                                final List<NameValue> params = NameValue.list();
                                params.add(new NameValue("fileurl", url));
                                // When there is no chat, only the dialog is closed and no chat
                                // update is sent.
                                if (chat == null) {
                                    dismissProgress();
                                } else {
                                    ChatProxy.getInstance().chatApi(null, chat.getId(), params, new ChatCallback() {
                                        @Override
                                        public void callback(final Chat c, List<Comment> comments) {
                                            // Hops onto ItemActivity.instance's UI thread first
                                            // and then onto this activity's own UI thread before
                                            // finishing.
                                            ItemActivity.instance.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissProgress();
                                                    if (ret == 1) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The edit path posts ChatChangedEvent with 0, while
                                                                // the create path uses 2.
                                                                EventBus.getBus().post(new ChatChangedEvent(0, c));
                                                                finish();
                                                            }
                                                        });
                                                    } else {
                                                        Snackbar.make(appsLayout, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });

                                }
                            }

                            // A failed upload leaves the chat unchanged and shows the
                            // upload-failed snackbar.
                            @Override
                            public void onFailure(Long id) {
                                ItemActivity.instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Snackbar.make(appsLayout,R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();

                                        dismissProgress();
                                    }
                                });
                            }
                        });

                        // Replace the existing preview comment with a newly uploaded one
                        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Comment.TYPE_CHAT, null, true, 10, 1, new CommentListCallback() {
                            // This request starts right after the main upload begins and does not
                            // wait for it, so the two chains run independently.
                            @Override
                            public void callback(List<Comment> comments) {
                                // When the list is empty there is no preview comment to delete, so
                                // the upload runs directly.
                                final BaseCallback uploadPreview = new BaseCallback() {
                                    @Override
                                    public void callback() {
                                        // previewImagePath is mPath.get(1), a local file path.
                                        // An empty string skips the re-upload,
                                        // leaving the chat without a preview comment.
                                        if (previewImagePath.length() > 0) {
                                            // nChat is the chat that submit returned, so its ids
                                            // match the chat being edited.
                                            String key = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.getFollowingId() + "-" + System.currentTimeMillis() + ".jpg";
                                            TransferMgr transferMgr = new TransferMgr(AllAppsActivity.this);
                                            transferMgr.upload(key, previewImagePath, new TransferUploadListener() {
                                                @Override
                                                public void onSuccess(Long id, String path, String key) {
                                                    final String url = "http://" + TransferConfig.get().getS3Domain()
                                                            + "/" + key;
                                                    final List<NameValue> params = NameValue.list();
                                                    params.add(new NameValue("pageurl", url));
                                                    params.add(new NameValue("message","host post"));
                                                    CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(), Comment.TYPE_CHAT, Comment.COMMENTTYPE_HOST_POST, params, new CommentCallback() {
                                                        @Override
                                                        public void callback(Comment comment) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Uses the same mTotle rule as the create path: with
                                                                    // two paths, the first success only counts and a
                                                                    // later one finishes.
                                                                    if (ret == 1) {
                                                                        if (mTotle == 0 && mPath.size() == 2) {
                                                                            mTotle++;
                                                                        } else {
                                                                            finish();
                                                                        }
                                                                    } else {
                                                                        Snackbar.make(appsLayout,R.string.tip_send_failed, Snackbar.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(Long id) {

                                                }
                                            });

                                        }
                                    }
                                };
                                if (comments == null || comments.isEmpty()) {
                                    uploadPreview.callback();
                                    return;
                                }
                                // Only the first returned comment is deleted, and uploadPreview is
                                // passed as the delete callback so the new preview goes up after
                                // the delete responds.
                                Comment comment = comments.get(0);
                                CommentProxy.getInstance().deleteComment(comment.getFollowingId(), comment.getId(), uploadPreview);
                            }
                        });
                    }
                }

            }, chat.getId());

        }

    }

    /**
     * Sends params for the event at eventsId[appType]. cid is null on the create path and holds
     * the chat's id on the edit path. The result is handled on the UI thread.
     */
    private void submit(final List<NameValue> params, final NextStepTask task, Long cid) {

        ChatProxy.getInstance().chatApi(eventsId.get(appType), cid, params, new ChatCallback() {

            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs ret of 1 and a non-null chat; the chat is stored in nChat
                        // before nextStep runs, because nextStep reads it.
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                // Without a follow-up task, the new chat is broadcast and the
                                // activity closes at once.
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else {
                            // On failure the dialog is closed and a toast is shown; no follow-up
                            // task runs.
                            dismissProgress();
                            Toast.makeText(AllAppsActivity.this, R.string.tip_submit_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Carries the chat that submit returned into the follow-up work; nChat is null until submit
     * assigns it.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * Called from upload listener callbacks, so the UI work is posted to the main thread.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(appsLayout,R.string.tip_upload_image_file_failed,Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Otto delivers the fragment's AppEvent here. Every field is overwritten before submitAppsMsg
     * reads them, and imagePath must hold at least two entries because get(1) is read.
     */
    @Subscribe
    public void stepType(AppEvent ev) {
        appName = ev.appName;
        appType = ev.appType;
        mLat = ev.lat;
        mLng = ev.lng;
        appInfo = ev.appInfo;
        iosPath = ev.iosPath;
        androidPath = ev.androidPath;
        webPath = ev.webPath;
        mPath = ev.imagePath;
        mainImagePath = mPath.get(0);
        previewImagePath = mPath.get(1);
        flag1 = ev.flag;
        chat = ev.chat;
        eventsId = ev.eventIds;
        appsType = ev.typeNames;

        submitAppsMsg();
    }

    /**
     * Pairs with the register call in onCreate so the bus stops delivering events to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    /**
     * Opens edit mode when flag is 1. eventId is not set, so it falls back to -1.
     */
    public static void goActivity(Context context, Long itemId,int flag) {
        Intent intent = new Intent(context, AllAppsActivity.class);
        intent.putExtra("itemId",itemId);
        intent.putExtra("flag",flag);
        context.startActivity(intent);
    }

    /**
     * Closes the dialog only when it exists and is still showing.
     */
    private void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }


}
