/*
 * Turns incoming push broadcasts into system notifications. onReceive acts only when the app
 * configuration has a GID. It reads the push_message extra and parses it with
 * NotificationItem.parseItem, then drops items that fail to parse, that have mty above 0, or that
 * are room items for which RoomActivity.isSame accepts the item id. popupNotification builds a
 * notification that reopens MainActivity with the item's ids in extras. It picks sound and
 * vibration from the screen state, the foreground state and the item's sound setting, and posts a
 * chat-list refresh event for non-broadcast items.
 */
package com.garmeren.android.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.push.NotificationItem;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;

public class PushMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "PushMessageReceiver";

    /**
     * Notification id counter, kept across the receiver instances the system creates for each
     * broadcast; it is also each notification's PendingIntent request code.
     */
    private static int itemNo = 10;
    /**
     * Overwritten by each newly constructed receiver, so it refers to the latest one.
     */
    public static PushMessageReceiver instance;

    public PushMessageReceiver() {
        instance = this;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfiguration.get().GID != null) {
            String message = intent.getStringExtra("push_message");
            CLog.i(TAG, message);
            NotificationItem item = NotificationItem.parseItem(message);
            // Example: ity 3 and mty 0 with isSame true shows nothing, while ity 14 and mty 0
            // shows a notification.
            if (item != null && item.getMty() <= 0 && !(item.getItemType() == NotificationItem.ITEM_TYPE_ROOM && RoomActivity.isSame(item.getItemId()))) {
                popupNotification(context, item);
            }
        }
    }

    private void notifyApp(Context context, NotificationItem item) {
        Chat chat = new Chat();
        EventBus.getBus().post(new ChatChangedEvent(3,
                chat));
    }

    private void popupNotification(Context context, NotificationItem item) {
        long when = System.currentTimeMillis();
        int resId;
        // Broadcast items (ity 14) get the video image as the large icon; every other type gets
        // the chat image.
        if (item.getItemType() == NotificationItem.ITEM_TYPE_BROADCAST) {
            resId = R.mipmap.mode_video;
        } else {
            resId = R.mipmap.chat;
        }

        Notification notification;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("notification", true);
        // Long values go in as Serializable extras, so a missing id travels as null rather than
        // failing.
        intent.putExtra("eventId", item.getEventId());
        intent.putExtra("itemId", item.getItemId());
        intent.putExtra("itemType", item.getItemType());

        intent.putExtra("itemAction", item.getItemType());
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity brought to the top and hands it
        // the extras through onNewIntent instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using itemNo as the request code keeps each notification's PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, itemNo,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId))
                .setTicker(item.getMessage())
                .setWhen(when)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(item.getMessage())
                .setContentIntent(contentIntent).build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Screen on and app in front gives vibration only. Otherwise a sound of "default" gives
        // sound, lights and vibration, and any other value gives lights and vibration without
        // sound.
        if (SystemUtil.isScreenOpen(context) && SystemUtil.isAppOnForeground(context)) {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        } else {
            if (item.getSound() == NotificationItem.SOUND_ON) {
                notification.defaults = Notification.DEFAULT_ALL;
            } else {
                notification.defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
            }
        }
        notificationManager.notify(itemNo, notification);
        if (item.getItemType() != NotificationItem.ITEM_TYPE_BROADCAST) {
            EventBus.getBus().post(new RefreshChatItemListEvent());
        }
        // Incremented after use, so after id 10 the next notification gets 11, and none replaces
        // another while the process lives.
        itemNo++;
    }
}
