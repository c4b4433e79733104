/*
 * Receives WeChat SDK callbacks for payment and reports the outcome through a static
 * WechatPayCallback. The wxapi is created and registered on first use if it is still null, each
 * intent is handed to handleIntent, and the activity finishes after every response. Only a
 * response of type 5 is reported: ERR_OK gives ret 1, while ERR_COMM and ERR_USER_CANCEL give ret
 * 0, each passed with the response's errStr. Any other error code produces no callback.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String TAG = "BaseWXPayEntryActivity";
    public static IWXAPI wxapi = null;
    /**
     * Must be set by the code that starts the payment; while it is null the result is only logged.
     */
    public static WechatPayCallback callback;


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
        // setIntent keeps getIntent pointing at the newest intent when the activity is reused.
        setIntent(intent);
        wxapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        CLog.i(TAG, baseReq.toString());
    }

    @Override
    public void onResp(BaseResp response) {
        CLog.i(TAG, "Response: "+response.errCode+"  /  "+response.errStr+"  /  "+response.transaction);

        if (response.getType() == 5) {
            if(response.errCode==BaseResp.ErrCode.ERR_OK){
                if (callback != null)
                    callback.callback(1, response.errStr);
            }
            else if(response.errCode== BaseResp.ErrCode.ERR_COMM){
                if (callback != null)
                    callback.callback(0, response.errStr);
            }
            else if(response.errCode== BaseResp.ErrCode.ERR_USER_CANCEL){
                if (callback != null)
                    callback.callback(0, response.errStr);
            }
        }

        finish();
    }

    public interface WechatPayCallback {
        void callback(int ret, String code);
    }

}
