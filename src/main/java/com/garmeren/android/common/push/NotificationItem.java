/*
 * Parses a push payload JSON string into a NotificationItem whose getters feed the push receiver.
 * parseItem copies each known top-level key only when it is present, so absent keys keep their
 * defaults. It also reads the alert text and the sound from a nested aps object into an Alert that
 * is always created.
 */
package com.garmeren.android.common.push;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {

    public static final int ITEM_TYPE_BROADCAST = 14;
    public static final int ITEM_TYPE_ROOM = 3;
    public static final int SOUND_OFF = 0;
    public static final int SOUND_ON = 1;

    /**
     * When their key is absent, the Integer and int fields stay 0 and the Long fields stay null.
     */
    private Integer type = 0;
    private Long eid;
    private Long aid;
    private Long id;
    private Long iid;
    private int ity;
    private String url;
    private String te;

    private Integer mty = 0;
    private Integer mst = 0;

    private Alert alert;

    private String aps;

    /**
     * Maps alert.sound: "default" gives SOUND_ON, "off" gives SOUND_OFF, and anything else,
     * including a missing sound, gives -1.
     */
    public int getSound() {
        return "default".equals(alert.sound) ? SOUND_ON : "off".equals(alert.sound) ? SOUND_OFF : -1;
    }

    public String getMessage() {
        // Null when the payload had no aps.alert.
        return alert.alert;
    }

    public int getItemType() {
        return ity;
    }

    public int getMty() {
        return mty;
    }

    public int getMst() {
        return mst;
    }

    public Long getAccountId() {
        return aid;
    }

    public Long getEventId() {
        return id;
    }

    public Long getItemId() {
        return iid;
    }

    /**
     * Returns null instead of throwing when str is not valid JSON or when a present key holds a
     * value the getter cannot convert, for example "mty":"x"; the stack trace is printed.
     */
    public static NotificationItem parseItem(String str) {
        try {
            NotificationItem item = new NotificationItem();
            JSONObject mainJson = new JSONObject(str);
            if (mainJson.has("type")) {
                item.type = mainJson.getInt("type");
            }
            if (mainJson.has("eid")) {
                item.eid = mainJson.getLong("eid");
            }
            if (mainJson.has("aid")) {
                item.aid = mainJson.getLong("aid");
            }
            if (mainJson.has("id")) {
                item.id = mainJson.getLong("id");
            }
            if (mainJson.has("iid")) {
                item.iid = mainJson.getLong("iid");
            }
            if (mainJson.has("ity")) {
                item.ity = mainJson.getInt("ity");
            }
            if (mainJson.has("url")) {
                item.url = mainJson.getString("url");
            }
            if (mainJson.has("te")) {
                item.te = mainJson.getString("te");
            }

            if (mainJson.has("mty")) {
                item.mty = mainJson.getInt("mty");
            }
            if (mainJson.has("mst")) {
                item.mst = mainJson.getInt("mst");
            }

            // Created even without aps, so getSound and getMessage need no null check on a parsed
            // item.
            item.alert = new Alert();
            if (mainJson.has("aps")) {
                JSONObject aps = mainJson.getJSONObject("aps");
                if (aps.has("alert")) {
                    item.alert.alert = aps.getString("alert");
                }
                if (aps.has("sound")) {
                    item.alert.sound = aps.getString("sound");
                }
            }
            return item;
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }
    }

    public static class Alert {
        private String alert;
        private String sound;
    }

}
