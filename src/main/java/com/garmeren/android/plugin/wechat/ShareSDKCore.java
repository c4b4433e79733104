/*
 * Shares a web page link to WeChat as a message with a title, a description and an optional 72x72
 * thumbnail. The WeChat API handle is taken from a static field of BaseWXEntryActivity, or created
 * from the app's WECHAT_APP_ID metadata, registered and stored there for later calls. The message
 * is built and sent on a new thread, because Picasso's get() loads the picture synchronously.
 * Silent sharing does nothing.
 */
package com.garmeren.android.plugin.wechat;

import android.app.Activity;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.garmeren.android.common.share.ShareCore;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;

/**
 * implement WeChat Share Interface
 */
public class ShareSDKCore implements ShareCore {

    private IWXAPI wxapi;

    @Override
    public void sendShare(final Activity activity, final ShareEntry entry) {
        // The handle is shared through a static field, so only the first share creates and
        // registers one.
        if (BaseWXEntryActivity.wxapi != null) {
            wxapi = BaseWXEntryActivity.wxapi;
        } else {
            String appid = SystemUtil.getApplicationMetaData(activity, "WECHAT_APP_ID");
            wxapi = WXAPIFactory.createWXAPI(activity, appid, true);
            wxapi.registerApp(appid);
            BaseWXEntryActivity.wxapi = wxapi;
        }

        new Thread() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject(entry.url);
                WXMediaMessage msg = new WXMediaMessage(webpage);
                try {
                    // A remote image address wins over a local file path. If both are empty, the
                    // message goes without a thumbnail.
                    if (!TextUtils.isEmpty(entry.image)) {
                        msg.thumbData = ImageUtil.bmpToByteArray(
                                ThumbnailUtils.extractThumbnail(Picasso.with(activity).load(entry.image).get(), 72, 72), true);
                    } else if (!TextUtils.isEmpty(entry.localImage)) {
                        File file = new File(entry.localImage);
                        msg.thumbData = ImageUtil.bmpToByteArray(
                                ThumbnailUtils.extractThumbnail(Picasso.with(activity).load(file).get(), 72, 72), true);
                    }
                } catch (IOException ioe) {
                    // A picture that can't be loaded leaves the share without a thumbnail.
                    ioe.printStackTrace();
                }

                msg.title = entry.title;
                msg.description = entry.content;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // A plugin value of 0 sends to a chat session, and any other value posts to the
                // timeline.
                req.scene = entry.plugin == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                wxapi.sendReq(req);
            }
        }.start();
    }

    @Override
    public void sendSilent(Activity activity, ShareEntry entry) {

    }

    private String buildTransaction(final String type) {
        // The current millisecond count makes each transaction distinct, e.g. "webpage" + 123456
        // gives "webpage123456".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
