/*
 * Signs the user in through the Weibo SDK's single sign-on flow and turns the outcome into one
 * LoginCallback call. login reads the app key and redirect URL from the application metadata,
 * builds the AuthInfo and SsoHandler, and starts authorization. The host must forward its activity
 * results to onActivityResult so that handler can finish the flow. When a token is granted, a
 * background thread fetches the user's profile over HTTP with OkHttp and reports either the
 * uid-based account, nickname and avatar, or an error string. The handler is kept in a field
 * between the two calls.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKCore implements LoginCore {
    private static final String TAG = "WeiboLoginCore";
    /**
     * Comma-separated permission list passed to AuthInfo here and reused by ShareSDKCore when it
     * builds its own AuthInfo.
     */
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";
    /**
     * Set by login and read by onActivityResult; until login has run it stays null, so
     * onActivityResult ignores every result.
     */
    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo;
    @Override
    public void login(final Activity activity, final LoginCallback callback) {
        String WEIBO_APP_KEY = SystemUtil.getApplicationMetaData(activity,"WEIBO_APP_KEY");
        SystemUtil.getApplicationMetaData(activity,"WEIBO_APP_SECRET");
        String WEIBO_REDIRECT_URL = SystemUtil.getApplicationMetaData(activity,"WEIBO_REDIRECT_URL");
        mAuthInfo = new AuthInfo(activity, WEIBO_APP_KEY, WEIBO_REDIRECT_URL, SCOPE);
        mSsoHandler = new SsoHandler(activity,mAuthInfo);
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                // The token and uid parsed from the authorization bundle are the two values the
                // profile query needs.
                final Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
                // The profile request uses the blocking execute(), so it runs on a new thread; the
                // callback is therefore invoked from that thread, not the UI thread.
                new Thread(){
                    @Override
                    public void run() {
                        // Connect, read and write are each capped at 3000 ms, so a stalled server
                        // ends in an IOException and the "Network error" result.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                                .readTimeout(3000, TimeUnit.MILLISECONDS)
                                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                                .build();
                        ResponseBody body = null;
                        try {
                            final Request userInfoRequest = new Request.Builder().url("https://api.weibo.com/2/users/show.json?access_token=" + token.getToken() + "&uid=" + token.getUid()).build();
                            Response response = client.newCall(userInfoRequest).execute();
                            body = response.body();
                            String rsp = body.string();
                            JSONObject jo = new JSONObject(rsp);
                            // The API reports failure inside the JSON body, so error_code is
                            // checked before any profile field is read; the message joins code and
                            // text, e.g. code 100 with error "x" gives "100 / x".
                            if (jo.has("error_code")) {
                                callback.onError(jo.getString("error_code") + " / " + jo.getString("error"));
                            }else {
                                // getString throws JSONException when screen_name or
                                // profile_image_url is missing, which ends in "Data format error"
                                // instead of a success.
                                String nickName = jo.getString("screen_name");
                                String headiconurl = jo.getString("profile_image_url");
                                // The account id is the Weibo uid with "@weibo" appended, e.g. uid
                                // 123 becomes "123@weibo".
                                callback.onSuccess(4,token.getUid() + "@weibo",nickName,headiconurl,null);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onError("Network error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError("Data format error");
                        }finally {
                            // Once a body was obtained it is closed on every path, including after
                            // a JSON failure.
                            if (body != null){
                                body.close();
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                e.printStackTrace();
                // SDK failures pass their message straight to the callback.
                callback.onError(e.getMessage());
            }

            @Override
            public void onCancel() {
                // A user cancel is reported through onError with the text "Cancel", so callers see
                // it as a failure.
                callback.onError("Cancel");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 32973 is the request code used by the SSO authorization
        if (mSsoHandler != null && requestCode == 32973) {
            // Hands the result to the SsoHandler created by the last login call, which then calls
            // the listener registered there.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
