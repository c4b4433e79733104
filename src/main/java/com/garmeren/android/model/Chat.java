/*
 * A chat message model: public fields hold the message data, and the overridden getters map them
 * onto Entry. Type and SubType carry the numeric codes declared as constants. Display names are
 * built from a first and last name pair, with the order chosen by whether either part contains
 * Chinese. ExtraInfo is a string of #key=value tags read by three methods with different rules:
 * getExtraInfo ends a value at the next '#', while parseExtraInfo ends a tag at a space.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Chat extends Entry {
    public static final int TYPE_YOUTUBE = -2;
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_STICKER = 2;
    public static final int TYPE_DELETEDCHAT = 3;
    public static final int TYPE_FILECHAT = 4;
    public static final int TYPE_EXAMCHAT = 5;
    public static final int TYPE_PHOTOCHAT = 6;
    public static final int TYPE_CALLSTATUS = 7;
    public static final int TYPE_MAPCHAT = 8;
    public static final int TYPE_DATACMD = 9;
    public static final int TYPE_MAPCHAT_TRACK = 10;
    public static final int TYPE_SHARE = 11;
    public static final int TYPE_EMAIL = 12;
    public static final int TYPE_SMARTSHARE = 13;
    public static final int TYPE_BROADCAST = 14;
    public static final int TYPE_AMA = 16;
    public static final int TYPE_MONITOR = 18;
    public static final int TYPE_WIFI = 19;
    public static final int TYPE_VERIFY = 20;
    public static final int TYPE_VIDEO_CALL = 22;
    public static final int TYPE_AUDIO_CALL = 23;
    public static final int TYPE_ADDPANIC = 24;
    public static final int TYPE_APP = 40;
    public static final int TYPE_MUSIC = 43;
    public static final int TYPE_JOB = 28;
    public static final int TYPE_FORUM = 29;
    public static final int TYPE_MARKET = 30;
    public static final int TYPE_FUND = 33;
    public static final int TYPE_MATCH = 34;
    public static final int TYPE_QUIZ = 50;
    public static final int TYPE_STORY = 51;
    public static final int TYPE_ADD_FRIEND = 62;
    public static final int TYPE_SAT = 75;

    public static final int TYPE_CUPID_STORY = 70;
    public static final int TYPE_CUPID_LIKE = 71;
    public static final int TYPE_CUPID = 72;

    public static final int TYPE_WEPRO = 82;

    /**
     * SubType numbers repeat across groups: 1 is both SUBTYPE_LINK_EV and SUBTYPE_RTC_CALL, and 3
     * is LINK_ROOM, RTC_HANGUP and JOB_FINISH. A SubType value must therefore be read together
     * with Type.
     */
    public static final int SUBTYPE_LINK_EVENT = 0;
    public static final int SUBTYPE_LINK_EV = 1;
    public static final int SUBTYPE_LINK_ROOM = 3;
    public static final int SUBTYPE_LINK_CHAT = 6;
    public static final int SUBTYPE_LINK_COMMENT = 7;
    public static final int SUBTYPE_RTC_CALL = 1;
    public static final int SUBTYPE_RTC_ACCEPT = 2;
    public static final int SUBTYPE_RTC_HANGUP = 3;
    public static final int SUBTYPE_JOB_FINISH = 3;
    public static final int SUBTYPE_STICK_TOP = 100;

    public static final int SUBTYPE_AMA_ASK = 101;
    public static final int SUBTYPE_AMA_ASK_CONTINUE = 102;
    public static final int SUBTYPE_AMA_CONVERSATION = 103;
    public static final int SUBTYPE_AMA_END = 104;
    public static final int SUBTYPE_AMA_REJECT = 105;

    public static final int TYPE_POKER = 101;


    public static final long GIFT_ID_CASH = -1;

    public String Title, Message, Address, FileUrl, AudioUrl,PageUrl,
            m_FirstName, m_LastName, m_FirstName2, m_LastName2, ExtraInfo;

    /**
     * These boxed numbers start at 0 rather than null, so the getters return 0 on a freshly built
     * object. They can still be null if something assigns null.
     */
    public Long ID = 0L, ReferenceID = 0L, FollowingID = 0L, AccountID = 0L, OriginalID = 0L, FromID = 0L,
            Points = 0L, TakenTime = 0L, ModifyTime = 0L, CreateTime = 0L, deleteTime = 0L, editTime = 0L;
    public Integer PhotoID = 0, TimeCount = 0, LiveCount = 0, ShareCount = 0, ViewerCount = 0, SubType = 0,
            CashPoints = 0, Type = 0, DeviceFrom = 0, m_ItemType = 0,
            CommentCount = 0, VoteNumber = 0, m_Like = 0, m_PinTotal = 0;
    public Double Lat = 0.0, Log = 0.0, Radius = 0.0;

    /**
     * Transient, so Java serialization skips it.
     */
    public transient List<Long> relationItems;
    public Long t_RoomId;

    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public Long getTime() {
        // Entry's time comes from ModifyTime, not CreateTime.
        return ModifyTime;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public Long getTakenTime() {
        return TakenTime;
    }

    @Override
    public Long getFollowingId() {
        return FollowingID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Message;
    }

    public String getShareUrl() {
        // Joins AppConfiguration's webDomain and APP with this chat's ID and AccountID as query
        // values.
        return "http://" + AppConfiguration.get().webDomain + "/share?i=" + ID + "&u=" + AccountID + "&a=" + AppConfiguration.get().APP;
    }

    @Override
    public String getAccountName() {
        // If either part contains Chinese, the last name comes first with an empty separator.
        // Otherwise the result is the first name, a space, then the last name.
        if (SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName))
            return joinName(m_LastName, m_FirstName, "");
        else
            return joinName(m_FirstName, m_LastName, " ");
    }

    public String getAccountName2() {
        // Same ordering rule as getAccountName, applied to the second name pair.
        if (SpellUtil.hasChinese(m_FirstName2) || SpellUtil.hasChinese(m_LastName2))
            return joinName(m_LastName2, m_FirstName2, "");
        else
            return joinName(m_FirstName2, m_LastName2, " ");
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        // Longitude is stored in the field named Log.
        return Log;
    }

    public String getExtraInfo(String key) {
        String value = null;
        if (!TextUtils.isEmpty(ExtraInfo)) {
            // Removes newlines from the field itself, so the stored ExtraInfo stays changed after
            // this call. Without this, '.' in the pattern would not match across a newline.
            ExtraInfo = ExtraInfo.replaceAll("\n", "");
            // The key goes into the regex as-is and matches case-insensitively. The lazy group
            // stops at the first '#' or '^', so a value runs up to the next tag.
            Pattern pattern = Pattern.compile("(#" + key + "=)(.*?)([#^])", Pattern.CASE_INSENSITIVE);
            // The appended '^' closes the last value. For example, with "#a=1#b=2" and key "b",
            // the match is "#b=2^"; cutting after the first '=' and dropping the last character
            // gives "2". Key "a" gives "1".
            Matcher matcher = pattern.matcher(ExtraInfo + "^");
            if (matcher.find()) {
                String matchValue = matcher.group();
                matchValue = matchValue.substring(matchValue.indexOf("=") + 1, matchValue.length() - 1).trim();
                value = matchValue;
            }
        }
        // Null when ExtraInfo is empty or the key is absent; an empty value such as "#k=#" gives
        // "".
        return value;
    }

    public boolean hasExtraInfo(String key) {
        boolean isMatch = false;
        if (!TextUtils.isEmpty(ExtraInfo)) {
            // The key must be followed by a space, '=', '#' or the added '^'. So key "a" matches
            // "#a=1" and a trailing "#a", but not "#ab".
            Pattern p = Pattern.compile("(#" + key + ")([ =#^])", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(ExtraInfo + "^");
            if (m.find()) {
                return true;
            }
        }
        return isMatch;
    }

    public Map<String, String> parseExtraInfo() {
        Map<String, String> extras = new HashMap<>();
        if (ExtraInfo != null) {
            // Here a tag ends at a space, not at '#'. "#a=1 #B" gives {a=1, b=null}, while
            // "#a=1#b=2" is one token and maps a to "1b".
            Pattern pattern = Pattern.compile("(#)(.*?)( )", Pattern.CASE_INSENSITIVE);
            // The appended space closes the last tag.
            Matcher matcher = pattern.matcher(ExtraInfo + " ");
            while (matcher.find()) {
                // Strips every '#', then splits on '='; any text after a second '=' is dropped.
                // Keys are lowercased, so "A" and "a" share one entry, and a later duplicate
                // overwrites an earlier one.
                String[] str = matcher.group().replace("#", "").split("=");
                if (str.length > 1) {
                    extras.put(str[0].toLowerCase().trim(), str[1].trim());
                } else {
                    // A tag without '=' maps to null, so use containsKey, not get, to test whether
                    // it is present.
                    extras.put(str[0].toLowerCase().trim(), null);
                }
            }
        }
        return extras;
    }
}
