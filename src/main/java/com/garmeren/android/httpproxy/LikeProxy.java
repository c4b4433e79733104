/*
 * Handles "like" records and room chats through the server's action-based GET API, with local
 * ActiveAndroid tables acting as a cache. Like records are stored as JSON in Item rows found by id
 * and Item.ITEM_TYPE_LIKE. likeApi writes that row, and getLike reads it while it is unexpired or
 * the device is offline, otherwise asking EventProxy's command channel. removeCache,
 * getLikeInCache and resetLikeUnread read or rewrite the same row. Chats come from ChatMessage or
 * Temp rows, or from the server; getChatsFromServer saves new chats as ChatMessage rows, while
 * getSpecialChats keeps its results in a Cache entry through DaoCore. Callers get results through
 * the callback object, whose ret is set to 1 or 0 before callback runs, and the returned Call is
 * null whenever a cached answer was used.
 */
package com.garmeren.android.httpproxy;

import com.activeandroid.query.Select;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.ChatMessage;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.Temp;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeProxy extends BaseProxy {

    private static final String TAG = "LikeProxy";

    public static final String TYPE = "type";
    public static final String REFERENCEID = "referenceid";
    public static final String POINTS = "points";
    public static final String TITLE = "title";
    public static final String SUBTYPE = "subtype";
    public static final String EXTRAINFO = "extrainfo";
    public static final String CASHPOINTS = "cashpoints";
    public static final String ADDRESS = "address";
    public static final String AUDIOURL = "audiourl";
    public static final String TAKENTIME = "takentime";
    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from each building
     * one.
     */
    private static LikeProxy instance;

    private LikeProxy() {
    }

    public static synchronized LikeProxy getInstance() {
        if (instance == null) {
            instance = new LikeProxy();
        }
        return instance;
    }

    /**
     * Appends action, id and lid to the caller's params list, so that list is changed and must
     * accept additions. The result arrives later on OkHttp's callback thread, not the caller's
     * thread.
     */
    public Call likeApi(final Long eventId, final Long lid, List<NameValue> params, final LikeCallback likeCallback) {
        params.add(new NameValue("action", "addLike"));
        params.add(new NameValue("id", eventId));
        params.add(new NameValue("lid", lid));
        final Request request = getNormalRequest(METHOD_GET, params);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // No response text exists here, so result keeps whatever an earlier call left in
                // it.
                likeCallback.ret = 0;
                likeCallback.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ResponseBody body = response.body();
                // Reads the whole body as one string; the body can be consumed only once, so the
                // same text feeds both the result field and the JSON parse.
                final String result = body.string();
                likeCallback.result = result;
                try {
                    final JSONObject json = new JSONObject(result);
                    // A missing or non-boolean "ret" throws JSONException and ends in the catch
                    // branch with ret 0.
                    if (json.getBoolean("ret")) {
                        final JSONObject jsonobject = json.getJSONObject("item");
                        // Reusing a matching stored row makes save update it rather than insert a
                        // second like row; its id is then replaced by the server's "ID".
                        Item item = new Select().from(Item.class).where("id=? and type=?", eventId, Item.ITEM_TYPE_LIKE).executeSingle();
                        if (item == null) {
                            item = new Item();
                        }
                        item.id = jsonobject.getLong("ID");
                        item.content = jsonobject.toString();
                        item.createTime = System.currentTimeMillis();
                        // getLike treats the row as fresh until now plus EXPIRE_TIME_DISCOVER, and
                        // after that goes back to the network.
                        item.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                        item.type = Item.ITEM_TYPE_LIKE;
                        item.save();

                        // The Like is parsed from the same JSON text that was stored, so the
                        // callback and later cache reads see identical data.
                        final Like like = gson.fromJson(jsonobject.toString(), Like.class);
                        likeCallback.ret = 1;
                        likeCallback.callback(like);
                    } else {
                        likeCallback.ret = 0;
                        likeCallback.callback(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    likeCallback.ret = 0;
                    likeCallback.callback(null);
                } finally {
                    // Runs on every path out of the try block, including after a JSONException or
                    // an exception thrown by the callback itself.
                    body.close();
                }
            }
        });
        return call;
    }

    /**
     * Deleting the row forces the next getLike for this id onto the network, because no cached row
     * exists. The parameter is matched against the like row's id.
     */
    public void removeCache(Long roomId) {
        Item item = new Select().from(Item.class).where("id=? and type=?", roomId, Item.ITEM_TYPE_LIKE).executeSingle();
        if (item != null) {
            item.delete();
        }
    }

    /**
     * Uses channel Event.EVENT_CHAT, command prefix ":?" and no forced refresh. The other short
     * overloads fill in the same defaults for whatever they omit.
     */
    public Call getLike(Long likeId, final LikeCallback likeCallback) {
        return getLike(Event.EVENT_CHAT, likeId, ":?", false, likeCallback);
    }

    public Call getLike(Long likeId, boolean force, final LikeCallback likeCallback) {
        return getLike(Event.EVENT_CHAT, likeId, ":?", force, likeCallback);
    }

    public Call getLike(Long channelId, Long likeId, final LikeCallback likeCallback) {
        return getLike(channelId, likeId, ":?", false, likeCallback);
    }

    public Call getLike(Long channelId, Long likeId, String cmdPrex, final LikeCallback likeCallback) {
        return getLike(channelId, likeId, cmdPrex, false, likeCallback);
    }

    /**
     * The cache path calls likeCallback synchronously on the caller's thread and returns null. The
     * network path returns the command's Call and answers later.
     */
    public Call getLike(final Long channelId, final Long likeId, final String cmdPrex, boolean force, final LikeCallback likeCallback) {
        Call call = null;
        final Item oldItem = new Select().from(Item.class).where("id=? and type=?", likeId, Item.ITEM_TYPE_LIKE).executeSingle();
        // An unforced call uses the stored row when it has not expired, and also when there is no
        // internet, so offline callers may get stale data.
        if (!force && oldItem != null && (oldItem.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(mContext))) {
            likeCallback.ret = 1;
            final Like like = gson.fromJson(oldItem.content, Like.class);
            likeCallback.callback(like);
        } else {
            // The command text is the prefix followed by the id; for example ":?" and 42 give
            // ":?42". force is passed on to the command as well.
            call = EventProxy.getInstance().command(channelId, cmdPrex + likeId, null, null, force, new CommandCallback() {
                @Override
                public void callback() {
                    // error and result are copied from the CommandCallback's own fields so the
                    // caller sees the command's diagnostics.
                    likeCallback.error = error;
                    likeCallback.result = result;
                    // Only the first returned like is used; a successful command with an empty
                    // likes list is still reported as ret 0 with null.
                    if (ret == 1 && likes.size() > 0) {
                        likeCallback.ret = 1;
                        likeCallback.callback(likes.get(0));
                    } else {
                        likeCallback.ret = 0;
                        likeCallback.callback(null);
                    }
                }
            });
        }
        return call;
    }

    public Call getMembers(Long eventId, Long itemId, boolean force, CommentListCallback commentListCallback) {
        return getMembers(eventId, itemId, Comment.TYPE_MEMBER, force, commentListCallback);
    }

    /**
     * Delegates to CommentProxy's list request for the item, with the optional filters left null.
     * The two-argument overload asks for Comment.TYPE_MEMBER entries.
     */
    public Call getMembers(Long eventId, Long itemId, Integer type, boolean force, CommentListCallback commentListCallback) {
        return CommentProxy.getInstance().getList(eventId, itemId, type, null, force, null, null, commentListCallback);
    }

    /**
     * Returns the stored like even when it has expired, and null when no row exists; it never
     * touches the network.
     */
    public Like getLikeInCache(Long likeId) {
        final Item item = new Select().from(Item.class).where("id=? and type=?", likeId, Item.ITEM_TYPE_LIKE).executeSingle();
        if (item != null) {
            return gson.fromJson(item.content, Like.class);
        }
        return null;
    }

    /**
     * Rewrites only VoteNumber in the stored JSON and leaves expiredTime alone, so the row's
     * freshness is unchanged. When no row exists it does nothing.
     */
    public void resetLikeUnread(Long likeId) {
        final Item item = new Select().from(Item.class).where("id=? and type=?", likeId, Item.ITEM_TYPE_LIKE).executeSingle();
        if (item != null) {
            Like like = gson.fromJson(item.content, Like.class);
            like.VoteNumber = 0;
            String json = gson.toJson(like);
            item.content = json;
            item.save();
        }

    }

    public ChatMessage getLocalChatMessage(Long chatId) {
        return new Select().from(ChatMessage.class).where("id=?", chatId).executeSingle();
    }

    /**
     * Oldest first, because rows are ordered by time ascending, which getChatsFromServer fills
     * from each chat's ModifyTime. An empty list, never null, is returned when the room has no
     * rows.
     */
    public List<Chat> getLocalChatsInRoom(Long roomId) {
        final List<Chat> chats = new ArrayList<>();
        final List<ChatMessage> messages = new Select().from(ChatMessage.class).where("roomid=?", roomId).orderBy("time asc").execute();
        if (messages != null && messages.size() > 0) {
            for (ChatMessage msg : messages) {
                final Chat chat = gson.fromJson(msg.content, Chat.class);
                chats.add(chat);
            }
        }
        return chats;
    }

    public List<Chat> getTempChatsInRoom(Long followingId, Long roomId) {
        // Temp rows are matched on both the event and the room.
        final List<Temp> temps = new Select().from(Temp.class).where("eventid=? and roomid=?", followingId, roomId).execute();
        final List<Chat> list = new ArrayList<>();
        if (temps != null && temps.size() > 0) {
            // The host user is fetched once and passed to every parseChat call.
            final User host = UserProxy.getInstance().getHostUser();
            for (Temp temp : temps) {
                final Chat tempChat = temp.parseChat(host);
                // Every chat built from a Temp row is given state 2 before it is returned.
                tempChat.state = 2;
                list.add(tempChat);
            }
        }
        return list;
    }

    public Call getChatsFromServer(Long eventId, Long roomId, Long lastitemtime, ChatListCallback chatCallback) {
        final List<NameValue> params = NameValue.list();
        // The plain variant always sends type 1; the photo and subtype variants let the caller
        // choose type and add one extra filter.
        params.add(new NameValue("type", 1));
        final Call call = getChatsFromServer(eventId, roomId, lastitemtime, params, chatCallback);
        return call;
    }

    public Call getChatsFromServerByPhotoId(Long eventId, final Long roomId, int type, Long lastitemtime, int photoId, ChatListCallback chatCallback) {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", type));
        params.add(new NameValue("photoid", photoId));
        final Call call = getChatsFromServer(eventId, roomId, lastitemtime, params, chatCallback);
        return call;
    }

    public Call getChatsFromServerBySubtype(Long eventId, final Long roomId, int type, Long lastitemtime, int subtype, ChatListCallback chatCallback) {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", type));
        params.add(new NameValue("subtype", subtype));
        final Call call = getChatsFromServer(eventId, roomId, lastitemtime, params, chatCallback);
        return call;
    }

    /**
     * Adds the shared iCMD fields to the caller's params, which is why the wrappers pass a fresh
     * list. The message is ":?" plus roomId plus "?"; room 7 gives ":?7?". The server is asked for
     * at most 20 chats, relative to lastitemtime.
     */
    public Call getChatsFromServer(Long eventId, final Long roomId, Long lastitemtime, List<NameValue> params, final ChatListCallback chatCallback) {
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id", eventId));
        params.add(new NameValue("message", ":?" + roomId + "?"));
        params.add(new NameValue("maxcount", 20));
        params.add(new NameValue("lastitemtime", lastitemtime));

        final Request request = getNormalRequest(METHOD_GET, params);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                chatCallback.ret = 0;
                chatCallback.error = "network error";
                // On a network failure the callback gets an empty list rather than null, together
                // with error "network error".
                chatCallback.callback(new ArrayList<Chat>());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final okhttp3.ResponseBody body = response.body();
                final String result = body.string();
                chatCallback.result = result;
                final List<Chat> chats = new ArrayList<>();
                try {
                    final JSONObject jobject = new JSONObject(result);
                    if (jobject.getBoolean("ret")) {
                        // A successful reply without "auto" or "chat" still gives ret 1, with an
                        // empty list.
                        if (jobject.has("auto")) {
                            final JSONObject autoobject = jobject.getJSONObject("auto");
                            if (autoobject.has("chat")) {
                                final JSONArray jarray = autoobject.getJSONArray("chat");
                                for (int i = 0; i < jarray.length(); i++) {
                                    final JSONObject json = jarray.getJSONObject(i);
                                    final Chat chat = gson.fromJson(json.toString(), Chat.class);
                                    // The room's stored messages are reloaded for each incoming
                                    // chat, so a chat saved earlier in this loop is already seen
                                    // by later ones. A chat repeated within one response is
                                    // therefore stored only once.
                                    final List<ChatMessage> messages = new Select().from(ChatMessage.class).where("roomid=?", roomId).orderBy("time asc").execute();
                                    boolean known = false;
                                    if (messages != null) {
                                        for (ChatMessage massage : messages) {
                                            final Chat localChat = gson.fromJson(massage.content, Chat.class);
                                            // A chat whose id is null never matches a stored
                                            // message, so it is always saved.
                                            known |= chat.getId() != null && chat.getId().equals(localChat.getId());
                                        }
                                    }
                                    // A chat not stored yet is saved once; a stored one is kept.
                                    if (!known) {
                                        final ChatMessage msg = new ChatMessage();
                                        msg.id = chat.ID;
                                        msg.roomId = roomId;
                                        msg.content = json.toString();
                                        msg.time = chat.ModifyTime;
                                        msg.save();
                                    }
                                    // Chats already stored are still returned, so the list mirrors
                                    // the server's reply and not only new chats.
                                    chats.add(chat);
                                }
                            }
                        }
                        chatCallback.ret = 1;
                    } else {
                        chatCallback.ret = 0;
                        // If "error" is missing, getString throws and the catch branch replaces
                        // the error with "data error".
                        chatCallback.error = jobject.getString("error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    chatCallback.ret = 0;
                    chatCallback.error = "data error";
                } finally {
                    body.close();
                }
                // Called after the finally block on every response path. After a JSONException the
                // list still holds any chats parsed before the failure.
                chatCallback.callback(chats);
            }
        });
        return call;
    }

    public Call getSpecialChats(Long roomid, int type, int subtype, final ChatCallback chatCallback) {
        Call call = null;
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "addChat"));
        params.add(new NameValue("type", type));
        params.add(new NameValue("subtype", subtype));
        params.add(new NameValue("room", roomid));

        // The cache key is built from these four parameters alone, so identical type, subtype and
        // room requests share one Cache entry.
        final String cacheKey = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Same freshness rule as getLike: an unexpired entry, or any entry while offline, answers
        // synchronously and the method returns null.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(mContext))) {
            chatCallback.ret = 1;
            loadCache(oldcache, chatCallback);
        } else {
            final Request request = getNormalRequest(METHOD_GET, params);
            call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // A failed request falls back to the old entry even when it has expired,
                    // reporting ret 1.
                    if (oldcache != null) {
                        chatCallback.ret = 1;
                        loadCache(oldcache, chatCallback);
                    } else {
                        chatCallback.ret = 0;
                        chatCallback.error = "network error";
                        chatCallback.callback(null, null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final ResponseBody body = response.body();
                    final String result = body.string();
                    chatCallback.result = result;
                    final List<Chat> chats = new ArrayList<>();
                    try {
                        final JSONObject jobject = new JSONObject(result);
                        final List<Relation> relations = new ArrayList<>();
                        Long exptime = Constant.EXPIRE_TIME_DISCOVER;
                        if (jobject.has("exptime")) {
                            // The server gives exptime in seconds, converted here to milliseconds;
                            // for example 300 becomes 300000. Without it EXPIRE_TIME_DISCOVER is
                            // used.
                            exptime = jobject.getLong("exptime") * 1000;
                        }
                        if (jobject.has("items")) {
                            final JSONArray array = jobject.getJSONArray("items");
                            for (int i = 0; i < array.length(); i++) {
                                final String chatjson = array.get(i).toString();
                                // Each raw item is kept as an ITEM_TYPE_CHAT relation for the
                                // cache and also parsed as a Chat for the callback.
                                final Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, chatjson, exptime);
                                relations.add(relation);
                                final Chat chat = gson.fromJson(chatjson, Chat.class);
                                chats.add(chat);
                            }
                        }
                        chatCallback.ret = 1;
                        // Reached only after every item has parsed, so a JSONException skips it
                        // and leaves the previous cache entry as it was.
                        DaoCore.saveCacheItem(cacheKey, oldcache, relations, exptime);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        chatCallback.ret = 0;
                        chatCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    chatCallback.callback(chats);
                }
            });
        }
        return call;
    }

    /**
     * Sets no ret itself, so callers set ret 1 before calling it. Items of any other type linked
     * to the entry are skipped.
     */
    public void loadCache(Cache oldcache, final ChatCallback chatCallback) {
        final List<Item> items = DaoCore.getCacheItem(oldcache, null);
        final List<Chat> chats = new ArrayList<>();
        for (Item item : items) {
            if (item.type == Item.ITEM_TYPE_CHAT) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                chats.add(chat);
            }
        }
        chatCallback.callback(chats);
    }
}
