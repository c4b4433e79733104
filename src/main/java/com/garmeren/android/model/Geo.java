/*
 * Models a geo-tagged post as public fields surfaced through Entry: the title is Title, the
 * content is Description, the time is ModifyTime and the taken time is TakenTime. getItemType
 * returns 3, the same value as Item.ITEM_TYPE_GEO. Unlike Comment and Event, most boxed fields
 * here start null, so getTime, getId and similar getters can return null; only Lat, Log,
 * CommentCount and VoteNumber start at zero.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Geo extends Entry{

    public Long ID;
    public String Title;
    public String Description;
    public Long AccountID;
    public Double Lat=0.0, Log=0.0;
    public Long TakenTime, OriginalID, FromID;
    public Long FollowingID;
    public String Address;
    public Long ModifyTime ,CreateTime;
    public Integer Type;
    public Long ReferenceID;
    public String ExtraInfo;
    public String AudioUrl;

    public Integer CommentCount=0;
    public Integer VoteNumber=0;
    public String m_FirstName;
    public String m_LastName;
    public Integer m_ItemType;

    @Override
    public int getItemType() {
        return 3;
    }

    @Override
    public Long getTime() {
        return ModifyTime;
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
    public String getAccountName() {
        // Uses the same ordering as Comment: last name first with no separator when
        // SpellUtil.hasChinese reports true for either part, otherwise first name, a space, then
        // last name.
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
}
