/*
 * Holds one Like entry as public fields and exposes it through the shared Entry getters, with
 * getItemType fixed at 5 and ModifyTime used as the entry's time. Beyond plain getters, it reads
 * tagged key/value text out of ExtraInfo, orders the display name by the script of its parts, and
 * checks the entry against the signed-in account from AppConfiguration.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.SpellUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Like extends Entry {
    public static final int SUBTYPE_COIN_STOCK = 14;
    public static final int SUBTYPE_TRANSLATION = 13;
    public static final int SUBTYPE_AMA = 12;
    public static final int SUBTYPE_YOUTUBE = 11;
    public static final int SUBTYPE_POKER = 50;
    public static final int SUBTYPE_POKER_COMPLETED = 99;
    public static final int SUBTYPE_TRAIN = 51;
    /**
     * Alert codes come in off/on pairs where each on value is its off value plus one: 64/65,
     * 66/67, 68/69.
     */
    public static final int TYPE_GROUP_ALERT_OFF = 64;
    public static final int TYPE_GROUP_ALERT_ON = 65;
    public static final int TYPE_PERSON_ALERT_OFF = 66;
    public static final int TYPE_PERSON_ALERT_ON = 67;
    public static final int TYPE_OFFICIAL_ALERT_OFF = 68;
    public static final int TYPE_OFFICIAL_ALERT_ON = 69;
    /**
     * Numeric fields default to zero rather than null, so the getters and isHost can unbox them on
     * a freshly built instance; ReferenceID and the strings stay null.
     */
    public Long ID = 0L;
    public Long FollowingID = 0L;
    public Long AccountID = 0L;
    public Long OriginalID = 0L;
    public Long FromID = 0L;
    public Integer Type = 0;
    public Integer SubType = 0;
    public Long TakenTime = 0L;
    public Long ReferenceID;
    public Integer VoteNumber = 0;
    public Integer CashPoints = 0;
    public Integer Points = 0;
    public String m_FirstName;
    public String m_LastName;
    public String Title;
    public String Content;
    public String AudioUrl;
    public String Address;
    public Long ModifyTime = 0L;
    public Long CreateTime = 0L;
    public String ExtraInfo;
    public Integer m_ItemType = 0;
    public Double Lat = 0.0;
    public Double Log = 0.0;

    @Override
    public int getItemType() {
        return 5;
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public String getTitle() {
        return Title;
    }

    @Override
    public String getContent() {
        return Content;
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
    public String getAccountName() {
        // When SpellUtil finds Chinese in either name part, the last name goes first with no
        // separator; otherwise the first name, a space, then the last name.
        if (SpellUtil.hasChinese(m_FirstName)
                || SpellUtil.hasChinese(m_LastName)) {
            return joinName(m_LastName, m_FirstName, "");
        } else {
            return joinName(m_FirstName, m_LastName, " ");
        }
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        return Log;
    }

    /**
     * Returns the trimmed value of the first #key=value tag in ExtraInfo, matched
     * case-insensitively, or null when ExtraInfo is empty or has no such tag; key goes into the
     * regex unquoted.
     */
    public String getExtraInfo(String key) {
        String answer = null;
        if (!TextUtils.isEmpty(ExtraInfo)) {
            // This assignment strips newlines from the stored ExtraInfo itself, so later reads of
            // the field see the stripped text.
            ExtraInfo = ExtraInfo.replaceAll("\n", "");
            String regex = "(#" + key + "=)(.*?)([#^])";
            // The appended ^ closes the last tag, since a value ends at the next # or ^. Example:
            // "#a=1#size= 10" becomes "#a=1#size= 10^"; key "size" matches "#size= 10^", the text
            // after the first = minus the last character is " 10", trimmed to "10".
            Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(ExtraInfo + "^");

            while (matcher.find()) {
                String groupInfo = matcher.group();
                answer = groupInfo.substring(groupInfo.indexOf("=") + 1, groupInfo.length() - 1).trim();
                break;
            }
        }
        return answer;
    }

    /**
     * True when #key is followed by a space, =, # or the appended ^, so a bare flag such as #vip
     * counts but #vipx does not match key vip; newlines are not stripped here.
     */
    public boolean hasExtraInfo(String key) {
        if (!TextUtils.isEmpty(ExtraInfo)) {
            String regex = "(#" + key + ")([ =#^])";
            Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(ExtraInfo + "^");

            while (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Host means AccountID equals the signed-in ACCOUNT_ID and OriginalID equals its negation,
     * e.g. account 42 needs AccountID 42 and OriginalID -42; both fields are unboxed, so they must
     * not be null.
     */
    public boolean isHost(){
        return AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()
                && OriginalID.longValue() == -AppConfiguration.get().ACCOUNT_ID.longValue();
    }
}
