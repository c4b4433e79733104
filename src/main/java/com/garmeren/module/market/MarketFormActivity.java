/*
 * Runs a multi-step form for posting a market item, swapping each step's fragment into one
 * container and collecting its fields through Otto event handlers on this activity. After step
 * three, or after the goods-type step when the list is shown, the fields become a NameValue list
 * sent through ChatProxy. With a video tag the file is uploaded first and its URL goes into the
 * post. With an image tag the post is created first, then the image is uploaded and attached to
 * the new chat by its id. Success posts a ChatChangedEvent and finishes; failures dismiss the
 * progress dialog and show a message.
 */
package com.garmeren.module.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.DefaultActivity;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.FormStepOneEvent;
import com.garmeren.android.events.FormStepThreeEvent;
import com.garmeren.android.events.FormStepTwoEvent;
import com.garmeren.android.events.FormStepTypeEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferUploadListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

public class MarketFormActivity extends DefaultActivity {
    private static final String TAG = "MarketFormActivity";
    /**
     * Set by step three; when true the device's current lat/lng is sent as the geocode.
     */
    private boolean isChecked;
    /**
     * mTag holds a local file path from step three, and whether it contains ".mp4" or ".img" picks
     * the upload route in submitMarketMsg.
     */
    private String mTitle,mContent,mTag,mLink,mPrice;
    /**
     * Falls back to -1 when the extra is absent; it becomes the goods type id directly when the
     * list is hidden, otherwise it is handed to the type fragment.
     */
    private Long eventId;
    private Long mGoodsTypeId;
    /**
     * mFragment is only assigned for step three, so only that fragment receives forwarded activity
     * results.
     */
    private Fragment stepFragment,mFragment;
    /**
     * Chooses the action bar title and whether the extra goods-type step runs after step three.
     */
    public boolean isShowList;
    private View progressLayout;
    private TextView progressTipView;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_form);
        progressLayout = findViewById(R.id.progress_layout);
        progressTipView = (TextView) findViewById(R.id.progress_tip_view);
        eventId = getIntent().getLongExtra("eventId",-1);
        isShowList = getIntent().getBooleanExtra("isShow",false);
        setActionBarTitle(isShowList ? "MarketPlace" : getIntent().getStringExtra("event_title"));
        // Registered before the first fragment is added so step events reach the @Subscribe
        // handlers below; unregistered in onDestroy.
        EventBus.getBus().register(this);
        initFragment();
    }
    private void initFragment(){
        stepFragment = FormStepOneFragment.newInstance();
        // The first step also goes on the back stack, which is why onBackPressed treats a count of
        // 1 as the first screen.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container,stepFragment,"one").show(stepFragment).commit();
    }
    private void submitMarketMsg(){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", mTitle));
        params.add(new NameValue("message", mContent));
        if(isChecked){
            // Sent as "lat,lng", e.g. lat 1.5 and lng 2.25 give "1.5,2.25".
            params.add(new NameValue("geocode", AppConfiguration.get().lat + "," + AppConfiguration.get().lng));
        }
        if(!TextUtils.isEmpty(mLink)){
            params.add(new NameValue("pageurl", mLink));
        }
        params.add(new NameValue("cashpoints", mPrice));
        params.add(new NameValue("type", Integer.valueOf(Chat.TYPE_MARKET)));
        // Not cancelable, so the user cannot back out while the request and upload are running;
        // every success path finishes the activity and every failure path dismisses it.
        progress = ProgressDialog.show(this, null, null, false, false);
        // A null tag posts text only; a tag containing neither ".mp4" nor ".img" sends no request
        // at all.
        if(mTag != null){
            if(mTag.contains(".mp4")){
                postVideoResource(params);
            }else if(mTag.contains(".img")){
                postImageResource(params);
            }
        }else{
            submit(params, null);
        }
    }
    private void postImageResource(List<NameValue> params){
        submit(params, new NextStepTask() {
            @Override
            public void nextStep() {
                // Needs nChat, so it only runs after submit created the chat; e.g. chat ID 42
                // gives "flash/<account id>/sc42-<current millis>.jpg".
                String path = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/sc" + nChat.ID + "-" + System.currentTimeMillis() + ".jpg";
                TransferMgr transferMgr = new TransferMgr(MarketFormActivity.this);
                transferMgr.upload(path, mTag, new TransferUploadListener() {
                    @Override
                    public void onSuccess(Long aLong, String localPath, final String keyName) {
                        // The local file is removed once the upload succeeds, before the URL is
                        // attached.
                        File tmpFile = new File(localPath);
                        if(tmpFile.exists()){
                            tmpFile.delete();
                        }
                        String url = "http://" + TransferConfig.get().getS3Domain() + "/" + keyName;
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("fileurl", url));
                        // Second request: goods type is null and the new chat's id is passed, so
                        // fileurl is attached to the chat created by submit.
                        ChatProxy.getInstance().chatApi(null, nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                MarketFormActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(progress != null && progress.isShowing()){
                                            progress.dismiss();
                                        }
                                        // The chat is only reported and the screen finished when
                                        // the callback's ret is 1; otherwise the user stays on the
                                        // form with a snackbar.
                                        if(ret == 1){
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    EventBus.getBus().post(new ChatChangedEvent(2,chat));
                                                    finish();
                                                }
                                            });
                                        }else{
                                            Snackbar.make(progressLayout,R.string.tip_update_failed,Snackbar.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    @Override
                    public void onFailure(Long aLong) {
                        submitFailed();
                    }
                });
            }
        });
    }
    private void postVideoResource(List<NameValue> params) {
        TransferMgr transferMgr = new TransferMgr(this);
        File imageFile = new File(mTag);
        // The key is built from the goods type id and the file's own name, e.g. type 7 and
        // "/x/a.mp4" give "flash/7/a.mp4".
        String path = "flash/"+mGoodsTypeId+"/"+imageFile.getName();
        transferMgr.upload(path, mTag, new TransferUploadListener() {
            @Override
            public void onSuccess(Long aLong, String localPath, final String keyName) {
                String url = "http://" + TransferConfig.get().getS3Domain() + "/" + keyName;
                // The uploaded video's URL travels under pageurl with the other form fields in a
                // single submit.
                params.add(new NameValue("pageurl", url));
                submit(params, null);
            }
            @Override
            public void onFailure(Long aLong) {
                MarketFormActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress != null && progress.isShowing()){
                            progress.dismiss();
                        }
                        Snackbar.make(progressTipView,R.string.tip_submit_failed,Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    /**
     * With a null task a successful response finishes the activity here; with a task the progress
     * dialog stays up and the task must finish or dismiss it.
     */
    private void submit(List<NameValue> params, final NextStepTask task){
        ChatProxy.getInstance().chatApi(mGoodsTypeId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, List<Comment> comments) {
                MarketFormActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both ret of 1 and a non-null chat are required; anything else counts as
                        // a failed submit.
                        if(ret == 1 && chat !=null){
                            if(task != null){
                                // The created chat is handed to the task so its follow-up upload
                                // can use the chat's id.
                                task.nChat = chat;
                                task.nextStep();
                            }else{
                                EventBus.getBus().post(new ChatChangedEvent(2,chat));
                                finish();
                            }
                        }else{
                            if(progress != null && progress.isShowing()){
                                progress.dismiss();
                            }
                            Toast.makeText(MarketFormActivity.this, R.string.tip_submit_failed,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
    /**
     * Entry point: eventId and isShowList are the extras onCreate reads, and the title is shown in
     * the action bar when the list is hidden.
     */
    public static void doMarketPostForm(Context context, Long eventId, String title,boolean isShowList) {
        Intent in = new Intent(context, MarketFormActivity.class);
        in.putExtra("form_type", 30);
        in.putExtra("eventId", eventId);
        in.putExtra("isShow",isShowList);
        in.putExtra("event_title", title);
        context.startActivity(in);
    }
    /**
     * Carries the chat created by submit into a follow-up step that runs on the UI thread.
     */
    private abstract class NextStepTask{
        Chat nChat;
        abstract void nextStep();
    }
    private void submitFailed(){
        MarketFormActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progress != null && progress.isShowing()){
                    progress.dismiss();
                }
                Snackbar.make(progressLayout, R.string.tip_upload_image_file_failed, Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only forwarded once step three has been shown, since that is the only
        // fragment stored in mFragment.
        if(mFragment != null){
            if(mFragment instanceof FormStepThreeFragment){
                mFragment.onActivityResult(requestCode,resultCode,data);
            }
        }
    }
    @Subscribe
    public void stepOne(FormStepOneEvent ev){
        // Step one supplies title and message, then step two replaces it in the container.
        mTitle = ev.title;
        mContent = ev.content;
        stepFragment = FormStepTwoFragment.newInstance();
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container,stepFragment,"two").show(stepFragment).commit();
    }
    @Subscribe
    public void stepTwo(FormStepTwoEvent ev){
        mPrice = ev.price;
        // Step three receives isShowList so it can adapt to the flow that ends in the goods-type
        // step.
        stepFragment = FormStepThreeFragment.newInstance(isShowList);
        mFragment = stepFragment;
        getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container,stepFragment,"three").show(stepFragment).commit();
    }
    @Subscribe
    public void stepThree(FormStepThreeEvent ev){
        // The tag is cast to String; a non-String tag would throw here.
        mTag = (String) ev.tag;
        isChecked = ev.isChecked;
        mLink = ev.link;
        if(isShowList){
            setActionBarTitle("Goods Type");
            stepFragment = FormStepTypeFragment.newInstance(eventId);
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.ll_container,stepFragment,"type").show(stepFragment).commit();
        }else{
            // Without the type step, the eventId from the intent is used as the goods type and the
            // form is submitted at once.
            mGoodsTypeId = eventId;
            submitMarketMsg();
        }
    }
    @Subscribe
    public void stepType(FormStepTypeEvent ev){
        // Last step of the list flow: the chosen type replaces any earlier goods type before
        // submitting.
        mGoodsTypeId = ev.eventType;
        submitMarketMsg();
    }

    @Override
    public void onBackPressed() {
        // With only the first step on the stack, the activity finishes instead of popping to an
        // empty container.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1){
            finish();
        }
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }
}
