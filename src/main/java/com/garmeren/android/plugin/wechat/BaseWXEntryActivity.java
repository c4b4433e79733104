/*
 * Receives WeChat SDK callbacks for login and passes a successful authorization to the static
 * WechatLoginCallback. The static wxapi, callback and authState are shared with the WeChat
 * LoginSDKCore, which sets callback and authState before it sends its SendAuth request. This
 * activity creates and registers wxapi if it is still null, hands each incoming intent to
 * handleIntent, and finishes after every response. A successful authorization reaches the callback
 * only when its state equals the stored authState.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "BaseWXEntryActivity";
    public static IWXAPI wxapi = null;
    public static WechatLoginCallback callback;
    /**
     * Holds the state of the pending request; while it is null no authorization is expected, so
     * any successful response is ignored.
     */
    public static String authState;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(wxapi ==null)
        {
            String appId = SystemUtil.getApplicationMetaData(this, "WECHAT_APP_ID");
            wxapi = WXAPIFactory.createWXAPI(this, appId, true);
            wxapi.registerApp(appId);
        }
        wxapi.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(wxapi ==null)
        {
            String appId = SystemUtil.getApplicationMetaData(this, "WECHAT_APP_ID");
            wxapi = WXAPIFactory.createWXAPI(this, appId, true);
            wxapi.registerApp(appId);
        }
        wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        CLog.i(TAG, baseReq.toString());
        Toast.makeText(this, "Req", Toast.LENGTH_SHORT);
    }

    @Override
    public void onResp(BaseResp response) {
        CLog.i(TAG, response.toString());

        switch (response.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (response instanceof SendAuth.Resp) {
                    SendAuth.Resp authResp = (SendAuth.Resp) response;
                    String expectedState = authState;
                    if (expectedState == null || !expectedState.equals(authResp.state)) {
                        CLog.i(TAG, "auth state mismatch");
                        break;
                    }
                    // Clearing the state makes a second delivery of the same response fail the
                    // match above.
                    authState = null;
                    final String code = authResp.code;
                    // A ret of 1 carries the authorization code; a ret of 0 with a null code means
                    // the user cancelled or denied.
                    if (callback != null)
                        callback.callback(1, code);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (callback != null)
                    callback.callback(0, null);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (callback != null)
                    callback.callback(0, null);
                break;
            // Any other error code finishes the activity without calling the callback, so the
            // caller is never told.
            default:
                break;
        }
        finish();
    }

    public interface WechatLoginCallback {
        void callback(int ret, String code);
    }
}
