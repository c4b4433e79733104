/*
 * Logs a user in with WeChat and reports their openid, nickname, avatar and unionid to a
 * LoginCallback. login shares one IWXAPI with BaseWXEntryActivity, installs a WechatLoginCallback
 * there, stores a random state and sends a SendAuth request. The WeChat app later returns to
 * BaseWXEntryActivity, which checks the state and passes back the code. A background thread then
 * exchanges the code for an access token and openid, fetches the user info with them, and calls
 * onSuccess or onError. If WeChat is not installed only a toast is shown and the callback is never
 * called.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSDKCore implements LoginCore {
    private IWXAPI wxapi;
    private LoginCallback callback;

    @Override
    public void login(final Activity activity, final LoginCallback callback) {
        String appId = SystemUtil.getApplicationMetaData(activity, "WECHAT_APP_ID");
        // The app secret is not held as a literal; it is derived by CodeUtil.decodeSecret from a
        // string built around the package name together with the configured wxSecretId.
        String appsecret = CodeUtil.decodeSecret("KEY_PREFIX_PLACEHOLDER"+activity.getPackageName()+"KEY_SUFFIX_PLACEHOLDER", AppConfiguration.get().wxSecretId);
        // Reusing the activity's wxapi when it exists, and publishing a new one otherwise, keeps
        // both sides on the same registered instance.
        if(BaseWXEntryActivity.wxapi!=null)
            wxapi = BaseWXEntryActivity.wxapi;
        else {
            wxapi = WXAPIFactory.createWXAPI(activity, appId, true);
            wxapi.registerApp(appId);
            BaseWXEntryActivity.wxapi =wxapi;
        }

        if (!wxapi.isWXAppInstalled()) {

            if (SystemUtil.isChinese(activity)) {
                // The message language follows SystemUtil.isChinese; either way the login stops
                // here with no callback.
                Toast.makeText(activity, "微信未安装", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "Wechat no installed", Toast.LENGTH_SHORT).show();
            }

        } else {

            this.callback = callback;
            // This replaces any handler left from an earlier login, so only the latest call
            // receives the result.
            BaseWXEntryActivity.callback = new BaseWXEntryActivity.WechatLoginCallback()
            {

                @Override
                public void callback(final int ret, final String code) {
                    // Any ret other than 1, as from a cancel or denial, is dropped here, so in
                    // that case the caller's callback is never called.
                    if(ret==1)
                    {

                        // The two HTTP calls block, so they run on a new thread, and the
                        // LoginCallback is therefore called from that thread.
                        new Thread()
                        {
                            public void run()
                            {

                                // Connect, read and write each give up after 3 seconds; a timeout
                                // surfaces as an IOException and is reported as "Network error".
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .connectTimeout(3000, TimeUnit.MILLISECONDS)
                                        .readTimeout(3000, TimeUnit.MILLISECONDS)
                                        .writeTimeout(3000, TimeUnit.MILLISECONDS)
                                        .build();

                                try {

                                    Request request;
                                    Response response;
                                    request = new Request.Builder()
                                            .url("https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&secret=" + appsecret + "&code=" + code + "&grant_type=authorization_code")
                                            .build();
                                    response = client.newCall(request).execute();
                                    ResponseBody responseBody = response.body();
                                    String result = responseBody.string();
                                    JSONObject jsonObject = new JSONObject(result);
                                    // WeChat signals an API error with an errcode field, which is
                                    // reported as the errcode, a slash and the errmsg, and ends
                                    // the login.
                                    if(jsonObject.has("errcode"))
                                    {
                                        callback.onError(jsonObject.getString("errcode")+" / "+jsonObject.getString("errmsg"));
                                        return;
                                    }

                                    String token = jsonObject.getString("access_token");
                                    String openid = jsonObject.getString("openid");

                                    // The first body is closed before the second request reuses
                                    // the same variables.
                                    if (responseBody != null) {
                                        responseBody.close();
                                        responseBody = null;
                                    }

                                    request = new Request.Builder()
                                            .url("https://api.weixin.qq.com/sns/userinfo?access_token=" + token + "&openid=" + openid)
                                            .build();
                                    response = client.newCall(request).execute();
                                    responseBody = response.body();
                                    result = responseBody.string();
                                    if (responseBody != null) {
                                        responseBody.close();
                                        responseBody = null;
                                    }

                                    CLog.i("Wechat", result);
                                    jsonObject = new JSONObject(result);
                                    if(jsonObject.has("errcode"))
                                    {
                                        callback.onError(jsonObject.getString("errcode")+" / "+jsonObject.getString("errmsg"));
                                        return;
                                    }

                                    // A missing nickname, headimgurl or unionid throws
                                    // JSONException, which is reported as "Data format error".
                                    String nickname = jsonObject.getString("nickname");
                                    String headiconurl = jsonObject.getString("headimgurl");
                                    String unionid = jsonObject.getString("unionid");

                                    // The login type passed is 5, and openid and unionid each get
                                    // an "@wechat" suffix, so openid "abc" becomes "abc@wechat".
                                    callback.onSuccess(5, openid + "@wechat", nickname, headiconurl, unionid + "@wechat");

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback.onError("Network error");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.onError("Data format error");
                                }
                            }
                        }.start();
                    }
                }
            };
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo,";
            // The state is 130 random bits written in base 32, which is at most 26 characters,
            // after a "garmeren" prefix. It is stored so that BaseWXEntryActivity can match the
            // response.
            String state = "garmeren" + new BigInteger(130, new SecureRandom()).toString(32);
            // The state must be stored before sendReq, because BaseWXEntryActivity checks the
            // response against it.
            BaseWXEntryActivity.authState = state;
            req.state = state;
            wxapi.sendReq(req);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
