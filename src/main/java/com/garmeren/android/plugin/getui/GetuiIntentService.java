/*
 * Receives Getui push events and forwards them into the app. Pass-through payloads are
 * acknowledged with a feedback call and rebroadcast as text under the package-prefixed push
 * action. A new client id is saved in preferences and sent to the server when the app has a
 * positive GID. Command results are matched by action code and logged, and other events are only
 * logged.
 */
package com.garmeren.android.plugin.getui;

import android.content.Context;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.utils.CLog;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

/**
 * 继承 GTIntentService 接收来自个推的消息, 所有消息在线程中回调, 如果注册了该服务, 则务必要在 AndroidManifest中声明, 否则无法接受消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执 <br>
 */
public class GetuiIntentService extends GTIntentService {

    private static final String TAG = "GetuiIntentService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        CLog.i(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // 第三方回执调用接口
        boolean result = PushManager.getInstance().sendFeedbackMessage(context,
                taskid, messageid, 90001);
        CLog.i(TAG, "call sendFeedbackMessage = "
                + (result ? "success" : "failed"));

        CLog.i(TAG, "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid
                + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid);

        if (payload == null) {
            CLog.i(TAG, "receiver payload = null");
        } else {
            // The payload bytes are decoded with the platform default charset.
            String data = new String(payload);
            CLog.i(TAG, "receiver payload = " + data);
            // The action and extra name are the same as in GCMIntentService, but setPackage here
            // limits the broadcast to the app's own package.
            final Intent intent = new Intent(context.getPackageName() + ".push.action_push_message_receive").setPackage(context.getPackageName());
            intent.putExtra("push_message", data);
            context.sendBroadcast(intent);
        }

    }

    /**
     * cid更新
     */
    @Override
    public void onReceiveClientId(Context context, String clientid) {
        CLog.i(TAG, "onReceiveClientId -> clientid = " + clientid);
        // The id is saved before the GID check, so it is kept locally even when it is not sent to
        // the server.
        PreferenceState.saveClientID(context, clientid);
        // 将 cid 发给服务器, 服务器根据这个ID发送透传消息
        if (AppConfiguration.get().GID != null && AppConfiguration.get().GID > 0) {
            CommonProxy.getInstance().setToken(clientid, new BaseCallback() {
                @Override
                public void callback() {

                }
            });
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        CLog.i(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        CLog.i(TAG, "onReceiveCommandResult -> " + cmdMessage);

        int action = cmdMessage.getAction();

        // Action 10009 is handled as a set-tag result and 10006 as a feedback result, each cast to
        // its message type; other actions get only the log line above.
        if (action == 10009) {
            setTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10006) {
            feedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }

    private void setTagResult(SetTagCmdMessage setTagCmdMsg) {
        String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();

        String text = "设置标签失败, 未知异常";
        // The code string is parsed to an int. Codes not listed keep the default unknown-error
        // text, so 20005 and any unlisted code give the same message.
        switch (Integer.valueOf(code)) {
            case 0:
                text = "设置标签成功";
                break;

            case 20001:
                text = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;

            case 20002:
                text = "设置标签失败, 频率过快, 两次间隔应大于1s";
                break;

            case 20003:
                text = "设置标签失败, 标签重复";
                break;

            case 20004:
                text = "设置标签失败, 服务未初始化成功";
                break;

            case 20005:
                text = "设置标签失败, 未知异常";
                break;

            case 20006:
                text = "设置标签失败, tag 为空";
                break;

            case 20008:
                text = "还未登陆成功";
                break;

            case 20009:
                text = "该应用已经在黑名单中,请联系售后支持!";
                break;

            case 20010:
                text = "已存 tag 超过限制";
                break;

            default:
                break;
        }

        CLog.i(TAG, "settag result sn = " + sn + ", code = " + code + ", text = " + text);
    }

    private void feedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
        String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();

        // Only logs the receipt fields, under the same onReceiveCommandResult label.
        CLog.i(TAG, "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = "
                + result + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }
}
