/*
 * Shares a post to Weibo in two ways. sendShare builds a web-page message with an optional
 * thumbnail and hands it to the Weibo share API, saving any token that API's authorization
 * returns. sendSilent instead posts a status straight to the upload endpoint with a token saved
 * earlier by AccessTokenKeeper. Its picture is a 100x100 thumbnail that Picasso loads from a URL
 * or a local file when the entry has one. Both paths keep the activity, the share API and the
 * thumbnail in fields that later asynchronous steps read, so a new call replaces what a pending
 * one uses.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;

public class ShareSDKCore implements ShareCore {
    private static final String TAG = "WeiboShareCore";
    /**
     * Recreated and registered with the app key on each sendShare and sendSilent call; submit uses
     * whichever instance was set last.
     */
    private IWeiboShareAPI  mWeiboShareAPI = null;
    /**
     * Context for Picasso, toasts and UI-thread posting; replaced on each call and read later by
     * callbacks and worker threads.
     */
    private Activity mActivity;
    /**
     * Thumbnail for the current share; sendShare clears it so each share loads its own entry.image.
     */
    private Bitmap bitmap;
    /**
     * Holds the pending remote thumbnail target, since Picasso references targets only weakly.
     */
    private Target mTarget;

    @Override
    public void sendShare(Activity activity, ShareEntry entry) {
        // Stored first because send and submit run afterwards, possibly on another thread, and
        // read the activity from this field.
        mActivity = activity;
        String WEIBO_APP_KEY = SystemUtil.getApplicationMetaData(activity,"WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity,WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();
        bitmap = null;
        send(entry);
    }

    @Override
    public void sendSilent(Activity activity, final ShareEntry entry) {
        mActivity = activity;
        final String WEIBO_APP_KEY = SystemUtil.getApplicationMetaData(activity,"WEIBO_APP_KEY");
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity,WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();
        // The token is whatever AccessTokenKeeper saved earlier, for example from submit's
        // authorization callback; without one the user is told to bind Weibo and nothing is
        // posted.
        final Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity.getApplicationContext());
        if (accessToken != null)
            CLog.i(TAG,"access token loaded");
        else {
            // The toast goes through runOnUiThread, so it shows on the UI thread whichever thread
            // called sendSilent.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, "Bind weibo first", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // A remote image is tried first, then a local file, then none. If the image fails to load,
        // the status is posted without a picture.
        if (!TextUtils.isEmpty(entry.image)) {
            // Assigning the target to mTarget keeps it reachable until Picasso delivers; the
            // 100x100 crop is then passed to ImageUtil.compressBitmap with a limit of 32 * 1024,
            // which is 32768.
            Picasso.with(mActivity).load(entry.image).centerCrop().resize(100, 100).into(mTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap small = ImageUtil.compressBitmap(bitmap, 32 * 1024);
                    create(WEIBO_APP_KEY, accessToken, entry.title, entry.url, small);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    create(WEIBO_APP_KEY, accessToken, entry.title, entry.url, null);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }else if (!TextUtils.isEmpty(entry.localImage)){
            // Same load, compression and no-picture fallback as the remote branch, but read from
            // the file path in entry.localImage.
            File target = new File(entry.localImage);
            Picasso.with(mActivity).load(target).centerCrop().resize(100, 100).into(mTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Bitmap small = ImageUtil.compressBitmap(bitmap, 32 * 1024);
                    create(WEIBO_APP_KEY, accessToken, entry.title, entry.url, small);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    create(WEIBO_APP_KEY, accessToken, entry.title, entry.url, null);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }else {
            // Reached only when both image and localImage are empty, so the status is text only.
            create(WEIBO_APP_KEY, accessToken, entry.title, entry.url, null);
        }
    }

    /**
     * Posts one status through the SDK's async runner; "pic" is added only for a non-null bitmap,
     * and the outcome is shown only as a toast, so sendSilent's caller gets no result.
     */
    private void create(String appWeiboKey,Oauth2AccessToken accessToken, String name, String url, Bitmap bitmap) {
        WeiboParameters param = new WeiboParameters(appWeiboKey);
        if (bitmap != null)
            param.put("pic",bitmap);
        param.put("access_token",accessToken.getToken());
        // The status text is the title and the URL on two lines, e.g. name "Hi" and url "u" give
        // "Hi\nu".
        param.put("status", name +"\n"+url);
        AsyncWeiboRunner runner = new AsyncWeiboRunner(mActivity);
        runner.requestAsync("https://api.weibo.com/2/statuses/upload.json", param, "POST", new RequestListener() {
            @Override
            public void onComplete(String s) {
                Toast.makeText(mActivity,"Shared to Weibo",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                e.printStackTrace();
                Toast.makeText(mActivity,"Share Exception",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads and compresses the thumbnail off the UI thread, because Picasso's get() blocks. A load
     * failure is only logged, and the share continues without an image, as it does when the post
     * has none.
     */
    private void send(final ShareEntry entry){
        // Only a null entry.image skips the load; a thumbnail already held in the field is reused
        // as it is.
        if (bitmap == null && entry.image != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // entry.image is the post's image URL, loaded as sendSilent loads it.
                        bitmap = Picasso.with(mActivity).load(entry.image).centerCrop().resize(100, 100).get();
                        bitmap = ImageUtil.compressBitmap(bitmap, 32 * 1024);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached after the load whether it succeeded or threw IOException, since the
                    // catch only logs; bitmap stays null after a failed get().
                    submit(entry);
                }
            }.start();
        }else
            submit(entry);
    }

    private void submit(final ShareEntry entry){
        // submit can be called from send's worker thread, so the message is built and sent on the
        // UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                // Empty content falls back to entry.name, and that text then fills both
                // description and defaultText; when both are empty, neither field is set.
                if (TextUtils.isEmpty(entry.content))
                    entry.content = entry.name;
                WebpageObject mediaObject = new WebpageObject();
                // A new GUID for each message gives every shared page its own identity.
                mediaObject.identify = Utility.generateGUID();
                mediaObject.title = entry.title;
                if (!TextUtils.isEmpty(entry.content))
                    mediaObject.description = entry.content;
                if (bitmap != null)
                    mediaObject.setThumbImage(bitmap);
                mediaObject.actionUrl = entry.url;
                if (!TextUtils.isEmpty(entry.content))
                    mediaObject.defaultText =  entry.content;
                weiboMessage.mediaObject = mediaObject;
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // The current time in milliseconds serves as the request's transaction id.
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;
                String WEIBO_APP_KEY = SystemUtil.getApplicationMetaData(mActivity,"WEIBO_APP_KEY");
                String WEIBO_REDIRECT_URL = SystemUtil.getApplicationMetaData(mActivity,"WEIBO_REDIRECT_URL");
                // Built from the same metadata and scope as LoginSDKCore.login, so the share API
                // can authorize when needed.
                AuthInfo authInfo = new AuthInfo(mActivity, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, LoginSDKCore.SCOPE);
                // The saved token is passed along when one exists; otherwise the value passed
                // stays at its initial value.
                Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity.getApplicationContext());
                String token = "";
                if (accessToken != null) {
                    token = accessToken.getToken();
                }
                mWeiboShareAPI.sendRequest(mActivity, request, authInfo, token, new WeiboAuthListener() {
                    @Override
                    public void onWeiboException(WeiboException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete(Bundle bundle) {
                        // A token from this authorization is saved so that a later sendSilent can
                        // find it.
                        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                        AccessTokenKeeper.writeAccessToken(mActivity.getApplicationContext(), newToken);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }
}
