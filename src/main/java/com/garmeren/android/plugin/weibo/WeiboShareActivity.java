/*
 * Receives the Weibo client's reply to a share request and shows the outcome as a toast. onCreate
 * and onNewIntent both pass the incoming intent to the share API's handleWeiboResponse, which
 * calls onResponse, and then close the screen right away. The screen therefore never stays open.
 * The static send helper starts this screen with title, content, image and url extras.
 */
package com.garmeren.android.plugin.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiboShareActivity extends AppCompatActivity implements IWeiboHandler.Response {
    private static final String TAG = "WeiboShareActivity";
    private IWeiboShareAPI  mWeiboShareAPI = null;
    private Bitmap bitmap;

    public static void send(Activity activity,String title,String content,String image,String url){
        Intent intent = new Intent(activity, WeiboShareActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("image",image);
        intent.putExtra("url",url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is created and registered with the app key from metadata before any intent is
        // handled, because handleWeiboResponse runs on this instance.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,SystemUtil.getApplicationMetaData(this,"WEIBO_APP_KEY"));

        mWeiboShareAPI.registerApp();
        CLog.i(TAG,"OnCreate");
        // The Weibo client's result comes in the intent that starts this screen; one for a screen
        // still open arrives through onNewIntent.
        mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CLog.i(TAG,"OnNewIntent");
        // Relies on mWeiboShareAPI set in this instance's onCreate.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
        finish();
        CLog.i(TAG,"OnNewIntent finish");
    }

    @Override
    public void finish() {
        CLog.i(TAG,"execute finish");
        super.finish();
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Only codes 0 and 2 show a toast: 0 as success, 2 as failure with the SDK's error
        // message; any other code is only logged.
        switch (baseResp.errCode) {
            case 0:
                Toast.makeText(this, "Weibo share success", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(this, "Weibo share failed. Error Message: " + baseResp.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
        }
        // Every code is logged, including those no case matches.
        CLog.i(TAG,"On response result : "+baseResp.errCode);
    }
}
