/*
 * Represents an account both as an ActiveAndroid row and as a parsed server reply: parseObject
 * builds a User from a JSON string, filling only the keys present, and the fields map to
 * lower-case columns. getID reports the ID field rather than a database row id, and getAccountName
 * builds the display name with Entry.joinName in the same order as the entry classes.
 */
package com.garmeren.android.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.garmeren.android.utils.SpellUtil;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class User extends Model {

    /**
     * Values for Sex; the field defaults to SEX_NONE.
     */
    public static final int SEX_NONE = 0;
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    @Column(name = "id")
    public Long ID = 0L;

    @Column(name = "userid")
    public String UserID;

    @Column(name = "appid")
    public Integer AppID = 0;

    @Column(name = "password")
    public String Password;

    @Column(name = "firstname")
    public String FirstName;

    @Column(name = "lastname")
    public String LastName;

    @Column(name = "nickname")
    public String NickName;

    @Column(name = "type")
    public Integer Type = 0;

    @Column(name = "sex")
    public Integer Sex = 0;

    @Column(name = "fbid")
    public String FBID;

    @Column(name = "ecount")
    public Integer ECount = 0;

    @Column(name = "siteno")
    public String SiteNo;

    @Column(name = "referralid")
    public Integer ReferralID = 0;

    @Column(name = "expireddate")
    public String ExpiredDate;

    @Column(name = "hostphotourl")
    public String HostPhotoUrl;

    @Column(name = "awardpoints")
    public Integer AwardPoints = 0;

    @Column(name = "info")
    public String Info;

    @Column(name = "active")
    public Integer Active = 0;

    @Column(name = "roleflag")
    public Integer RoleFlag = 0;

    @Column(name = "updatetime")
    public Long UpdateTime = 0L;

    @Column(name = "createtime")
    public Long CreateTime = 0L;

    @Column(name = "m_nerror")
    public String m_nError;

    /**
     * isSelf and isCurrent are local flags: parseObject never sets them, so a parsed user has both
     * at 0.
     */
    @Column(name = "isself")
    public Integer isSelf = 0;

    @Column(name = "iscurrent")
    public Integer isCurrent = 0;

    public User() {
    }

    /**
     * Returns the account ID from the parsed data, not the local database row id.
     */
    @Override
    public Long getID() {
        return ID;
    }

    /**
     * Returns a new User from a JSON object string, or null on any JSONException, after printing
     * its stack trace. ID and UserID are required, since getLong and getString throw when a key is
     * missing; every other key is optional and, when absent, leaves its field default. Example:
     * {"ID":7,"UserID":"a"} gives ID 7, UserID "a", AppID 0 and null names, while {"UserID":"a"}
     * gives null.
     */
    public static User parseObject(String content) {
        User user = null;
        try {
            user = new User();
            JSONObject root = new JSONObject(content);
            // Key lookups are case-sensitive, so the JSON must use these exact names.
            user.ID = root.getLong("ID");
            user.UserID = root.getString("UserID");
            if (root.has("AppID")) {
                user.AppID = root.getInt("AppID");
            }
            if (root.has("Password")) {
                user.Password = root.getString("Password");
            }
            if (root.has("FirstName")) {
                user.FirstName = root.getString("FirstName");
            }
            if (root.has("LastName")) {
                user.LastName = root.getString("LastName");
            }
            if (root.has("NickName")) {
                user.NickName = root.getString("NickName");
            }
            if (root.has("Type")) {
                user.Type = root.getInt("Type");
            }
            if (root.has("Sex")) {
                user.Sex = root.getInt("Sex");
            }
            if (root.has("FBID")) {
                user.FBID = root.getString("FBID");
            }
            if (root.has("ECount")) {
                user.ECount = root.getInt("ECount");
            }
            if (root.has("SiteNo")) {
                user.SiteNo = root.getString("SiteNo");
            }
            if (root.has("ReferralID")) {
                user.ReferralID = root.getInt("ReferralID");
            }
            if (root.has("ExpiredDate")) {
                user.ExpiredDate = root.getString("ExpiredDate");
            }
            if (root.has("HostPhotoUrl")) {
                user.HostPhotoUrl = root.getString("HostPhotoUrl");
            }
            if (root.has("AwardPoints")) {
                user.AwardPoints = root.getInt("AwardPoints");
            }
            if (root.has("Info")) {
                user.Info = root.getString("Info");
            }
            if (root.has("Active")) {
                user.Active = root.getInt("Active");
            }
            if (root.has("RoleFlag")) {
                user.RoleFlag = root.getInt("RoleFlag");
            }
            if (root.has("UpdateTime")) {
                user.UpdateTime = root.getLong("UpdateTime");
            }
            if (root.has("CreateTime")) {
                user.CreateTime = root.getLong("CreateTime");
            }
            if (root.has("m_nError")) {
                user.m_nError = root.getString("m_nError");
            }
        } catch (JSONException e) {
            // Malformed text, a missing required key or a value of the wrong type all end here and
            // make the result null.
            e.printStackTrace();
            user = null;
        }
        return user;
    }

    public String getAccountName() {
        // Chinese names go last name first without a separator; others first name, space, last
        // name.
        if (SpellUtil.hasChinese(FirstName)
                || SpellUtil.hasChinese(LastName)) {
            return Entry.joinName(LastName, FirstName, "");
        } else {
            return Entry.joinName(FirstName, LastName, " ");
        }
    }
}
