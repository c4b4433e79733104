// Part of the stand-in for the app's web service (http://{apiDomain}/prg/webservice), which is not
// part of this project: the records it keeps in memory. Field names are the JSON names the app's
// model classes (com.garmeren.android.model) read with Gson, so they are case-sensitive; transient
// fields stay on the server. Strings default to "" because the app calls methods on them.
package webservice;

import java.util.HashSet;
import java.util.Set;

final class Records {
    private Records() {
    }

    /** An account; serialised as the "profile" (User) of SignIn, SignUp and updateaccount. */
    static final class Account {
        long ID;
        String UserID = "";
        int AppID;
        String FirstName = "", LastName = "", NickName = "";
        int Type, Sex;
        String FBID = "0";
        String HostPhotoUrl = "", Info = "";
        int Active = 1, RoleFlag;
        long UpdateTime, CreateTime;

        transient String password;
        transient long profileId;
        transient String pushToken;
    }

    /** An event: channel, team, place or user profile (Type 2). */
    static final class Ev {
        long ID;
        int Type;
        String DeviceName = "", Description = "";
        long AccountID;
        int Rank;
        double Lat, Log, Radius;
        long OriginalID, FromID;
        String Address = "";
        int WeekendFlag, VoteNumber;
        String Info = "", HostPhotoUrl = "";
        int StartUp, TotalFollower, TotalFollowing, TotalPhoto, TotalChat, Points, CashPoints, PostPhotoFlag;
        long ModifyTime, CreateTime;
        String FirstName = "", LastName = "", CoverUrl = "";
        int m_ConfirmFlag, m_PointsAMA, m_CashPointsAMA, m_TotalAMA, m_Coins, m_Sex;
        String ActionUrl = "", PhoneStr = "", Phone = "", ExpireDate = "", TransferInfo = "";
    }

    /** A chat (post, message, share...) in the event FollowingID, in room "room" when that is set. */
    static final class Chat {
        String Title = "", Message = "", Address = "", FileUrl = "", AudioUrl = "", PageUrl = "",
                m_FirstName = "", m_LastName = "", m_FirstName2 = "", m_LastName2 = "", ExtraInfo = "";
        long ID, ReferenceID, FollowingID, AccountID, OriginalID, FromID, Points, TakenTime, ModifyTime,
                CreateTime, deleteTime, editTime;
        int PhotoID, TimeCount, LiveCount, ShareCount, ViewerCount, SubType, CashPoints, Type, DeviceFrom,
                m_ItemType, CommentCount, VoteNumber, m_Like, m_PinTotal;
        double Lat, Log, Radius;

        transient long room;
        transient long to;
        /** Who has watched it: account ids, or the address of a viewer not signed in. */
        transient Set<String> viewers = new HashSet<>();
    }

    /**
     * A comment on the item TargetID (Type is the item's kind). Memberships are comments too:
     * Type 7, one per member of a room or follower of an event.
     */
    static final class Comment {
        String PageUrl = "";
        long ID, FollowingID, AccountID;
        int PhotoID, CommentType, Type;
        long ReferenceID, TargetID;
        String Message = "";
        long CreateTime;
        String m_FirstName = "", m_LastName = "";
        int m_ItemType;
        double Lat, Log;
        String AudioUrl = "";
        int t_CashPoint;
    }

    /** A room (Like) in the channel FollowingID; its members are kept by the service. */
    static final class Like {
        long ID, FollowingID, AccountID, OriginalID, FromID;
        int Type, SubType;
        long TakenTime, ReferenceID;
        int VoteNumber, CashPoints, Points;
        String m_FirstName = "", m_LastName = "", Title = "", Content = "", AudioUrl = "", Address = "";
        long ModifyTime, CreateTime;
        String ExtraInfo = "";
        int m_ItemType;
        double Lat, Log;
    }

    /** An item put into a channel by ForwardItem, seen by the account that put it there. */
    static final class Link {
        long channel, itemId, accountId;
    }
}
