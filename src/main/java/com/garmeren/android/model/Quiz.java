/*
 * Holds one quiz entry as public fields, read through the Entry getters with getItemType fixed at
 * 4, ModifyTime as the time and Content as the body. Besides the asker's name it carries a second
 * name pair and a nickname, plus answer, selection and location fields.
 */
package com.garmeren.android.model;

import com.garmeren.android.utils.SpellUtil;

public class Quiz extends Entry {
    public Long ID;
    public Long FollowingID;
    public Long AccountID;
    public Long OriginalID;
    public Long FromID;

    public Integer Type;
    public Long TakenTime;
    /**
     * AnswerFlag, ViewFlag, m_PinTotal, m_AnswerType, m_AnswerSubType, Points, DeviceFrom, Lat and
     * Log default to zero; the ids, CommentCount, VoteNumber and both times start null, so getId,
     * getTime and the other id getters can return null.
     */
    public Integer AnswerFlag = 0;
    public Integer ViewFlag = 0;
    public Integer CommentCount;
    public Integer VoteNumber;
    public Integer m_PinTotal = 0;
    public Integer m_AnswerType = 0;
    public Integer m_AnswerSubType = 0;
    public String m_FirstName;
    public String m_LastName;
    public String m_FirstName2;
    public String m_LastName2;
    public String m_NickName;
    public String Title;
    public String Content;
    public String FileUrl;
    public String AudioUrl;
    public String Answer;
    public String CorrectAnswer;
    public String ExtraInfo;
    public String Selection;
    public String AnswerKey;
    public Long CreateTime;
    public Long ModifyTime;

    public Integer Points = 0;
    public Integer DeviceFrom = 0;
    public Double Lat = 0.0;
    public Double Log = 0.0;

    public String FromIp;
    public Integer m_ItemType;

    @Override
    public int getItemType() {
        return 4;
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
        return Content;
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
        // Only m_FirstName and m_LastName feed the name; the second pair and m_NickName are not
        // read here. Chinese names go last name first without a space, others first name, space,
        // last name.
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
