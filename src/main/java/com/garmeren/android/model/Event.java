/*
 * Models an event or profile record as public fields and classifies it with small predicates that
 * compare StartUp, Type or Rank against fixed codes. TransferInfo is a free-form string of
 * '#key=value' pieces, each of which can be cut short by '^'. getTransferInfo, hasTransferInfo and
 * parseTransferInfo read that string with regular expressions or splitting and never change it.
 * generateForwardParams packs the id, description, title and cover into request pairs for a share.
 * Through Entry, the title is DeviceName, the content is Description, the time is ModifyTime, and
 * getFollowingId returns the event's own ID.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SpellUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Event extends Entry {
    public static final int RANK_PROFILE = 31;
    public static final int STARTUP_VIRTUAL = 9;
    public static final int STARTUP_TEST = 11;
    public static final int STARTUP_STUDY = 12;
    public static final int STARTUP_RESULT = 13;
    public static final int STARTUP_BROADCAST = 14;
    public static final int STARTUP_AMA = 16;
    public static final int STARTUP_APP = 40;
    /**
     * STARTUP_APP and STARTUP_ALLAPPS share the value 40, so isAllApps also holds for any event
     * whose StartUp equals STARTUP_APP.
     */
    public static final int STARTUP_ALLAPPS = 40;

    public static final int STARTUP_MARKET = 30;
    public static final int STARTUP_JOB = 28;
    public static final int STARTUP_FORUM = 29;
    public static final int STARTUP_IBAA = 2;
    public static final int STARTUP_WEPRO = 36;
    public static final int STARTUP_TEAM = 35;
    public static final int STARTUP_FUND = 33;
    public static final int STARTUP_MATCH = 34;
    public static final int STARTUP_POKER = 38;
    public static final int STARTUP_STORY = 51;
    public static final int STARTUP_QUIZ = 50;
    public static final int STARTUP_SAT = 75;

    private static final int STARTUP_APP_MUSIC = 43;
    private static final int STARTUP_CUPID_PROFILE = 70;

    public static final long EVENT_CHAT = 1037556;
    public static final long EVENT_CONTACT = 1464317;
    public static final long EVENT_BRIEFCASE = 1470654;
    public static final long EVENT_FOLLOWING = 136444;
    public static final long EVENT_FOLLOWER = 1655231;
    public static final long EVENT_GROUP = 1469744;
    public static final long EVENT_PRIVATE = 1470662;
    public static final long EVENT_CHANNEL = 1469432;
    public static final long EVENT_ADD_FRIEND = 1801946;
    public static final long EVENT_SHARE = 1470426;
    public static final long EVENT_STICKER = 135853;
    public static final long EVENT_PLACES = 138561;
    public static final long EVENT_APPS = 1708263;
    public static final long EVENT_FAVORITE = 138529;
    public static final long EVENT_TRASH = 99;
    public static final long EVENT_PAID = 13;
    public static final long EVENT_BALANCE = 19;
    public static final long EVENT_INCOME = 18;
    public static final long EVENT_QUESTION = 161;
    public static final long EVENT_AMA = 16;

    public static final int WEEKFLAG_STICKER = 1015;

    public static final int WEEKFLAG_PRIVATE = 0;
    public static final int WEEKFLAG_PUBLIC = 12;
    public static final int WEEKFLAG_SOCIAL = 11;
    public static final int WEEKFLAG_DAILY = 8;
    public static final int WEEKFLAG_WEEKDAY = 9;
    public static final int WEEKFLAG_WEEKEND = 10;
    public static final int WEEKFLAG_MONDAY = 1;
    public static final int WEEKFLAG_TUESDAY = 2;
    public static final int WEEKFLAG_WENDESDAY = 3;
    public static final int WEEKFLAG_THURSDAY = 4;
    public static final int WEEKFLAG_FRIDAY = 5;
    public static final int WEEKFLAG_SATURDAY = 6;
    public static final int WEEKFLAG_SUNDAY = 7;
    public static final int WEEKFLAG_IPHONE = 64;
    public static final int WEEKFLAG_ANDROID = 65;
    public static final int WEEKFLAG_WINDOWPHONE = 66;
    public static final int WEEKFLAG_FACEBOOK = 100;
    public static final int WEEKFLAG_TWITTER = 110;
    public static final int WEEKFLAG_GOOGLEPLUS = 120;

    public Long ID =0l;
    public Integer Type=0;
    public String DeviceName;
    public String Description;
    public Long AccountID=0l;
    public Integer Rank=0;
    public Double Lat=0.0, Log=0.0, Radius=0.0;
    public Long OriginalID=0l, FromID=0l;
    public String Address;
    public Integer WeekendFlag=0;
    public Integer VoteNumber=0;
    public String Info;
    public String HostPhotoUrl;
    public Integer StartUp=0;
    public Integer TotalFollower=0;
    public Integer TotalFollowing=0;
    public Integer TotalPhoto=0;
    public Integer TotalChat=0;
    public Integer Points=0;
    public Integer CashPoints=0;
    public Integer PostPhotoFlag =0;
    public Long ModifyTime =0l;
    public Long CreateTime =0l;
    public String FirstName;
    public String LastName;
    public String CoverUrl;
    public Integer m_ConfirmFlag=0;
    public Integer m_PointsAMA=0;
    public Integer m_CashPointsAMA=0;
    public Integer m_TotalAMA=0;
    public Integer m_Coins=0;
    public Integer m_Sex=0;
    public String ActionUrl;
    public String PhoneStr;
    public String Phone;
    public String ExpireDate;
    public String TransferInfo;

    /**
     * True for any non-zero FromID, including negative values; the default 0 counts as not a
     * briefcase.
     */
    public boolean isBriefcase(){
        return FromID!=0;
    }

    /**
     * Returns the trimmed value after "#type=" up to the next '#' or '^'
     * (up to the next space or '^' for "icmd"), or null if absent.
     */
    public String getTransferInfo(String type) {
        // The middle group is lazy, so the value ends at the first terminator after '='. An icmd
        // value therefore stops at its first space, while other values may contain spaces. The
        // icmd test ignores the case of type, and the pattern below also matches
        // case-insensitively.
        String regex;
        if ("icmd".equals(type.toLowerCase()))
            regex = "(#" + type + "=)(.*?)([ ^])";
        else regex = "(#" + type + "=)(.*?)([#^])";
        Pattern pt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        String text = null;
        // Appending '^' gives the last key a terminator. For example, with TransferInfo "#name=
        // Bob #age=3", type "age" matches "#age=3^", and the substring drops everything up to the
        // first '=' plus the final character, leaving "3". Type "name" matches "#name= Bob #" and
        // trims to "Bob".
        Matcher matcher = pt.matcher(TransferInfo + "^");
        if (matcher.find()) {
            text = matcher.group();
            text = text.substring(text.indexOf("=") + 1, text.length() -1).trim();
        }
        return text;
    }

    public boolean hasTransferInfo(String string){
        if(TextUtils.isEmpty(TransferInfo))
            return false;
        // The key must be followed by a space, '=', '#' or '^'. So "city" is found in "#city=Rome"
        // or in a trailing "#city", but not in "#cityName=x".
        String regex = "(#" + string + ")([ =#^])";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(TransferInfo + "^");
        return matcher.find();
    }

    public  Map<String,String> parseTransferInfo(){
        HashMap<String,String> map=new HashMap<>();
        if (TransferInfo != null) {
            // A leading '#' yields an empty first piece, which the emptiness check below skips.
            String[] split = TransferInfo.split("#");
            for(String s:split){
                // Everything from the first '^' in a piece is dropped, so "b^x" is read as "b".
                if (s != null && s.contains("^"))
                    s = s.substring(0, s.indexOf("^"));

                if(TextUtils.isEmpty(s))
                    continue;
                // Only the text up to a second '=' becomes the value, so "a=b=c" stores a -> "b".
                // String.split drops trailing empty strings, so "a=" and "a" both store a -> null.
                // A later duplicate key overwrites an earlier one. For example, "#a=1#b^x" gives
                // {a=1, b=null}.
                String[] info=s.split("=");
                if(info.length>1)
                    map.put(info[0].trim(),info[1].trim());
                else map.put(info[0].trim(),null);
            }
        }
        return map;
    }

    @Override
    public int getItemType() {
        // 0 is the same value as Item.ITEM_TYPE_EVENT.
        return 0;
    }

    public boolean isUserProfile(){
        // Unboxes Type and Rank. True when Type is 2, or when Type is 3 and Rank is 2.
        return (Type == 3 && Rank == 2) || Type == 2;
    }

    public boolean isVirtual(){
        return StartUp==STARTUP_VIRTUAL;
    }

    public boolean isCupidProfile(){
        return StartUp==STARTUP_CUPID_PROFILE;
    }

    public boolean isEducation() {
        return StartUp == STARTUP_TEST || StartUp == STARTUP_STUDY || StartUp == STARTUP_RESULT;
    }

    public boolean isBroadcast() {
        return StartUp == STARTUP_BROADCAST;
    }

    public boolean isAllApps() {
        return StartUp == STARTUP_ALLAPPS;
    }

    public boolean isIBAA() {
        return StartUp == STARTUP_IBAA;
    }

    public boolean isJob(){
        return StartUp==STARTUP_JOB;
    }

    public boolean isFund() {  return StartUp == STARTUP_FUND;}

    public boolean isForum() {
        return StartUp == STARTUP_FORUM;
    }

    public boolean isStory(){
        return StartUp==STARTUP_STORY;
    }

    public boolean isMatchPost(){
        return StartUp==STARTUP_MATCH;
    }

    public boolean isMarket(){
        return StartUp==STARTUP_MARKET;
    }

    public boolean isTeam(){
        return StartUp==STARTUP_TEAM;
    }

    public boolean isAppMusic(){
        return StartUp == STARTUP_APP_MUSIC;
    }
    /**
     * True only when Rank equals 1039; StartUp is not consulted.
     */
    public boolean isPlace(){ return  Rank == 1039;}
    public boolean isExpired(){
        boolean result = false;
        if (!TextUtils.isEmpty(ExpireDate)) {
            // ExpireDate holds its hour on a 24-hour clock, read with the "HH" pattern; an empty
            // or null ExpireDate never expires.
            Long time = DateUtil.getTimeZoneMillis(ExpireDate, "yyyy-MM-dd HH:mm:ss");
            // Only a strictly earlier time counts as expired, so an expiry equal to the current
            // millisecond is not yet expired.
            result = time < System.currentTimeMillis();
        }
        return result;
    }

    @Override
    public Long getTime() {
        return ModifyTime;
    }

    @Override
    public String getTitle() {
        return DeviceName ;
    }

    @Override
    public String getContent() {
        return Description ;
    }

    @Override
    public Long getId() {
        return ID;
    }


    public Integer getPostPhotoFlag(){
        return PostPhotoFlag;
    }
    @Override
    public Long getTakenTime() {
        return CreateTime;
    }

    @Override
    public Long getFollowingId() {
        // Comment and Geo read a separate FollowingID field, but an event reports its own ID as
        // the following id.
        return ID;
    }

    @Override
    public Long getAccountId() {
        return AccountID;
    }

    @Override
    public String getAccountName() {
        // Uses the same name-order rule as Comment, applied here to FirstName and LastName.
        return SpellUtil.hasChinese(FirstName) || SpellUtil.hasChinese(LastName)
                ? joinName(LastName, FirstName, "") :
                joinName(FirstName, LastName, " ");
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
     * referenceid is ID, and type and subtype are the Chat share and event-link codes.
     * Description, DeviceName and CoverUrl are sent as message, title and fileurl.
     */
    public List<NameValue> generateForwardParams() {
        List<NameValue> values =NameValue.list();
        values.add(new NameValue("referenceid", ID));
        values.add(new NameValue("type", Chat.TYPE_SHARE));
        values.add(new NameValue("subtype", Chat.SUBTYPE_LINK_EVENT));
        values.add(new NameValue("message", Description));
        values.add(new NameValue("title", DeviceName));
        values.add(new NameValue("fileurl", CoverUrl));
        return values;
    }
}
