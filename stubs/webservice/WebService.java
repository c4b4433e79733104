// Stand-in for the app's web service (http://{apiDomain}/prg/webservice), which is not part of this
// project: the 23 commands the app's proxies (com.garmeren.android.httpproxy) send in "action",
// "qrsignin" for the web sign-in codes the app reads from QR codes, and "qrcode", which issues one
// to the web page that shows it, answered from what earlier requests stored in memory.
package webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webservice.Records.Account;
import webservice.Records.Chat;
import webservice.Records.Comment;
import webservice.Records.Ev;
import webservice.Records.Like;
import webservice.Records.Link;

/**
 * Every command runs under one lock. Ids of all records come from one counter, so an id names one
 * record whatever its kind. Identity is the "gid" a sign-in hands out; commands that write need it.
 */
final class WebService {
    /** Commands whose "ret" is the integer 0 on success; the others answer the boolean true. */
    private static final Set<String> INT_RET = new HashSet<>(Arrays.asList(
            "SignIn", "SignUp", "updateaccount", "pcp", "DeleteItem"));

    static final long CHAT_CHANNEL = 1037556L, FOLLOWING = 136444L, FOLLOWERS = 1655231L, GIFT_ITEM = 12820883L;

    /** The home channel's tab menu (seedHome). */
    static final long HOME_TABS = 2000019L;

    /** Ids the app opens by number (model.Event.EVENT_*, AppConfiguration defaults, views). */
    private static final Object[][] FIXED = {
            {1037556L, "Chats"}, {1464317L, "Contacts"}, {1470654L, "Briefcase"}, {136444L, "Following"},
            {1655231L, "Followers"}, {1469744L, "Groups"}, {1470662L, "Private"}, {1469432L, "Channels"},
            {1801946L, "Add friend"}, {1470426L, "Share"}, {135853L, "Stickers"}, {138561L, "Places"},
            {1708263L, "Apps"}, {138529L, "Favourites"}, {99L, "Trash"}, {13L, "Paid"}, {19L, "Balance"},
            {18L, "Income"}, {161L, "Questions"}, {16L, "AMA"}, {17L, "Recommend"}, {1666411L, "Tags"},
            {190L, "Stream"}, {30L, "Profile menu"}, {31L, "Me"}, {32L, "My collections"}, {1750259L, "Pool live"}};

    /** The ids /config hands out (key, id, title); each is a channel that exists from the start. */
    static final Object[][] CONFIG_IDS = {
            {"startUpEventId", 2000001L, "Start"}, {"homeId", 2000002L, "Home"}, {"likeId", 2000003L, "Likes"},
            {"discoverId", 2000004L, "Discover"}, {"profileStoryId", 2000005L, "Stories"},
            {"giftId", 2000006L, "Gifts"}, {"reportEventId", 2000007L, "Reports"},
            {"subscribeEventId", 2000008L, "Subscriptions"}, {"activityId", 2000009L, "Activities"},
            {"actionId", 2000010L, "Actions"}, {"postId", 2000011L, "Posts"}, {"geoId", 2000012L, "Map"},
            {"verifyId", 2000013L, "Verify"}, {"verifyingId", 2000014L, "Verifying"},
            {"verifiedId", 2000015L, "Verified"}, {"youtubeBotTagId", 2000016L, "YouTube bot"},
            {"profileChannelsId", 2000017L, "Profile channels"},
            {"profileBriefcasesId", 2000018L, "Profile briefcases"}};

    // Request parameter=record field; "geocode" ("lat,lng[,radius]") fills Lat, Log and Radius.
    private static final String[] CHAT_FIELDS = pairs("title=Title message=Message fileurl=FileUrl pageurl=PageUrl"
            + " audiourl=AudioUrl address=Address extrainfo=ExtraInfo type=Type subtype=SubType photoid=PhotoID"
            + " takentime=TakenTime cashpoints=CashPoints points=Points referenceid=ReferenceID fromid=FromID"
            + " followingid=FollowingID originalid=OriginalID timecount=TimeCount votenumber=VoteNumber room=room"
            + " to=to geocode=");
    private static final String[] EVENT_FIELDS = pairs("title=DeviceName info=Info description=Description"
            + " coverurl=CoverUrl hostphotourl=HostPhotoUrl postphotoflag=PostPhotoFlag startup=StartUp rank=Rank"
            + " weekendflag=WeekendFlag cashpoints=CashPoints phone=Phone address=Address points=Points"
            + " transferinfo=TransferInfo actionurl=ActionUrl originalid=OriginalID fromid=FromID type=Type"
            + " firstname=FirstName lastname=LastName sex=m_Sex pama=m_PointsAMA cpama=m_CashPointsAMA geocode=");
    private static final String[] PROFILE_FIELDS = pairs("firstname=FirstName lastname=LastName"
            + " description=Description sex=m_Sex address=Address transferinfo=TransferInfo pama=m_PointsAMA"
            + " cpama=m_CashPointsAMA geocode=");
    private static final String[] LIKE_FIELDS = pairs("title=Title type=Type subtype=SubType referenceid=ReferenceID"
            + " extrainfo=ExtraInfo audiourl=AudioUrl points=Points cashpoints=CashPoints address=Address"
            + " takentime=TakenTime");
    private static final String[] COMMENT_FIELDS = pairs("type=Type commenttype=CommentType message=Message"
            + " photoid=PhotoID pageurl=PageUrl audiourl=AudioUrl referenceid=ReferenceID geocode=");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Long> sessions = new HashMap<>();
    private final Map<Long, Ev> events = new LinkedHashMap<>();
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new LinkedHashMap<>();
    private final Map<Long, Like> likes = new LinkedHashMap<>();
    /** Room or event id to its members (account id to membership comment of Type 7). */
    private final Map<Long, Map<Long, Comment>> members = new HashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    /** Phone number to the PIN its sign-up was sent. */
    private final Map<String, String> pins = new HashMap<>();
    /** Web sign-in code issued to the account that signed it in, 0 until then. */
    private final Map<String, Long> qrKeys = new HashMap<>();
    private final List<String[]> purchases = new ArrayList<>();
    /** The contacts an account invited: {account id, the contact as the app names it}. */
    private final List<String[]> invitations = new ArrayList<>();
    // Each server (one per test JVM) numbers from its own block: parallel runs share one IRC server,
    // where rooms are channels named by id.
    private long lastId = 20000000L + System.nanoTime() % 1000 * 100000;
    private int lastGid = 1000;
    private long lastTime;

    WebService() {
        for (Object[] f : FIXED) {
            channel((Long) f[0], (String) f[1]);
        }
        for (Object[] f : CONFIG_IDS) {
            channel((Long) f[1], (String) f[2]);
        }
        // The AMA board lists the questions put to the account its command ends with.
        events.get(16L).TransferInfo = "#iCMD=:@";
        // The item gifts are commented on (AutoplayGiftFragment).
        Chat gift = new Chat();
        gift.ID = GIFT_ITEM;
        gift.FollowingID = 2000006L;
        gift.Title = "Gifts";
        gift.CreateTime = gift.ModifyTime = gift.TakenTime = now();
        chats.put(gift.ID, gift);
        seedHome();
    }

    /**
     * The home channel's tab menu (jMenu: a briefcase, FromID set) lists Home, then Discover; each
     * holds a few posts by the app's team, so the home screen has a timeline from the start.
     */
    private void seedHome() {
        Account team = new Account();
        team.ID = nextId();
        team.UserID = "team@garmeren.example";
        team.FirstName = "Garmeren";
        team.LastName = "Team";
        team.CreateTime = team.UpdateTime = now();
        accounts.put(team.ID, team);
        Ev profile = stamp(new Ev(), 0, team);
        profile.Type = 2;
        profile.DeviceName = displayName(team);
        team.profileId = profile.ID;
        events.put(profile.ID, profile);
        channel(HOME_TABS, "Home tabs");
        events.get(HOME_TABS).FromID = HOME_TABS;
        String[][] posts = {
                {"2000004", "Channels to follow", "Find the channels people near you post in."},
                {"2000004", "Trending now", "What everyone is talking about today."},
                {"2000002", "Photo walk", "Share your best shots from the weekend."},
                {"2000002", "Tonight's live show", "Tune in at 8 pm for the weekly broadcast."},
                {"2000002", "Welcome to Garmeren", "Channels, rooms and live video in one place."}};
        for (String[] post : posts) {
            Chat c = stamp(new Chat(), Long.parseLong(post[0]), team);
            c.Title = post[1];
            c.Message = post[2];
            chats.put(c.ID, c);
        }
        events.get(2000004L).OriginalID = HOME_TABS;
        Ev home = events.get(2000002L);
        home.OriginalID = HOME_TABS;
        home.TransferInfo = "#jMenu=" + HOME_TABS;
        // The cupid deck's query on it: its filter adds conditions before "&r" (HomeCupidFragment).
        home.ActionUrl = "type=2&r=1";
        home.ModifyTime = now();
    }

    /** A refusal; its message goes back as "error". */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message, null, false, false);
        }
    }

    private static final class Req {
        final Map<String, String> p;
        final Account me;
        final String ip;

        Req(Map<String, String> p, Account me, String ip) {
            this.p = p;
            this.me = me;
            this.ip = ip;
        }

        String str(String name) {
            return p.get(name);
        }

        String text(String name) {
            return p.get(name) == null ? "" : p.get(name).trim();
        }

        Long lng(String name) {
            return num(p.get(name));
        }

        Account me() {
            if (me == null) {
                throw new Refused("not signed in");
            }
            return me;
        }
    }

    synchronized JsonObject handle(Map<String, String> p, String ip) {
        String action = p.get("action");
        Long gid = num(p.get("gid"));
        Long accountId = gid == null ? null : sessions.get(gid.intValue());
        Req r = new Req(p, accountId == null ? null : accounts.get(accountId), ip);
        try {
            switch (action == null ? "" : action) {
                case "getChatList": return getChatList(r);
                case "addChat": return addChat(r);
                case "addLike": return addLike(r);
                case "iCMD": return command(r);
                case "getDiscoverList": return getDiscoverList(r);
                case "addEvent": return addEvent(r);
                case "DeleteEvent": return deleteEvent(r);
                case "ForwardItem": return forwardItem(r);
                case "DeleteItem": return deleteItem(r);
                case "shareToFriend": return shareToFriend(r);
                case "getCommentList": return getCommentList(r);
                case "addComment": return addComment(r);
                case "deleteComment": return deleteComment(r);
                case "pdids": return pdids(r);
                case "st": return setToken(r);
                case "ping": return ping(r);
                case "pcp": return purchase(r);
                case "getPhotoList": return chatsAs(r, true);
                case "getQuizList": return chatsAs(r, false);
                case "SignIn": return signIn(r);
                case "SignUp": return signUp(r);
                case "confirmFollow": return confirmFollow(r);
                case "updateaccount": return updateAccount(r);
                case "qrsignin": return qrSignin(r);
                case "qrcode": return qrCode();
                default: return refuse(action, "unknown action");
            }
        } catch (Refused e) {
            return refuse(action, e.getMessage());
        }
    }

    /** The failure reply in the action's own "ret" form, always with "error". */
    JsonObject refuse(String action, String error) {
        JsonObject o = new JsonObject();
        if (INT_RET.contains(action)) {
            o.addProperty("ret", -1);
        } else {
            o.addProperty("ret", false);
        }
        o.addProperty("error", error);
        return o;
    }

    // ---- ChatProxy ----

    private JsonObject getChatList(Req r) {
        Long id = r.lng("id"), room = r.lng("room");
        return list("follow", where(chats.values(), c -> is(c.FollowingID, id) && opt(c.room, room)), r);
    }

    /** Fetch (cid only), update (cid and fields), create (id) or, with neither, a room's chats of a type. */
    private JsonObject addChat(Req r) {
        Long id = r.lng("id"), cid = r.lng("cid");
        if (cid == null && id == null) {
            Long room = r.lng("room"), type = r.lng("type"), subtype = r.lng("subtype");
            JsonObject o = list("items", where(chats.values(),
                    c -> opt(c.room, room) && opt(c.Type, type) && opt(c.SubType, subtype)), r);
            o.addProperty("exptime", 0);
            return o;
        }
        Chat c;
        if (cid != null) {
            c = need(chats.get(cid), "no such chat");
            // A poll's answer "pf" n (1 to 4) counts a vote for option n.
            Long pf = c.Type == 50 ? r.lng("pf") : null;
            if (r.text("photoid").startsWith("-")) {
                // A viewer's player polls with its position negated: it counts the viewer, and
                // PhotoID stays the broadcaster's.
                c.viewers.add(r.me == null ? r.ip : String.valueOf(r.me.ID));
                c.ViewerCount = c.viewers.size();
            } else if (pf == null && hasAny(r, CHAT_FIELDS)) {
                // Changed by its author, the other party it names (a job's worker) or its channel's owner.
                Account me = r.me();
                Ev ch = events.get(c.FollowingID);
                if (Math.abs(c.AccountID) != me.ID && Math.abs(c.OriginalID) != me.ID
                        && (ch == null || ch.AccountID != me.ID)) {
                    throw new Refused("not allowed");
                }
                set(c, r, CHAT_FIELDS);
                c.ModifyTime = c.editTime = now();
            }
            if (pf != null) {
                c.VoteNumber += pf == 1 ? 1 : 0;
                c.ShareCount += pf == 2 ? 1 : 0;
                c.LiveCount += pf == 3 ? 1 : 0;
                c.TimeCount += pf == 4 ? 1 : 0;
            }
        } else {
            Account me = r.me();
            need(events.get(id), "no such channel");
            c = stamp(new Chat(), id, me);
            set(c, r, CHAT_FIELDS);
            if (c.Type == 16) {
                c.OriginalID = c.to; // an AMA question is put to "to"
            }
            chats.put(c.ID, c);
        }
        Account to = accounts.get(c.to);
        if (to != null) {
            c.m_FirstName2 = to.FirstName;
            c.m_LastName2 = to.LastName;
        }
        Like room = likes.get(c.room);
        if (room != null && c.ModifyTime > room.ModifyTime) {
            room.ModifyTime = c.ModifyTime;
        }
        JsonObject o = ok();
        o.addProperty("exptime", 0);
        o.add("item", out(c, r.me));
        if (cid != null) {
            o.add("follow", array(page(where(comments.values(), m -> m.TargetID == cid), null), r.me));
        }
        return o;
    }

    // ---- LikeProxy ----

    private JsonObject addLike(Req r) {
        Account me = r.me();
        Long id = r.lng("id"), lid = r.lng("lid");
        Like l;
        if (lid != null) {
            l = need(likes.get(lid), "no such room");
            l.ModifyTime = now();
        } else {
            need(id == null ? null : events.get(id), "no such channel");
            l = newRoom(id, me, -me.ID, 65);
        }
        set(l, r, LIKE_FIELDS);
        JsonObject o = ok();
        o.add("item", out(l, me));
        return o;
    }

    private Like newRoom(long channel, Account me, long originalId, int type) {
        Like l = stamp(new Like(), channel, me);
        l.OriginalID = originalId;
        l.FromID = l.ID;
        l.Type = type;
        likes.put(l.ID, l);
        join(true, l.ID, channel, me.ID);
        return l;
    }

    // ---- EventProxy ----

    /** iCMD: the command in "message" works on the channel or room "id"; replies in "auto". An empty one lists it as ":" does. */
    private JsonObject command(Req r) {
        Long id = r.lng("id");
        String m = r.str("message");
        if (m == null || !m.isEmpty() && !m.startsWith(":")) {
            throw new Refused("unknown command");
        }
        String a = m.isEmpty() ? "" : m.substring(1);
        Set<Object> found = new LinkedHashSet<>();
        boolean paged = true;
        if (a.startsWith("?@")) {
            Long other = num(a.substring(2));
            need(other == null ? null : accounts.get(other), "no such account");
            found.add(personRoom(r.me(), other));
            paged = false;
        } else if (a.length() > 2 && a.startsWith("?") && a.endsWith("?")) {
            Like room = need(likes.get(num(a.substring(1, a.length() - 1))), "no such room");
            Long type = r.lng("type"), photoId = r.lng("photoid"), subtype = r.lng("subtype");
            found.addAll(where(chats.values(), c -> c.room == room.ID && (opt(c.Type, type) || type == 1)
                    && opt(c.PhotoID, photoId) && opt(c.SubType, subtype)));
            if (photoId != null) {
                // A round of a game's log (photoid) comes in play order, from "lastitemtime" on.
                List<Object> log = new ArrayList<>(found);
                log.sort((x, y) -> Long.compare(timeOf(x), timeOf(y)));
                Long last = r.lng("lastitemtime");
                found.clear();
                for (Object o : log) {
                    if ((last == null || timeOf(o) >= last) && found.size() < max(r)) {
                        found.add(o);
                    }
                }
                paged = false;
            }
        } else if (a.startsWith("?") && num(a.substring(1)) != null) {
            found.add(need(likes.get(num(a.substring(1))), "no such room"));
            paged = false;
        } else if (a.startsWith("^+") || a.startsWith("^-")) {
            r.me();
            Like room = need(likes.get(num(a.substring(2))), "no such room");
            if (room.Type >= 64 && room.Type <= 69) {
                room.Type = (room.Type & ~1) + (a.charAt(1) == '+' ? 1 : 0);
            }
            room.ModifyTime = now();
            found.add(room);
            paged = false;
        } else if (a.startsWith("+") || a.startsWith("-")) {
            found.add(joinCommand(id, a, r.me()));
            paged = false;
        } else if (a.startsWith("!")) {
            // ":!<contact>|<contact>|" invites the contacts (name, phones and e-mails) it names.
            Account me = r.me();
            for (String contact : a.substring(1).split("\\|")) {
                if (!contact.trim().isEmpty()) {
                    invitations.add(new String[]{String.valueOf(me.ID), contact.trim()});
                }
            }
        } else if (a.startsWith("@@")) {
            String q = a.lastIndexOf("&r") >= 0 ? a.substring(2, a.lastIndexOf("&r")) : a.substring(2);
            found.addAll(where(events.values(), e -> e.Type == 2 && matches(e, q)));
        } else if (a.startsWith("@")) {
            Long acc = num(a.substring(1));
            Account owner = acc == null ? null : accounts.get(acc);
            if (is(FOLLOWING, id) && owner != null) {
                found.addAll(followedProfiles(acc));
            } else if (is(FOLLOWERS, id) && owner != null) {
                for (Long follower : memberIds(owner.profileId)) {
                    addProfile(found, follower);
                }
            } else {
                // and the channels the account made under this one (its Channels entry)
                found.addAll(where(events.values(), e -> is(e.OriginalID, id) && is(e.AccountID, acc)));
                found.addAll(where(chats.values(), c -> is(c.FollowingID, id) && c.room == 0
                        && (is(c.AccountID, acc) || c.Type == 16 && is(c.OriginalID, acc))));
            }
        } else if (a.isEmpty() || "?+-@^!%".indexOf(a.charAt(0)) < 0) {
            contents(r, id, a.isEmpty() ? null : a.toLowerCase(), found);
        }
        JsonObject o = ok();
        o.addProperty("exptime", 1);
        o.add("auto", auto(paged ? page(new ArrayList<>(found), r) : new ArrayList<>(found), r.me));
        return o;
    }

    /**
     * ":" lists channel "id": its chats outside rooms, its child events, its rooms (in the chat
     * channel only those of the asker), what the asker forwarded to it and its members' profiles.
     * ":<tag>" finds the tag in the channel's chats and in any event.
     */
    private void contents(Req r, Long id, String tag, Set<Object> found) {
        found.addAll(where(chats.values(), c -> is(c.FollowingID, id) && c.room == 0
                && (tag == null || text(c.Title, c.Message, c.ExtraInfo).contains(tag))));
        found.addAll(where(events.values(), e -> tag == null ? is(e.OriginalID, id) && e.ID != id && e.Type != 2
                : text(e.DeviceName, e.Description, e.TransferInfo, e.Info).contains(tag)));
        if (tag != null || id == null) {
            return;
        }
        long me = r.me == null ? -1 : r.me.ID;
        found.addAll(where(likes.values(), l -> l.FollowingID == id && (id != CHAT_CHANNEL || isMember(l.ID, me))));
        for (Link k : links) {
            if (k.channel == id && k.accountId == me && find(k.itemId) != null) {
                found.add(find(k.itemId));
            }
        }
        for (Long acc : memberIds(id)) {
            addProfile(found, acc);
        }
    }

    /** ":+x"/":-x": x a room joins or leaves it; x a profile makes its account join or leave "id". */
    private Object joinCommand(Long id, String a, Account me) {
        boolean add = a.charAt(0) == '+';
        String rest = a.substring(1);
        int plus = rest.indexOf('+');
        if (plus >= 0) {
            // ":+<room>+@<account>|@<account>|"
            Like room = need(likes.get(num(rest.substring(0, plus))), "no such room");
            for (String part : rest.substring(plus + 1).split("\\|")) {
                Long acc = num(part.replace("@", ""));
                if (acc != null) {
                    join(add, room.ID, room.FollowingID, acc);
                }
            }
            return room;
        }
        Long x = num(rest);
        Like room = x == null ? null : likes.get(x);
        if (room != null) {
            join(add, room.ID, room.FollowingID, me.ID);
            // A poker room (type 69, subtype 50) is full with its second player: others watch it.
            if (add && room.Type == 69 && room.SubType == 50 && memberIds(room.ID).size() > 1) {
                room.Type = 68;
            }
            return room;
        }
        Ev e = need(x == null ? null : events.get(x), "no such item");
        if (e.Type != 2 || e.AccountID == 0 || id == null) {
            join(add, e.ID, e.ID, me.ID);
            return e;
        }
        if (likes.containsKey(id)) {
            join(add, id, likes.get(id).FollowingID, e.AccountID);
            return likes.get(id);
        }
        join(add, need(events.get(id), "no such channel").ID, id, e.AccountID);
        return events.get(id);
    }

    private Like personRoom(Account me, long other) {
        for (Like l : likes.values()) {
            if (l.FollowingID == CHAT_CHANNEL && (l.Type == 66 || l.Type == 67)
                    && (l.AccountID == me.ID && l.OriginalID == other || l.AccountID == other && l.OriginalID == me.ID)) {
                join(true, l.ID, CHAT_CHANNEL, me.ID); // back in, had it been left
                return l;
            }
        }
        Like l = newRoom(CHAT_CHANNEL, me, other, 67);
        l.FromID = 0;
        join(true, l.ID, CHAT_CHANNEL, other);
        return l;
    }

    /** The numeric conditions ("rank>=20", "originalid=1") of a ":@@" query hold for the event's fields. */
    private boolean matches(Ev e, String query) {
        JsonObject json = gson.toJsonTree(e).getAsJsonObject();
        Matcher m = Pattern.compile("(\\w+)\\s*(>=|<=|=)\\s*(-?[\\d.]+)").matcher(query);
        while (m.find()) {
            for (Map.Entry<String, JsonElement> f : json.entrySet()) {
                double have = f.getValue().isJsonPrimitive() && f.getValue().getAsJsonPrimitive().isNumber()
                        ? f.getValue().getAsDouble() : Double.NaN;
                double want = Double.parseDouble(m.group(3));
                if (f.getKey().equalsIgnoreCase(m.group(1)) && !(m.group(2).equals(">=") ? have >= want
                        : m.group(2).equals("<=") ? have <= want : have == want)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** discoverflag 4 and 7: the profile of account "keywords" (or profiles by name); others: event "keywords". */
    private JsonObject getDiscoverList(Req r) {
        Long flag = r.lng("discoverflag"), key = r.lng("keywords");
        String k = r.text("keywords").toLowerCase();
        List<Object> found = new ArrayList<>();
        if (is(4, flag) || is(7, flag)) {
            if (key != null) {
                addProfile(found, key);
            } else if (!k.isEmpty()) {
                found.addAll(where(events.values(), e -> e.Type == 2 && text(e.DeviceName, e.FirstName, e.LastName).contains(k)));
            }
        } else if (key != null && events.containsKey(key)) {
            found.add(events.get(key));
        }
        JsonObject o = ok();
        o.add("location", array(found, r.me));
        return o;
    }

    private JsonObject addEvent(Req r) {
        Account me = r.me();
        Long id = r.lng("id");
        Ev e;
        if (id == null) {
            e = stamp(new Ev(), 0, me);
            e.Type = 1;
            events.put(e.ID, e);
        } else if ((e = need(events.get(id), "no such event")).AccountID != me.ID) {
            throw new Refused("not your event");
        }
        int balance = e.CashPoints;
        set(e, r, EVENT_FIELDS);
        e.ModifyTime = now();
        if (me.profileId == e.ID) {
            e.CashPoints = balance; // an account's balance is not its own to set
            me.FirstName = e.FirstName;
            me.LastName = e.LastName;
            me.Sex = e.m_Sex;
            me.UpdateTime = e.ModifyTime;
        }
        JsonObject o = ok();
        o.add("event", out(e, me));
        return o;
    }

    private JsonObject deleteEvent(Req r) {
        Ev e = need(events.get(r.lng("id")), "no such event");
        if (e.AccountID != r.me().ID) {
            throw new Refused("not your event");
        }
        events.remove(e.ID);
        members.remove(e.ID);
        return ok();
    }

    private JsonObject forwardItem(Req r) {
        Account me = r.me();
        Ev channel = need(events.get(r.lng("id")), "no such channel");
        Long itemId = r.lng("itemid");
        need(find(itemId), "no such item");
        if (where(links, k -> k.channel == channel.ID && k.itemId == itemId && k.accountId == me.ID).isEmpty()) {
            Link k = new Link();
            k.channel = channel.ID;
            k.itemId = itemId;
            k.accountId = me.ID;
            links.add(k);
        }
        return ok();
    }

    /**
     * Allowed to the item's author (either party of a 1:1 room) and to the owner of its channel.
     * Itemtype 3 on a room leaves it, open to its members: the room goes with its last member.
     */
    private JsonObject deleteItem(Req r) {
        Account me = r.me();
        Long itemId = r.lng("itemid");
        Object item = need(find(itemId), "no such item");
        JsonObject j = gson.toJsonTree(item).getAsJsonObject();
        long other = item instanceof Like ? Math.abs(((Like) item).OriginalID) : 0;
        Ev ch = j.has("FollowingID") ? events.get(j.get("FollowingID").getAsLong()) : null;
        boolean leave = item instanceof Like && is(3, r.lng("itemtype"));
        if (leave ? !isMember(itemId, me.ID)
                : owner(item) != me.ID && other != me.ID && (ch == null || ch.AccountID != me.ID)) {
            throw new Refused("not allowed");
        }
        if (leave) {
            join(false, itemId, 0, me.ID);
            if (!memberIds(itemId).isEmpty()) {
                return okInt();
            }
        }
        chats.remove(itemId);
        likes.remove(itemId);
        comments.remove(itemId);
        events.remove(itemId);
        members.remove(itemId);
        comments.values().removeIf(c -> c.TargetID == itemId);
        links.removeIf(k -> k.itemId == itemId);
        return okInt();
    }

    /** rid > 0 adds the account of profile "id" to channel rid; rid < 0 removes it from -rid. */
    private JsonObject shareToFriend(Req r) {
        r.me();
        Ev profile = need(events.get(r.lng("id")), "no such profile");
        Long rid = need(profile.AccountID != 0 ? r.lng("rid") : null, "no such profile");
        Like room = likes.get(Math.abs(rid));
        if (room != null) {
            join(rid > 0, room.ID, room.FollowingID, profile.AccountID);
        } else {
            join(rid > 0, need(events.get(Math.abs(rid)), "no such channel").ID, Math.abs(rid), profile.AccountID);
        }
        return ok();
    }

    // ---- CommentProxy ----

    /** Comments on item "tid" (or, without tid, of type "type" in event "id"); type 7 lists members. */
    private JsonObject getCommentList(Req r) {
        Long id = r.lng("id"), tid = r.lng("tid"), type = r.lng("type");
        if (is(7, type)) {
            Map<Long, Comment> m = members.get(tid != null ? tid : id);
            return list("follow", m == null ? new ArrayList<>() : new ArrayList<>(m.values()), r);
        }
        return list("follow", where(comments.values(),
                c -> tid != null ? c.TargetID == tid : is(c.FollowingID, id) && opt(c.Type, type)), r);
    }

    private JsonObject addComment(Req r) {
        Account me = r.me();
        Long id = r.lng("id"), tid = r.lng("tid");
        if (tid != null) {
            need(find(tid), "no such item");
        }
        Comment c = stamp(new Comment(), id == null ? 0 : id, me);
        c.TargetID = tid == null ? 0 : tid;
        set(c, r, COMMENT_FIELDS);
        // Paying coins (19) or diamonds (20) takes the item's price off the payer's balance.
        if (c.CommentType == 19 || c.CommentType == 20) {
            JsonElement price = gson.toJsonTree(need(find(tid), "no such item")).getAsJsonObject().get("CashPoints");
            Ev profile = need(events.get(me.profileId), "no profile");
            int cost = price == null ? 0 : Math.max(0, price.getAsInt());
            if (cost > profile.CashPoints) {
                throw new Refused("not enough cash points");
            }
            profile.CashPoints -= cost;
        }
        comments.put(c.ID, c);
        // A like (2) or dislike (13) of an item moves its like count.
        Chat liked = chats.get(c.TargetID);
        if (liked != null && (c.CommentType == 2 || c.CommentType == 13)) {
            liked.VoteNumber = Math.max(0, liked.VoteNumber + (c.CommentType == 2 ? 1 : -1));
        }
        // Refusing (21) an AMA question negates its asker; answering it (22) links the answer chat.
        if (liked != null && c.CommentType == 21) {
            liked.AccountID = -Math.abs(liked.AccountID);
        } else if (liked != null && c.CommentType == 22) {
            liked.ReferenceID = c.ReferenceID;
            liked.FromID = me.ID;
        }
        JsonObject o = ok();
        o.add("item", out(c, me));
        return o;
    }

    /** Allowed to the comment's author and to the owner of its event or item. */
    private JsonObject deleteComment(Req r) {
        Account me = r.me();
        Comment c = need(comments.get(r.lng("cid")), "no such comment");
        if (c.AccountID != me.ID && owner(find(c.TargetID)) != me.ID && owner(events.get(c.FollowingID)) != me.ID) {
            throw new Refused("not allowed");
        }
        comments.remove(c.ID);
        return ok();
    }

    // ---- CommonProxy, PhotoProxy, QuizProxy ----

    /** The items this account paid for: targets of its pay-coins (19) and pay-diamonds (20) comments. */
    private JsonObject pdids(Req r) {
        Account me = r.me();
        Set<Long> ids = new LinkedHashSet<>();
        for (Comment c : comments.values()) {
            if (c.AccountID == me.ID && (c.CommentType == 19 || c.CommentType == 20)) {
                ids.add(c.TargetID);
            }
        }
        JsonObject o = ok();
        o.add("pdids", gson.toJsonTree(ids));
        return o;
    }

    private JsonObject setToken(Req r) {
        pushTokens.put(r.text("udid"), r.text("info"));
        if (r.me != null) {
            r.me.pushToken = r.text("info");
        }
        return ok();
    }

    private JsonObject ping(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("rg", 0);
        o.addProperty("ip", r.ip);
        return o;
    }

    private JsonObject purchase(Req r) {
        purchases.add(new String[]{String.valueOf(r.me().ID), r.str("sku"), r.str("qua"), r.str("tid"), r.str("aid")});
        return okInt();
    }

    /** getPhotoList: the chats of event "id" that carry a file; getQuizList: its quizzes (Type 50). */
    private JsonObject chatsAs(Req r, boolean photos) {
        Long id = r.lng("id");
        return list("follow", where(chats.values(),
                c -> is(c.FollowingID, id) && (photos ? !c.FileUrl.isEmpty() : c.Type == 50)), r);
    }

    // ---- UserProxy ----

    /** By e-mail and password, or by a social id "fbid" (not "0"), which makes the account on first use. */
    private JsonObject signIn(Req r) {
        String email = r.text("email"), fbid = r.text("fbid");
        if (fbid.isEmpty() || fbid.equals("0")) {
            Account a = need(byEmail(email), "no account with this e-mail");
            if (a.password == null || !a.password.equals(r.str("password"))) {
                throw new Refused("wrong password");
            }
            return signedIn(a);
        }
        for (Account a : accounts.values()) {
            if (fbid.equals(a.FBID)) {
                return signedIn(a);
            }
        }
        return signedIn(newAccount(email.isEmpty() ? fbid + "@social" : email, null, r, fbid));
    }

    /**
     * A phone number signs up in two steps: the first answers ret 10 with the PIN sent to the
     * phone, the second brings the PIN back.
     */
    private JsonObject signUp(Req r) {
        if (r.text("email").isEmpty() || r.text("password").isEmpty()) {
            throw new Refused("e-mail and password are needed");
        }
        String phone = r.text("email");
        if (phone.matches("\\+?\\d{5,}") && !r.text("pin").equals(pins.get(phone))) {
            // A PIN stays the one sent until the sign-up uses it.
            pins.putIfAbsent(phone, String.valueOf(1000 + new java.util.Random().nextInt(9000)));
            JsonObject o = new JsonObject();
            o.addProperty("ret", 10);
            o.addProperty("error", "a PIN was sent to " + phone);
            o.addProperty("pin", pins.get(phone));
            return o;
        }
        pins.remove(phone);
        return signedIn(newAccount(phone, r.str("password"), r, "0"));
    }

    private JsonObject signedIn(Account a) {
        int gid = ++lastGid;
        sessions.put(gid, a.ID);
        JsonObject o = okInt();
        o.addProperty("gid", gid);
        o.add("profile", gson.toJsonTree(a));
        return o;
    }

    /** A new account and its profile event (Type 2). */
    private Account newAccount(String email, String password, Req r, String fbid) {
        if (byEmail(email) != null) {
            throw new Refused("this e-mail is already registered");
        }
        Account a = new Account();
        a.ID = nextId();
        a.UserID = email;
        a.password = password;
        a.FirstName = r.text("firstname");
        a.LastName = r.text("lastname");
        a.NickName = r.text("nickname");
        a.HostPhotoUrl = r.text("hosturl");
        a.FBID = fbid;
        a.CreateTime = a.UpdateTime = now();
        accounts.put(a.ID, a);
        Ev p = stamp(new Ev(), 0, a);
        a.profileId = p.ID;
        p.Type = 2;
        p.DeviceName = displayName(a);
        p.HostPhotoUrl = a.HostPhotoUrl;
        events.put(p.ID, p);
        return a;
    }

    private JsonObject confirmFollow(Req r) {
        Account me = r.me();
        Long id = r.lng("id");
        boolean yes = "yes".equals(r.str("confirm"));
        if (id != null && likes.containsKey(id)) {
            join(yes, id, likes.get(id).FollowingID, me.ID);
        } else {
            join(yes, need(id == null ? null : events.get(id), "no such event").ID, id, me.ID);
        }
        return ok();
    }

    /** A new web sign-in code ("key"), as the web page that shows it as a QR code asks for one. */
    private JsonObject qrCode() {
        String key = java.util.UUID.randomUUID().toString();
        qrKeys.put(key, 0L);
        JsonObject o = ok();
        o.addProperty("key", key);
        return o;
    }

    /**
     * The code "key" a web page shows as a QR code to be signed in: asked without "gid" it is
     * checked, with the app's "gid" it signs the page in as that account. A code not issued or
     * used already, or a gid without a session, answers ret 99.
     */
    private JsonObject qrSignin(Req r) {
        String key = r.text("key");
        String error = !Objects.equals(qrKeys.get(key), 0L) ? "this code has expired"
                : r.str("gid") != null && r.me == null ? "not signed in" : null;
        if (error != null) {
            JsonObject o = new JsonObject();
            o.addProperty("ret", 99);
            o.addProperty("error", error);
            return o;
        }
        if (r.me != null) {
            qrKeys.put(key, r.me.ID);
        }
        return ok();
    }

    /** Names, password (the old one must match), e-mail, and the profile event's fields. */
    private JsonObject updateAccount(Req r) {
        Account me = r.me();
        String password = r.str("password"), email = r.str("email");
        if (password != null && !Objects.equals(me.password, r.str("oldpassword"))) {
            throw new Refused("wrong password");
        }
        if (email != null && (email.trim().isEmpty() || byEmail(email.trim()) != null && byEmail(email.trim()) != me)) {
            throw new Refused(email.trim().isEmpty() ? "e-mail is needed" : "this e-mail is already registered");
        }
        me.UserID = email == null ? me.UserID : email.trim();
        me.password = password == null ? me.password : password;
        Ev p = events.get(me.profileId);
        if (p != null) {
            set(p, r, PROFILE_FIELDS);
            me.FirstName = p.FirstName;
            me.LastName = p.LastName;
            me.Sex = p.m_Sex;
            p.DeviceName = displayName(me);
            p.ModifyTime = now();
        }
        me.UpdateTime = now();
        JsonObject o = okInt();
        o.add("profile", gson.toJsonTree(me));
        return o;
    }

    // ---- store helpers ----

    private long nextId() {
        return ++lastId;
    }

    /** A new record by the account: id, channel, owner, the owner's names and the times filled in. */
    private <T> T stamp(T rec, long channel, Account by) {
        long time = now();
        Object[] values = {"ID", nextId(), "FollowingID", channel, "AccountID", by.ID, "m_FirstName", by.FirstName,
                "m_LastName", by.LastName, "FirstName", by.FirstName, "LastName", by.LastName, "CreateTime", time,
                "ModifyTime", time, "TakenTime", time};
        for (int i = 0; i < values.length; i += 2) {
            Field f = field(rec, (String) values[i]);
            try {
                if (f != null) {
                    f.set(rec, values[i + 1]);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return rec;
    }

    /** Milliseconds, never the same twice, so paging by time skips nothing. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private void channel(long id, String title) {
        Ev e = new Ev();
        e.ID = id;
        e.Type = 1;
        e.DeviceName = title;
        e.CreateTime = e.ModifyTime = now();
        events.put(id, e);
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.UserID.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static String displayName(Account a) {
        String name = (a.FirstName + " " + a.LastName).trim();
        name = name.isEmpty() ? a.NickName : name;
        return name.isEmpty() && a.UserID.contains("@") ? a.UserID.substring(0, a.UserID.indexOf('@')) : name;
    }

    private Object find(Long id) {
        Object o = id == null ? null : chats.get(id);
        o = o != null || id == null ? o : likes.get(id);
        o = o != null || id == null ? o : events.get(id);
        return o != null || id == null ? o : comments.get(id);
    }

    private long owner(Object item) {
        return item == null ? -1 : gson.toJsonTree(item).getAsJsonObject().get("AccountID").getAsLong();
    }

    /** Adds the account to, or removes it from, the members of a room or event. */
    private void join(boolean join, long target, long channel, long account) {
        Account a = accounts.get(account);
        if (!join || a == null) {
            if (members.containsKey(target)) {
                members.get(target).remove(account);
            }
            return;
        }
        if (!members.containsKey(target)) {
            members.put(target, new LinkedHashMap<>());
        }
        if (!members.get(target).containsKey(account)) {
            Comment c = stamp(new Comment(), channel, a);
            c.Type = 7;
            c.TargetID = target;
            members.get(target).put(account, c);
        }
    }

    private boolean isMember(long target, long account) {
        return members.containsKey(target) && members.get(target).containsKey(account);
    }

    private List<Long> memberIds(long target) {
        return members.containsKey(target) ? new ArrayList<>(members.get(target).keySet()) : new ArrayList<>();
    }

    /** The profiles the account follows. */
    private List<Ev> followedProfiles(long account) {
        List<Ev> found = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Comment>> m : members.entrySet()) {
            Ev followed = events.get(m.getKey());
            if (followed != null && followed.Type == 2 && m.getValue().containsKey(account)) {
                found.add(followed);
            }
        }
        return found;
    }

    private void addProfile(Collection<Object> found, long account) {
        Account a = accounts.get(account);
        if (a != null && events.containsKey(a.profileId)) {
            found.add(events.get(a.profileId));
        }
    }

    private static <T> List<Object> where(Collection<T> items, Predicate<T> test) {
        List<Object> found = new ArrayList<>();
        for (T t : items) {
            if (test.test(t)) {
                found.add(t);
            }
        }
        return found;
    }

    /** The value is asked for and equal. */
    private static boolean is(long value, Long wanted) {
        return wanted != null && value == wanted;
    }

    /** The value is not asked for, or equal. */
    private static boolean opt(long value, Long wanted) {
        return wanted == null || value == wanted;
    }

    private static <T> T need(T value, String error) {
        if (value == null) {
            throw new Refused(error);
        }
        return value;
    }

    private static Long num(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            double[] d = geo(s);
            return d == null || d.length != 1 ? null : (long) d[0];
        }
    }

    /** Numbers separated by commas ("lat,lng[,radius]"), or null. */
    private static double[] geo(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        double[] v = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                v[i] = Double.parseDouble(parts[i].trim());
                if (Double.isNaN(v[i]) || Double.isInfinite(v[i])) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return v.length > 0 ? v : null;
    }

    private static String text(String... parts) {
        return String.join(" ", parts).toLowerCase();
    }

    private static String[] pairs(String spec) {
        return spec.replace('=', ' ').split(" ", -1);
    }

    private static boolean hasAny(Req r, String[] fields) {
        for (int i = 0; i < fields.length; i += 2) {
            if (r.p.containsKey(fields[i])) {
                return true;
            }
        }
        return false;
    }

    /** Copies the request parameters named in "fields" into the record's fields. */
    private static void set(Object rec, Req r, String[] fields) {
        for (int i = 0; i < fields.length; i += 2) {
            String v = r.str(fields[i]);
            try {
                if (v != null && fields[i + 1].isEmpty()) {
                    double[] g = geo(v);
                    for (int j = 0; g != null && g.length >= 2 && j < g.length && j < 3; j++) {
                        Field f = field(rec, new String[]{"Lat", "Log", "Radius"}[j]);
                        if (f != null) {
                            f.setDouble(rec, g[j]);
                        }
                    }
                } else if (v != null) {
                    Field f = field(rec, fields[i + 1]);
                    Long n = num(v);
                    if (f.getType() == String.class) {
                        f.set(rec, v);
                    } else if (n != null && f.getType() == long.class) {
                        f.setLong(rec, n);
                    } else if (n != null && f.getType() == int.class) {
                        f.setInt(rec, n.intValue());
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Field field(Object rec, String name) {
        try {
            Field f = rec.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    // ---- replies ----

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ret", true);
        return o;
    }

    private static JsonObject okInt() {
        JsonObject o = new JsonObject();
        o.addProperty("ret", 0);
        o.addProperty("error", "");
        return o;
    }

    private JsonObject list(String key, List<Object> items, Req r) {
        JsonObject o = ok();
        o.add(key, array(page(items, r), r.me));
        return o;
    }

    private static int max(Req r) {
        Long max = r.lng("maxcount");
        return max == null || max <= 0 ? 20 : max.intValue();
    }

    private static long timeOf(Object o) {
        return o instanceof Chat ? ((Chat) o).ModifyTime : o instanceof Ev ? ((Ev) o).ModifyTime
                : o instanceof Like ? ((Like) o).ModifyTime : ((Comment) o).CreateTime;
    }

    /**
     * Newest first, at most "maxcount" (20). "lastitemtime" > 0 pages to older items, < 0 (the
     * negated newest time the client has, plus one) asks for newer ones; "page" counts from 1.
     * Without a request the whole list comes back, newest first.
     */
    private static List<Object> page(List<Object> items, Req r) {
        items.sort((x, y) -> Long.compare(timeOf(y), timeOf(x)));
        if (r == null) {
            return items;
        }
        Long last = r.lng("lastitemtime"), page = r.lng("page");
        int max = max(r), skip = page != null && page > 1 ? (int) (page - 1) * max : 0;
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            long t = timeOf(o);
            if (out.size() == max) {
                break;
            } else if (last == null || (last <= 0 || t < last) && (last >= 0 || t >= -last)) {
                if (skip-- <= 0) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    private JsonArray array(List<Object> items, Account me) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            a.add(out(o, me));
        }
        return a;
    }

    /** Items sorted into the iCMD "auto" categories. */
    private JsonObject auto(List<Object> items, Account me) {
        JsonObject auto = new JsonObject();
        for (Object o : items) {
            String category = o instanceof Ev ? "location" : o instanceof Chat ? "chat"
                    : o instanceof Like ? "like" : "comment";
            if (!auto.has(category)) {
                auto.add(category, new JsonArray());
            }
            auto.getAsJsonArray(category).add(out(o, me));
        }
        return auto;
    }

    /** A record as JSON, with its counts and the asking account's flags filled in. */
    private JsonElement out(Object o, Account me) {
        long asker = me == null ? -1 : me.ID;
        if (o instanceof Chat) {
            Chat c = (Chat) o;
            c.CommentCount = where(comments.values(), m -> m.TargetID == c.ID).size();
            c.m_Like = where(comments.values(), m -> m.TargetID == c.ID && m.AccountID == asker && m.CommentType == 2)
                    .isEmpty() ? 0 : 1;
        } else if (o instanceof Ev) {
            Ev e = (Ev) o;
            e.TotalFollower = memberIds(e.ID).size();
            e.m_ConfirmFlag = isMember(e.ID, asker) ? (e.Type == 2 ? 2 : 1) : 0;
            e.TotalChat = where(chats.values(), c -> c.FollowingID == e.ID).size();
            e.TotalPhoto = where(chats.values(), c -> c.FollowingID == e.ID && !c.FileUrl.isEmpty()).size();
            Account owner = accounts.get(e.AccountID);
            if (owner != null && owner.profileId == e.ID) {
                e.TotalFollowing = followedProfiles(owner.ID).size();
            }
        } else if (o instanceof Like) {
            Like l = (Like) o;
            JsonObject j = gson.toJsonTree(l).getAsJsonObject();
            // A 1:1 room without a title is named after the other party.
            Account other = accounts.get(l.AccountID == asker ? l.OriginalID : l.AccountID);
            if (l.Title.isEmpty() && (l.Type == 66 || l.Type == 67) && other != null && me != null) {
                j.addProperty("Title", displayName(other));
            }
            return j;
        }
        return gson.toJsonTree(o);
    }

    String toJson(JsonElement e) {
        return gson.toJson(e);
    }

    /** Adds to the account's balance (its profile's CashPoints): for a test's own call only. */
    synchronized void giveCashPoints(long account, int amount) {
        events.get(accounts.get(account).profileId).CashPoints += amount;
    }

    /** The contacts the account invited (":!"). */
    synchronized List<String> invitations(long account) {
        List<String> found = new ArrayList<>();
        for (String[] i : invitations) {
            if (i[0].equals(String.valueOf(account))) {
                found.add(i[1]);
            }
        }
        return found;
    }

    /**
     * The YouTube videos that posts link to (watch?v=<id> or youtu.be/<id>) whose title or message
     * holds every word of q, newest post first, once each: {id, title}.
     */
    synchronized List<String[]> youtubeVideos(String q) {
        Pattern video = Pattern.compile("(?:youtube\\.com/watch\\?v=|youtu\\.be/)([\\w-]{11})");
        List<Chat> posts = new ArrayList<>(chats.values());
        Collections.reverse(posts);
        Map<String, String[]> found = new LinkedHashMap<>();
        for (Chat c : posts) {
            Matcher m = video.matcher(c.PageUrl);
            String text = (c.Title + " " + c.Message).toLowerCase(Locale.ROOT);
            boolean all = m.find();
            for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
                all &= text.contains(word);
            }
            if (all && !found.containsKey(m.group(1))) {
                found.put(m.group(1), new String[]{m.group(1), c.Title.isEmpty() ? c.Message : c.Title});
            }
        }
        return new ArrayList<>(found.values());
    }
}
