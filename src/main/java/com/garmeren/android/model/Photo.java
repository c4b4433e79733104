/*
 * Carries one photo entry for the shared Entry interface: getItemType is fixed at 1, the time is
 * ModifyTime and the content is Description. The account name is built in the same
 * script-dependent order as the other entry types.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Photo extends Entry {
    /**
     * Only FromID, Points, CommentCount, VoteNumber, Lat and Log have defaults; the rest,
     * including ID and ModifyTime, stay null until assigned, so their getters can return null.
     */
    public Long ID;
    public Long FollowingID;
    public Long AccountID;
    public Long FromID = 0L;
    public Integer Type;
    public Long TakenTime;
    public Integer Points = 0;
    public Integer CommentCount = 0;
    public Integer VoteNumber = 0;
    public String m_FirstName;
    public String m_LastName;
    public String Title;
    public String Description;
    public String Url;
    public String PageUrl;
    public String AudioUrl;
    public String Address;
    public Double Lat = 0.0;
    public Double Log = 0.0;
    public Long ModifyTime;
    public Long CreateTime;
    public String ExtraInfo;
    public Integer m_ItemType;
    public Long OriginalID;

    @Override
    public int getItemType() {
        return 1;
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
        return Description;
    }

    @Override
    public String getAccountName() {
        // Chinese names are joined last name first without a space, other names first name first
        // with a space.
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
}
