/*
 * Fetches chats and their comments from the server and answers them through callbacks, using a
 * local database cache. Each method builds a NameValue list, turns it into a cache key with
 * getCacheKey, and looks up a Cache row. A row that is unexpired, or any row when there is no
 * internet, is answered from its stored Items; otherwise an async OkHttp call is enqueued.
 * Responses are parsed into Chat and Comment objects, and authors blocked for the current account
 * are filtered out. The raw JSON is saved as Relations through DaoCore.saveCacheItem, and on
 * network failure the code falls back to any stored row. Callbacks receive ret, error and result
 * fields before their callback method is invoked.
 */
package com.garmeren.android.httpproxy;

import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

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

public class ChatProxy extends BaseProxy {
    /**
     * These are parameter names used in the NameValue lists passed to chatApi.
     */
    public static final String PF = "pf";

    public static final String MESSAGE = "message";

    public static final String GEOCODE = "geocode";

    public static final String ADDRESS = "address";

    public static final String AUDIOURL = "audiourl";

    public static final String PAGEURL = "pageurl";

    public static final String FILEURL = "fileurl";

    public static final String TIMECOUNT = "timecount";

    @Deprecated
    public static final String POINTS = "points";

    public static final String CASHPOINTS = "cashpoints";

    public static final String ROOM = "room";

    public static final String FROMID = "fromid";
    public static final String ACCOUNTID = "accountid";
    public static final String TO = "to";
    public static final String TAKENTIME = "takentime";

    public static final String PHOTOID = "photoid";
    public static final String EXTRAINFO = "extrainfo";
    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";
    public static final String FOLLOWINGID = "followingid";
    public static final String TITLE = "title";
    public static final String VOTENUMBER = "votenumber";
    public static final String REFERENCEID = "referenceid";


    private static final String TAG = "ChatProxy";
    /**
     * The instance is created lazily inside the synchronized getInstance, so concurrent first
     * calls share one object.
     */
    private static ChatProxy instance;

    private ChatProxy(){
    }

    public static synchronized ChatProxy getInstance(){
        if(instance == null){
            instance = new ChatProxy();
        }
        return instance;
    }

    /**
     * Returns the enqueued Call, or null when the answer came from the cache. In that case the
     * callback has already run on the caller's thread.
     */
    public Call getList(Long id, Long room, Long lastTime, boolean nocache, final ChatListCallback chatListCallback) {
        Call call = null;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getChatList"));
        params.add(new NameValue("type", "1"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("room", room));
        params.add(new NameValue("lastitemtime", lastTime));

        // The key covers only these five parameters, and null values are skipped. For example,
        // lastTime == null gives a key without "lastitemtime".
        String cacheKey = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // The cache is used only when a row exists, nocache is false, and the row is unexpired or
        // the device is offline. nocache skips reading the cache but does not stop the fallback in
        // onFailure.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(mContext)) && !nocache) {
            chatListCallback.ret = 1;
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Chat> chats = new ArrayList<>();
            for (Item item : items) {
                Chat chat = gson.fromJson(item.content, Chat.class);
                // Blocked accounts are compared by the absolute AccountID, so an ID and its
                // negation match the same block entry.
                if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(chat.AccountID))) {
                    chats.add(chat);
                }
            }
            chatListCallback.callback(chats);
        } else{
            Request re = getNormalRequest(METHOD_GET,params);
            call = client.newCall(re);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Any stored row is served on failure, even an expired one and even when
                    // nocache was set. The error callback runs only when no row exists.
                    e.printStackTrace();
                    if (oldcache != null) {
                        chatListCallback.ret = 1;
                        List<Item> items = DaoCore.getCacheItem(oldcache, null);
                        List<Chat> chats = new ArrayList<>();
                        for (Item item : items) {
                            Chat chat = gson.fromJson(item.content, Chat.class);
                            if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(chat.AccountID))) {
                                chats.add(chat);
                            }
                        }
                        chatListCallback.callback(chats);
                    } else {
                        chatListCallback.ret = 0;
                        chatListCallback.error = "network error";
                        chatListCallback.callback(null);
                    }
                }

                // Runs on an OkHttp background thread, not on the caller's thread.
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    ResponseBody body = response.body();
                    String result = body.string();
                    chatListCallback.result = result;
                    List<Chat> chats = new ArrayList<>();

                    try{
                        JSONObject jobject = new JSONObject(result);
                        List<Relation> relations = new ArrayList<>();
                        // Relations are built for every entry, including blocked authors. The
                        // cache therefore holds the full list, and blocking is applied again
                        // whenever it is read.
                        if (jobject.has("follow")) {
                            JSONArray array = jobject.getJSONArray("follow");
                            for (int i = 0; i < array.length(); i++) {
                                String chatjson = array.get(i).toString();
                                relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, chatjson, Constant.EXPIRE_TIME_DISCOVER));
                                Chat chat = gson.fromJson(chatjson, Chat.class);
                                if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(chat.AccountID))) {
                                    chats.add(chat);
                                }
                            }
                        }
                        chatListCallback.ret = 1;
                        // Stores the relations under cacheKey, reusing oldcache when present, with
                        // the discover expiry.
                        DaoCore.saveCacheItem(cacheKey, oldcache, relations, Constant.EXPIRE_TIME_DISCOVER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        chatListCallback.ret = 0;
                        chatListCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    chatListCallback.callback(chats);
                }
            });
        }
        return call;
    }

    /**
     * Writes a chat into the local cache without a network call. The key is built from the same
     * kind of parameter list, with the geocode and np values null and therefore left out of the
     * key.
     */
    public void cacheChat(Long accountId, String msg, Chat chat){
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id",accountId));
        params.add(new NameValue("message",msg));
        params.add(new NameValue("geocode",null));
        params.add(new NameValue("type",1));
        params.add(new NameValue("np",null));

        String cacheKey = getCacheKey(params);
        Cache cache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();

        // A Cache row is created only when none exists. An existing row keeps its old expiry.
        if (cache == null) {
            cache = new Cache();
            cache.key = cacheKey;
            cache.createTime = System.currentTimeMillis();
            cache.expiredTime = cache.createTime + Constant.EXPIRE_TIME_DISCOVER;
            cache.save();
        }

        // The chat is stored as JSON in a new chat-type Item that expires after the discover
        // expiry time.
        Item item = new Item();
        item.type = Item.ITEM_TYPE_CHAT;
        item.id = chat.ID;
        item.content = new Gson().toJson(chat);
        item.createTime = System.currentTimeMillis();
        item.expiredTime = item.createTime + Constant.EXPIRE_TIME_DISCOVER;
        item.save();

        // The Relation links the cache row to the item by their database ids, which is how
        // DaoCore.getCacheItem later finds it.
        Relation relation = new Relation();
        relation.cacheId = cache.getDbId();
        relation.itemId = item.getDbId();
        relation.save();
    }

    /**
     * Uses a fresh empty list because chatApi appends to the list it is given.
     */
    public Call getChat(Long chatid, final ChatCallback chatCallback) {
        return chatApi(null,chatid,new ArrayList<NameValue>(),chatCallback);
    }

    public Call getChat(Long chatid, boolean nocache, final ChatCallback chatCallback) {
        Call call;

        if(nocache) {
            List<NameValue> params = NameValue.list();
            // The current-millisecond tmp value changes the cache key on each call, so the lookup
            // misses and the network is used. The response is still cached under that one-off key.
            params.add(new NameValue("tmp", System.currentTimeMillis()));
            call = chatApi(null, chatid,params,chatCallback);
        } else {
            call = chatApi(null, chatid,new ArrayList<NameValue>(),chatCallback);
        }

        return call;
    }

    /**
     * Returns the first chat-type Item with this id, whatever its expiry or cache row. It returns
     * null if there is none.
     */
    public Chat getLocalChat(Long chatId) {
        Item oldItem = new Select().from(Item.class).where("id=? and type=?", chatId,Item.ITEM_TYPE_CHAT).executeSingle();
        if(null != oldItem){
            return gson.fromJson(oldItem.content,Chat.class);
        }
        return null;
    }

    /**
     * Deletes only the Item rows; Relation rows that point at them are not touched here.
     */
    public void removeLocalChat(Long chatId){
        new Delete().from(Item.class).where("id=? and type=?",chatId, Item.ITEM_TYPE_CHAT).execute();
    }

    /**
     * The page URL is sent as the message. The request goes through chatApi with id set and cid
     * null, and POINTS is always the fixed string "48".
     */
    public Call newShareItem(Long id, Long referenceid, String title,String pageurl,Integer subtype, final ChatCallback chatCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue(REFERENCEID, referenceid));
        params.add(new NameValue(TITLE, title));
        params.add(new NameValue(MESSAGE, pageurl));
        params.add(new NameValue(TYPE, Chat.TYPE_SHARE));
        params.add(new NameValue(SUBTYPE, subtype));
        params.add(new NameValue(POINTS, "48"));

        return chatApi(id,null,params,chatCallback);
    }

    /**
     * params must be a mutable, non-null list, because action, id and cid are appended to it in
     * place. Returns null when the answer came from the cache.
     */
    public Call chatApi(Long id, Long cid, List<NameValue> params, final ChatCallback chatCallback){
        Call call = null;

        // Held in a final StringBuffer so the callback can read the page URL after the loop.
        final StringBuffer fileUrl = new StringBuffer();

        boolean cdn = false;
        if (params != null) {
            for (NameValue nv : params) {
                // A pageurl parameter is remembered so analyzeLegal can run after a successful
                // response.
                if (nv.name.equals(PAGEURL)) {
                    fileUrl.append(nv.value.toString());
                }
                // A photoid whose text starts with "-" sends the request to the CDN server. For
                // example, "-42" uses getCDNRequest, while "42" uses the normal site.
                if(nv.name.equals(PHOTOID) && null != nv.value && nv.value.toString().startsWith("-")){
                    cdn = true;
                }
            }
        }

        params.add(new NameValue("action", "addChat"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("cid", cid));

        // The key includes action and any non-null id or cid, so the same chat fetched with the
        // same parameters hits the same row.
        String cacheKey = getCacheKey(params);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // There is no nocache flag here; freshness is controlled only by what goes into the key.
        if (oldcache != null && (oldcache.expiredTime > System.currentTimeMillis() || !SystemUtil.hasInternet(mContext))) {
            chatCallback.ret = 1;
            loadCache(oldcache,chatCallback);
        } else {
            Request re;
            if(cdn){
                re = getCDNRequest(METHOD_GET,params);
            }else{
                re = getNormalRequest(METHOD_GET,params);
            }
            call = client.newCall(re);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (oldcache != null) {
                        chatCallback.ret = 1;
                        loadCache(oldcache,chatCallback);
                    } else {
                        chatCallback.ret = 0;
                        chatCallback.error = "network error";
                        chatCallback.callback(null,null);
                        // The cast selects the single-argument overload. Both overloads are always
                        // invoked, with the two-argument one first.
                        chatCallback.callback((Chat) null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    ResponseBody body = response.body();
                    String result = body.string();
                    chatCallback.result = result;
                    Chat chat = null;
                    List<Comment> comments = new ArrayList<>();

                    try{
                        JSONObject jobject = new JSONObject(result);
                        // A false "ret" field yields ret 0 with "Data error" and nothing is
                        // cached. The callbacks then receive a null chat and an empty comment
                        // list.
                        if(jobject.getBoolean("ret")) {
                            List<Relation> relations = new ArrayList<>();
                            Long exptime = Constant.EXPIRE_TIME_DISCOVER;
                            if(jobject.has("exptime")) {
                                // exptime is read as seconds and converted to milliseconds, so 600
                                // becomes 600000. Without it, the discover default applies.
                                exptime = jobject.getLong("exptime") * 1000;
                            }
                            if(jobject.has("item")) {
                                String chatjson = jobject.get("item").toString();
                                if(!TextUtils.isEmpty(chatjson)){
                                    // If parseRelation returns null, the item is neither cached
                                    // nor parsed, and chat stays null.
                                    Relation item = DaoCore.parseRelation(Item.ITEM_TYPE_CHAT, chatjson, exptime);
                                    if(null != item){
                                        relations.add(item);
                                        chat = gson.fromJson(chatjson, Chat.class);
                                        if(!TextUtils.isEmpty(fileUrl.toString())) {
                                            // Runs only when a page URL was passed. It receives
                                            // that URL, "itemcovers", the absolute FollowingID and
                                            // the new chat's ID.
                                            CommonProxy.getInstance().analyzeLegal(fileUrl.toString(),"itemcovers",Math.abs(chat.FollowingID),chat.ID);
                                        }
                                    }
                                }
                            }
                            if (jobject.has("follow")) {
                                JSONArray array = jobject.getJSONArray("follow");
                                for (int i = 0; i < array.length(); i++) {
                                    String commentjson = array.get(i).toString();
                                    // Comments are cached unfiltered, and blocked authors are
                                    // removed only from the list delivered.
                                    relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_COMMENT, commentjson, exptime));
                                    Comment comment = gson.fromJson(commentjson, Comment.class);
                                    if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID))) {
                                        comments.add(comment);
                                    }
                                }
                            }
                            chatCallback.ret = 1;
                            // Saved with the server-given expiry, so the next chatApi call with
                            // the same key is answered from the cache until then.
                            DaoCore.saveCacheItem(cacheKey, oldcache, relations, exptime);
                        }else{
                            chatCallback.ret = 0;
                            chatCallback.error = "Data error";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        chatCallback.ret = 0;
                        chatCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    // Both overloads run whether parsing succeeded or failed, after the body is
                    // closed.
                    chatCallback.callback(chat, comments);
                    chatCallback.callback(chat);
                }
            });
        }

        return call;
    }

    /**
     * Rebuilds the chat and comments from the Items linked to the row. If several chat items
     * exist, the last one wins. Comments by blocked authors are dropped, but the chat itself is
     * not filtered, and Items of other types are ignored.
     */
    public void loadCache(Cache oldcache,ChatCallback chatCallback){
        List<Item> items = DaoCore.getCacheItem(oldcache, null);
        Chat chat = null;
        List<Comment> comments = new ArrayList<>();
        for (Item item : items) {
            if(item.type == Item.ITEM_TYPE_CHAT) {
                chat = gson.fromJson(item.content, Chat.class);
            } else if(item.type == Item.ITEM_TYPE_COMMENT){
                Comment comment = gson.fromJson(item.content, Comment.class);
                if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(comment.AccountID))) {
                    comments.add(comment);
                }
            }
        }
        chatCallback.callback(chat, comments);
        chatCallback.callback(chat);
    }
}
