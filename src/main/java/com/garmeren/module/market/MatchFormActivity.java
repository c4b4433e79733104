/*
 * Collects a match post through step fragments hosted in one container. Each step fragment posts
 * an Otto event, and the subscribed methods here copy its values into fields and swap the next
 * fragment in on the back stack. After step three, the activity either shows a type chooser (when
 * isShowList) or submits at once using the eventId from the intent. submitMatchMsg builds the
 * parameters and creates the chat through ChatProxy; when a cover image was picked, the chat is
 * created first, the image is uploaded, and the chat is then sent its file URL.
 */
package com.garmeren.module.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.events.MatchFormStepOneEvent;
import com.garmeren.android.events.MatchFormStepThreeEvent;
import com.garmeren.android.events.MatchFormStepTwoEvent;
import com.garmeren.android.fragments.MatchStepOneFragment;
import com.garmeren.android.fragments.MatchStepThreeFragment;
import com.garmeren.android.fragments.MatchStepTwoFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.Apps;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class MatchFormActivity extends DefaultActivity {

    private static final String TAG = "MatchFormActivity";

    /**
     * Taken from the "isShow" extra. It chooses the title and whether the type-selection step
     * follows step three.
     */
    public boolean isShowList;
    private Long eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        progressLayout = findViewById(R.id.progress_layout);

        // Falls back to -1 when the intent carries no "eventId" extra.
        eventId = getIntent().getLongExtra("eventId", -1);
        isShowList = getIntent().getBooleanExtra("isShow", false);
        String title = isShowList ? "Match Post" : getIntent().getStringExtra("event_title");
        setActionBarTitle(title);
        // Registered before the first step is shown, so that step's event reaches the subscribers;
        // onDestroy unregisters.
        EventBus.getBus().register(this);
        initFragment();
    }

    /**
     * stepFragment is the step currently shown. mFragment keeps step one and mSecondFragment keeps
     * step three, so onActivityResult can reach them.
     */
    private Fragment stepFragment;
    private Fragment mFragment ,mSecondFragment;

    private void initFragment() {
        stepFragment = MatchStepOneFragment.newInstance();
        mFragment = stepFragment;
        // Every step is added to the back stack, so Back returns to the previous step; with only
        // step one shown the count is 1, which onBackPressed uses to finish.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "one").show(stepFragment).commit();
    }

    private View progressLayout;
    private void submitMatchMsg() {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", mTitle));
        params.add(new NameValue("message", mProject));
        params.add(new NameValue("address", mPlayer));
        // With earn "5", time "20:00" and eggs "3" this sends "#earn=5 #time=20:00 #eggs=3".
        params.add(new NameValue("extrainfo", "#earn=" + mEarn + " #time=" + mStartTime + " #eggs=" + mEggs));
        // The amount is sent in hundredths, rounded: "12.5" becomes 1250 and "0.29" 29. Step two
        // lets only a value that parses through.
        params.add(new NameValue("cashpoints", Math.round(Double.valueOf(mCash) * 100)));
        params.add(new NameValue("type", Chat.TYPE_MATCH));
        params.add(new NameValue("pageurl", Apps.replacrUrl(mLink)));
        if (mLink.startsWith("rtmp://")) {
            params.add(new NameValue("subtype", 20));
        } else {
            params.add(new NameValue("subtype", 22));
        }

        // With a ".img" cover, the chat is created and the image uploaded afterwards; without a
        // cover, the chat is created with no follow-up step.
        if (mCover != null) {
            if (mCover.contains(".img")) {
                postImageResource(params);
            }
        } else {
            submit(params, null);
        }
    }

    private void postImageResource(final List<NameValue> params) {
        // The chat is created before the upload so that nextStep, given the new chat in nChat, can
        // put its id in the storage key: account 7 and chat 15 give "flash/7/sc15-<millis>.jpg".
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                String absPath = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr transferMgr = new TransferMgr(MatchFormActivity.this);
                transferMgr.upload(absPath, mCover, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long taskId, String filePath, final String keyName) {

                        // The local file reported by the upload is deleted once the upload
                        // succeeds.
                        File tmpFile = new File(filePath);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }

                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + keyName;
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", url));
                        // Called with the created chat's id and no event type, carrying only the
                        // uploaded file's URL.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat c, List<Comment> comments) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        // On success a ChatChangedEvent carrying the returned chat
                                        // is posted before the activity closes.
                                        if (ret == 1) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2, c));
                                                    finish();
                                                }
                                            });
                                        } else {
                                            Snackbar.make(progressLayout, R.string.tip_update_failed, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(Long taskId) {
                        // An upload failure ends the flow with a message; the chat created by
                        // submit is left as it is.
                        submitFailed();
                    }
                });
            }
        });
    }

    private void postVideoResource(List<NameValue> params) {
        TransferMgr transferMgr = new TransferMgr(this);
        File file = new File(mLink);
        String absPath = "flash/" + mEventTypeId + "/" + AppConfiguration.get().ACCOUNT_ID + System.currentTimeMillis() + ".";
        absPath += mLink.substring(mLink.lastIndexOf("."));
        transferMgr.upload(absPath, mLink, new TransferUploadListener() {
            @Override
            public void onSuccess(Long taskId, String filePath, final String keyName) {
                // The URL is built from the bucket name and the key returned by the upload, and
                // then added as pageurl before the cover step.
                String url = "http://" + TransferConfig.get().getS3Bucket() + "/" + keyName;
                params.add(new NameValue("pageurl", url));

                if (mCover != null) {
                    if (mCover.contains(".img")) {
                        postImageResource(params);
                    }
                } else {
                    submit(params, null);
                }
            }

            @Override
            public void onFailure(Long taskId) {
                Snackbar.make(progressLayout, R.string.tip_submit_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private ProgressDialog progress;

    /**
     * Creates the chat under mEventTypeId. On ret == 1 with a non-null chat, a given task receives
     * the chat and runs next; otherwise the change is announced and the activity finishes. Any
     * failure shows a toast, and all of this runs on the UI thread.
     */
    private void submit(List<NameValue> params, final NextStepTask task) {
        ChatProxy.getInstance().chatApi(mEventTypeId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1 && chat != null) {
                            if (task != null) {
                                task.nChat = chat;
                                task.nextStep();
                            } else {
                                EventBus.getBus().post(new ChatChangedEvent(2, chat));
                                finish();
                            }
                        } else {
                            Toast.makeText(MatchFormActivity.this, R.string.tip_submit_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Carries the newly created chat from submit into the follow-up step; submit sets nChat before
     * it calls nextStep.
     */
    private abstract class NextStepTask {
        Chat nChat;

        abstract void nextStep();
    }

    /**
     * The title passed in is shown only when isShowList is false; otherwise onCreate uses a fixed
     * title.
     */
    public static void doMarchForm(Context context, Long eventId, String title, boolean isShowList) {
        Intent in = new Intent(context, MatchFormActivity.class);
        in.putExtra("form_type", 30);
        in.putExtra("eventId", eventId);
        in.putExtra("isShow",isShowList);
        in.putExtra("event_title",title);
        context.startActivity(in);
    }

    /**
     * Reached from the upload listener, so the dialog and the message are handled on the UI
     * thread.
     */
    private void submitFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Snackbar.make(progressLayout, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private Long mEventTypeId;
    private String mTitle;
    private String mPlayer;
    private String mCover;
    private String mStartTime;
    private String mProject;
    private String mEarn;
    private String mCash;
    private String mEggs;
    private String mLink;
    private boolean mRtmp;

    /**
     * Stores the step-one values, including the cover path that later decides whether an image
     * upload happens, and then shows step two.
     */
    @Subscribe
    public void stepOne(MatchFormStepOneEvent ev) {
        mTitle = ev.title;
        mPlayer = ev.player;
        mCover = ev.cover;
        stepFragment = MatchStepTwoFragment.newInstance();
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "two").show(stepFragment).commit();
    }

    /**
     * mCash must hold a number, since submitMatchMsg parses it with Double.valueOf.
     */
    @Subscribe
    public void stepTwo(MatchFormStepTwoEvent ev) {
        mStartTime = ev.time;
        mProject = ev.project;
        mEarn = ev.earn;
        mCash = ev.cash;
        // Step three receives isShowList, and the fragment is kept in mSecondFragment so it also
        // gets activity results.
        stepFragment = MatchStepThreeFragment.newInstance(isShowList);
        mSecondFragment = stepFragment;
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "three").show(stepFragment).commit();
    }

    @Subscribe
    public void stepThree(MatchFormStepThreeEvent ev) {
        mEggs = ev.eggs;
        mLink = ev.path;
        mRtmp = ev.rtmp;
        // With the type list enabled, the chosen type arrives later through stepType; otherwise
        // the intent's eventId is used as the type and the post is sent at once.
        if (isShowList) {
            setActionBarTitle("Match Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container, stepFragment, "type").show(stepFragment).commit();
        } else {
            mEventTypeId = eventId;
            submitMatchMsg();
        }
    }

    @Subscribe
    public void stepType(FormStepTypeEvent ev) {
        // The type picked in the list replaces the intent's eventId for this submission.
        mEventTypeId = ev.eventType;
        submitMatchMsg();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive at the activity, so they are passed on by hand to step one and step three
        // once those exist; each of them receives every result, whatever the request code.
        if (mFragment != null && mFragment instanceof MatchStepOneFragment) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (mSecondFragment != null && mSecondFragment instanceof MatchStepThreeFragment){
            mSecondFragment.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onBackPressed() {
        // When step one is the only back-stack entry, Back finishes the activity; at step two the
        // count is 2, and super.onBackPressed only pops back to step one.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops any later step event from reaching this finished activity.
        EventBus.getBus().unregister(this);
    }
}
