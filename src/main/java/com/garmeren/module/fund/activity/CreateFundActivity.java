/*
 * Runs a three-page wizard for creating a fund campaign tied to an existing event, then submits it
 * as a chain of asynchronous steps. Each step's callback stores its result in a field, advances
 * submitStep and calls submitCampaign again, which dispatches on submitStep. The order is: create
 * the event, create a chat room, create a news room, upload the cover if one was chosen and, after
 * that, compress and upload the video if one was chosen, then update the event with room ids and
 * media URL. A failed step only dismisses the progress dialog and leaves submitStep unchanged, so
 * tapping done again resumes at that step.
 */
package com.garmeren.module.fund.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.module.fund.fragment.FundFirstFragment;
import com.garmeren.module.fund.fragment.FundSecondFragment;
import com.garmeren.module.fund.fragment.FundThirdFragment;

import java.io.File;
import java.util.List;

import org.m4m.CompressWrapper;

public class CreateFundActivity extends DefaultActivity {
    private static final String TAG = "CreateFundActivity";

    /**
     * Values held in submitStep; numeric order differs from execution order, since the cover
     * upload (3) runs before compression (4).
     */
    private static final int STEP_ADDEVENT = 0;
    private static final int STEP_CREATE_CHAT_ROOM = 1;
    private static final int STEP_CREATE_NEWS_ROOM = 2;
    private static final int STEP_UPLOAD_COVER = 3;
    private static final int STEP_COMPRESS = 4;
    private static final int STEP_UPLOAD_VIDEO = 5;
    private static final int STEP_UPDATEEVENT = 6;

    /**
     * Kept across submitCampaign calls, so a retry resumes where the chain stopped instead of
     * creating the event again.
     */
    private int submitStep = STEP_ADDEVENT;
    /**
     * The paths come from the third page at submission; videoPath is replaced by the compressed
     * file's path after compression, and the URLs are filled by the uploads.
     */
    private String coverPath;
    private String videoPath;
    private String coverUrl;
    private String videoUrl;
    private ProgressDialog progressDialog;

    private Event fund;
    private FundFirstFragment firstFragment;
    private FundSecondFragment secondFragment;
    private FundThirdFragment thirdFragment;
    private Fragment currentFragment;
    /**
     * fundId is the id of the event created by addEvent; eventId is the existing event from the
     * EVENT_ID extra, handed to the second page.
     */
    private Long fundId;
    private Long chatRoomId;
    private Long newsRoomId;
    private Long eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle("Create a Campaign");
        setContentView(R.layout.activity_container);

        if (!getIntent().hasExtra("EVENT_ID")) {
            finish();
            return;
        }

        eventId = getIntent().getLongExtra("EVENT_ID", 0);

        firstFragment = new FundFirstFragment();
        secondFragment = FundSecondFragment.newInstance(eventId);
        thirdFragment = new FundThirdFragment();
        EventBus.getBus().register(this);
        // The first page also goes on the back stack, so back from it both finishes and pops.
        setFragment(firstFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_next) {
            // Next only moves forward from the first and second pages; done starts or resumes the
            // submission from any page.
            if (currentFragment instanceof FundFirstFragment) {
                setFragment(secondFragment);
            } else if (currentFragment instanceof FundSecondFragment) {
                setFragment(thirdFragment);
            }
        } else if (item.getItemId() == R.id.action_done) {
            submitCampaign();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Single dispatcher for the chain; every step's success callback calls it again after changing
     * submitStep, and showProgress keeps a single dialog across these calls.
     */
    private void submitCampaign() {
        showProgress();

        if (submitStep == STEP_ADDEVENT) {
            addEvent();
        } else if (submitStep == STEP_CREATE_CHAT_ROOM) {
            createRoom(Like.TYPE_GROUP_ALERT_ON);
        } else if (submitStep == STEP_CREATE_NEWS_ROOM) {
            createRoom(Like.TYPE_OFFICIAL_ALERT_ON);
        } else if (submitStep == STEP_COMPRESS) {
            compressVideo();
        } else if (submitStep == STEP_UPLOAD_COVER) {
            uploadCover();
        } else if (submitStep == STEP_UPLOAD_VIDEO) {
            uploadVideo();
        } else if (submitStep == STEP_UPDATEEVENT) {
            updateEvent();
        }
    }

    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check keeps one dialog across chained steps; it cannot be cancelled, so
                // the user cannot interrupt the chain.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CreateFundActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Clearing the field lets the next showProgress create a fresh dialog on retry.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void addEvent() {
        List<NameValue> params = NameValue.list();
        // Each page appends its own fields to the shared list before the fixed weekendflag and
        // startup values are added.
        firstFragment.setApiParams(params);
        secondFragment.setApiParams(params);
        thirdFragment.setApiParams(params);
        // Media paths are captured now, so later steps use the choices made at submission time.
        coverPath = thirdFragment.getCoverPath();
        videoPath = thirdFragment.getVideoPath();
        params.add(new NameValue("weekendflag", 12));
        params.add(new NameValue("startup", Event.STARTUP_FUND));

        // A null id is passed here while updateEvent passes fundId; the returned event supplies
        // fund and fundId for the room and update steps.
        EventProxy.getInstance().eventApi(null, params, new EventCallback() {
            @Override
            public void callback(Event newEvent) {
                if (ret == 1 && newEvent != null) {
                    fund = newEvent;
                    fundId = newEvent.ID;
                    submitStep = STEP_CREATE_CHAT_ROOM;
                    submitCampaign();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * Creates both rooms; the callback tells them apart by submitStep, which is still
     * CREATE_CHAT_ROOM or CREATE_NEWS_ROOM when the response arrives.
     */
    private void createRoom(final Integer roomType) {
        List<NameValue> paras = NameValue.list();
        // Rooms are titled after the new fund's DeviceName and reference fundId.
        paras.add(new NameValue("title", fund.DeviceName));
        paras.add(new NameValue("type", roomType));
        paras.add(new NameValue("referenceid", fundId));
        LikeProxy.getInstance().likeApi(fundId, null, paras, new LikeCallback() {
            @Override
            public void callback(Like like) {
                if (ret == 1 && like != null) {
                    if (submitStep == STEP_CREATE_CHAT_ROOM) {
                        chatRoomId = like.ID;
                        submitStep = STEP_CREATE_NEWS_ROOM;
                    } else {
                        newsRoomId = like.ID;
                        // After the news room, an empty coverPath sends the chain straight to the
                        // update, skipping every upload.
                        if (TextUtils.isEmpty(coverPath)) {
                            submitStep = STEP_UPDATEEVENT;
                        } else {
                            submitStep = STEP_UPLOAD_COVER;
                        }
                    }
                    submitCampaign();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    private void compressVideo() {

        final String inputPath = videoPath;
        // Example: /sdcard/a.mp4 compresses to /sdcard/a.mp4.zip, which becomes videoPath for
        // uploadVideo.
        final String outputPath = videoPath + ".zip";
        // Logs both paths and whether each file exists, to trace compression input and output.
        CLog.e(TAG, inputPath + "  " + new File(inputPath).exists() + "\n" + outputPath + "  " + new File(outputPath).exists());

        final CompressWrapper wrapper = new CompressWrapper(CreateFundActivity.this);
        wrapper.setBitrate(512);
        wrapper.setPath(inputPath, outputPath);
        wrapper.setOnProgressListener(new CompressWrapper.onProgressListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCompleted(boolean success, int result) {
                // On failure videoPath still points to the original file and submitStep stays at
                // COMPRESS, so a retry compresses again.
                if (!success) {
                    dismissProgress();
                    return;
                }
                submitStep = STEP_UPLOAD_VIDEO;
                videoPath = outputPath;
                submitCampaign();
            }
        });
        // startCompress runs on a new thread rather than the UI thread; completion is reported
        // through the listener above.
        Thread thread = new Thread() {
            public void run() {
                wrapper.startCompress();
            }
        };
        thread.start();
    }

    private void uploadCover() {
        final String flashkey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + ".jpg";
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.upload(flashkey, coverPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                coverUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                // A chosen video goes through compression before its upload; otherwise the chain
                // moves on to the update.
                if (TextUtils.isEmpty(videoPath)) {
                    submitStep = STEP_UPDATEEVENT;
                } else {
                    submitStep = STEP_COMPRESS;
                }
                submitCampaign();
                // The file at the path the listener reports is deleted only after the chain has
                // been advanced.
                File fileResize = new File(path);
                if (fileResize.exists()) {
                    fileResize.delete();
                }
            }

            @Override
            public void onFailure(Long id) {
                dismissProgress();
            }
        });
    }

    private void uploadVideo() {
        // Same key scheme as the cover but with .mp4; the file uploaded is the compressed output
        // from compressVideo.
        final String flashkey = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/" + System.currentTimeMillis() + ".mp4";
        TransferMgr transferMgr = new TransferMgr(this);
        transferMgr.upload(flashkey, videoPath, new TransferUploadListener() {
            @Override
            public void onSuccess(Long id, String path, String key) {
                videoUrl = "http://" + TransferConfig.get().getS3Domain() + "/" + key;
                submitStep = STEP_UPDATEEVENT;
                submitCampaign();
                File fileResize = new File(path);
                if (fileResize.exists()) {
                    fileResize.delete();
                }
            }

            @Override
            public void onFailure(Long id) {
                dismissProgress();
            }
        });
    }

    public void updateEvent() {
        List<NameValue> paras = NameValue.list();
        // Room ids are stored as text: chat room 5 and news room 6 give "#chatRoom=5 #newsRoom=6";
        // a missing id prints as null.
        paras.add(new NameValue("transferinfo", "#chatRoom=" + chatRoomId + " #newsRoom=" + newsRoomId));
        // The video URL takes precedence over the cover URL; with neither uploaded, null is sent.
        paras.add(new NameValue("coverurl", videoUrl != null ? videoUrl : coverUrl));

        EventProxy.getInstance().eventApi(fundId, paras, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Only ret is checked; on failure submitStep stays at UPDATEEVENT so a retry
                // repeats just this request.
                if (ret == 1) {
                    finishPage();
                } else {
                    dismissProgress();
                }
            }
        });
    }

    private void finishPage() {
        // Dismisses the dialog and finishes on the UI thread, whichever thread delivers the update
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
            }
        });
    }

    /**
     * Pages are added over one another rather than replaced, and each add goes on the back stack,
     * so back pops to the previous page.
     */
    private void setFragment(Fragment imp) {
        currentFragment = imp;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, currentFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // currentFragment is moved back by hand because super.onBackPressed pops the stack without
        // touching this field; on the first page the activity finishes.
        if (currentFragment instanceof FundFirstFragment) {
            finish();
        } else if (currentFragment instanceof FundSecondFragment) {
            currentFragment = firstFragment;
        } else if (currentFragment instanceof FundThirdFragment) {
            currentFragment = secondFragment;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to whichever page is held in currentFragment.
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the wizard for the given event without expecting a result; the id travels in the
     * EVENT_ID extra.
     */
    public static void createFund(Context ctx, Long eventId) {
        Intent intent = new Intent(ctx, CreateFundActivity.class);
        intent.putExtra("EVENT_ID", eventId);
        ctx.startActivity(intent);
    }
}
