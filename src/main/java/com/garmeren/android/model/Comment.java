/*
 * Models a single comment or chat-style entry as a set of public fields, exposed through the Entry
 * getters so list code can treat it like any other entry. CommentType holds one of the COMMENTTYPE
 * codes, while getItemType always reports TYPE_CHAT, which is 6. getFileUrl and getPageUrl build
 * media addresses from the S3 domain that TransferConfig supplies plus AccountID and ID, so those
 * ids and TransferConfig must be ready before either is called.
 */
package com.garmeren.android.model;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.SpellUtil;

import java.io.Serializable;

/**
 * Only this subclass is Serializable and Entry is not, so Java serialization skips Entry's state
 * and t_Spell and rebuilds them through Entry's no-argument constructor; a deserialized comment
 * comes back with state STATE_NORMAL and a null t_Spell.
 */
public class Comment extends Entry implements Serializable{

    /**
     * Codes for CommentType. They are neither contiguous nor declared in numeric order, and
     * several equal Event startup codes by value: COMMENTTYPE_FUND and Event.STARTUP_FUND are both
     * 33, and COMMENTTYPE_SAT and Event.STARTUP_SAT are both 75.
     */
    public static final int COMMENTTYPE_GENERIC = 1;
    public static final int COMMENTTYPE_LIKE = 2;
    public static final int COMMENTTYPE_MARKER = 3;
    public static final int COMMENTTYPE_MOVE = 4;
    public static final int COMMENTTYPE_ARRIVE = 5;
    public static final int COMMENTTYPE_LEAVE = 6;
    public static final int COMMENTTYPE_WHEREARETHEY = 7;
    public static final int COMMENTTYPE_STAY = 8;
    public static final int COMMENTTYPE_CHECKIN = 9;
    public static final int COMMENTTYPE_CHECKOUT = 10;
    public static final int COMMENTTYPE_LOCATIONSYNC = 11;
    public static final int COMMENTTYPE_INACTIVE = 12;
    public static final int COMMENTTYPE_DISLIKE = 13;
    public static final int COMMENTTYPE_VIDEO = 14;
    public static final int COMMENTTYPE_LOVE = 15;
    public static final int COMMENTTYPE_GIFT = 17;
    public static final int COMMENTTYPE_EMOJI = 18;
    public static final int COMMENTTYPE_PAY_COINS = 19;
    public static final int COMMENTTYPE_PAY_DIAMONDS = 20;
    public static final int COMMENTTYPE_MONSTER = 23;
    public static final int COMMENTTYPE_VERIFY_YES = 25;
    public static final int COMMENTTYPE_VERIFY_NO = 26;
    public static final int COMMENTTYPE_JOB_OFFER = 28;
    public static final int COMMENTTYPE_FORUM = 29;
    public static final int COMMENTTYPE_OFFER = 30;
    public static final int COMMENTTYPE_FUND = 33;
    public static final int COMMENTTYPE_COMMENT_MATCH = 58;
    public static final int COMMENTTYPE_JOB_DISAPPROVE = 59;
    public static final int COMMENTTYPE_JOB_OVRER_COMMENT = 60;
    public static final int COMMENTTYPE_CUPID_COMMENT = 61;
    public static final int COMMENTTYPE_HOST_POST = 48;
    public static final int COMMENTTYPE_AMA_REFUSE = 21;
    public static final int COMMENTTYPE_AMA_REPLY = 22;
    public static final int COMMENTTYPE_CASH = 24;
    public static final int COMMENTTYPE_SAT = 75;
    public static final int COMMENTTYPE_NOTIFICATION = 80;
    public static final int COMMENTTYPE_BOT_INOUT = 62;

    /**
     * These five codes are typed byte rather than int. They still compare equal to an Integer
     * CommentType holding the same number, because both sides widen to int.
     */
    public static final byte COMMENTTYPE_SHARED = 65;
    public static final byte COMMENTTYPE_NEWPOST = 66;
    public static final byte COMMENTTYPE_NEWFOLLOW = 67;
    public static final byte COMMENTTYPE_JOIN_ORoom = 68;
    public static final byte COMMENTTYPE_LEAVE_ORoom = 69;

    public static final int COMMENTTYPE_ZOMBIE = 63;
    public static final int COMMENTTYPE_VIEWED = 64;
    public static final int COMMENTTYPE_COMMENT_MATCH_OFFER = 34;
    public static final int COMMENTTYPE_COMMENT_IRC_ACCEPT = 55;
    public static final int COMMENTTYPE_COMMENT_IRC_CANCEL = 54;
    public static final int COMMENTTYPE_COMMENT_IRC_CALL_ALLOW = 53;
    public static final int COMMENTTYPE_COMMENT_LINK_ENTER = 57;
    public static final int COMMENTTYPE_COMMENT_IRC_CALL = 56;
    /**
     * Values for getItemType. TYPE_CHAT, 6, is the value this class reports, and it equals
     * Item.ITEM_TYPE_COMMENT.
     */
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_LIKE = 3;
    public static final int TYPE_QUIZ = 4;
    public static final int TYPE_MAP = 5;
    public static final int TYPE_CHAT = 6;
    public static final int TYPE_MEMBER = 7;
    public static final int TYPE_FLASHCHAT = 9;
    public String PageUrl;
    /**
     * Boxed fields start at zero rather than null, so the unboxing in getPageUrl's ReferenceID
     * check does not meet null on a freshly built object; the String fields do start null.
     */
    public Long ID =0l;
    public Long FollowingID=0l;
    public Long AccountID=0l;
    public Integer PhotoID=0;
    public Integer CommentType=0;
    public Integer Type=0;
    public Long ReferenceID=0l;
    public Long TargetID=0l;
    public String Message;
    public Long CreateTime =0l;
    public String m_FirstName;
    public String m_LastName;
    public Integer m_ItemType=0;

    /**
     * Log holds the longitude that getLng returns.
     */
    public Double Lat=0.0, Log=0.0;
    public String AudioUrl;
    public Integer t_CashPoint=0;

    @Override
    public int getItemType() {
        return TYPE_CHAT;
    }

    @Override
    public Long getId() {
        return ID;
    }

    @Override
    public Long getTime() {
        return CreateTime;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getContent() {
        return Message;
    }

    @Override
    public Long getTakenTime() {
        // CreateTime serves as both the taken time here and the time returned by getTime.
        return CreateTime;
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
        // When SpellUtil.hasChinese reports true for either part, the order flips to last name
        // then first name with no separator. Otherwise the result is first name, a space, then
        // last name; for example, first "Ann" and last "Lee" give "Ann Lee".
        return SpellUtil.hasChinese(m_FirstName) || SpellUtil.hasChinese(m_LastName)
                ? joinName(m_LastName, m_FirstName, "") :
                joinName(m_FirstName, m_LastName, " ");
    }

    @Override
    public Double getLat() {
        return Lat;
    }

    @Override
    public Double getLng() {
        return Log;
    }

    public String getAudioUrl() {
        return AudioUrl;
    }

    public String getFileUrl() {
        StringBuilder param = new StringBuilder();
        param.append("http://");
        param.append(TransferConfig.get().getS3Domain());
        param.append("/flash/");

        param.append(AccountID);
        param.append("-");
        param.append(ID);
        param.append(".jpg");

        return param.toString();
    }

    /**
     * Uses the same base path as getFileUrl but ends in .m3u8, switching to -vod.m3u8 when
     * ReferenceID is positive. For example, AccountID 7 and ID 42 give /flash/7-42-vod.m3u8 with
     * ReferenceID 5 and /flash/7-42.m3u8 with ReferenceID 0. The PageUrl field is not read here.
     */
    public String getPageUrl() {
        StringBuilder param = new StringBuilder();
        param.append("http://");
        param.append(TransferConfig.get().getS3Domain());
        param.append("/flash/");

        param.append(AccountID);
        param.append("-");
        param.append(ID);
        if (ReferenceID > 0)
            param.append("-vod.m3u8");
        else param.append(".m3u8");

        return param.toString();
    }
}
