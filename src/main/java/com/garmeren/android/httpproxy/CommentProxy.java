/*
 * Sends comment create, delete and list requests to the HTTP API and mirrors comments in a local
 * ActiveAndroid store of Cache, Item and Relation rows. A Cache row is found by a key that
 * getCacheKey builds from the request pairs, and Relation rows link it to Item rows that hold each
 * comment as Gson JSON. cacheComment adds a comment under such a key, deleteComment drops its Item
 * and Relation once the server confirms, and getList either serves the linked items or fetches a
 * new list and stores it. Results are reported by setting ret, error and result on the callback
 * object and then calling its callback method.
 */
package com.garmeren.android.httpproxy;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Cache;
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
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton proxy for the comment actions of the HTTP API. Every request here is sent through
 * getNormalRequest(METHOD_GET, ...) and runs asynchronously, so callbacks fire on an OkHttp worker thread,
 * not on the caller's thread.
 */
public class CommentProxy extends BaseProxy {
    private static final String TAG = "CommentProxy";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CommentProxy instance;
    /**
     * Request parameter names for the pairs that callers pass to sendComment; sendComment itself
     * reads the pair named "pageurl", which matches PAGEURL.
     */
    public static final String MESSAGE = "message";
    public static final String REFERENCEID = "referenceid";
    public static final String PHOTOID = "photoid";
    public static final String PAGEURL = "pageurl";
    public static final String AUDIOURL = "audiourl";
    public static final String GEOCODE = "geocode";
    private CommentProxy()
    {
    }

    public static CommentProxy getInstance() {
        if (instance == null) {
            instance = new CommentProxy();
        }

        return instance;
    }
    /**
     * Stores one comment locally without any network call: it finds or creates the Cache row for a
     * getCommentList key, saves the comment as a new Item and links the two with a Relation. The
     * type argument is sent under the name "photoid" in the key pairs.
     */
    public void cacheComment(Long userid, Long itemid, Integer itemtype, Integer type, Comment comment)
    {
        List<NameValue> requestPairs = NameValue.list();
        requestPairs.add(new NameValue("action", "getCommentList"));
        requestPairs.add(new NameValue("type", itemtype));
        requestPairs.add(new NameValue("id", userid));
        requestPairs.add(new NameValue("tid", itemid));
        requestPairs.add(new NameValue("photoid", type));
        final String cacheKey = this.getCacheKey(requestPairs);
        Cache cache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Only a newly created Cache gets an expiry of now plus EXPIRE_TIME_DISCOVER; an existing
        // row keeps its old expiredTime, so adding a comment does not extend it.
        if (cache == null) {
            cache = new Cache();
            cache.key = cacheKey;
            cache.createTime = System.currentTimeMillis();
            cache.expiredTime = cache.createTime + Constant.EXPIRE_TIME_DISCOVER;
            cache.save();
        }

        // There is no lookup for an existing Item with the same comment id, so calling this twice
        // for one comment stores two Item rows.
        Item item = new Item();
        item.type = Item.ITEM_TYPE_COMMENT;
        item.id = comment.ID;
        item.content = new Gson().toJson(comment);
        item.createTime = System.currentTimeMillis();
        item.expiredTime = item.createTime + Constant.EXPIRE_TIME_DISCOVER;
        item.save();

        // The Relation uses the database ids of both rows, which is why the Cache and the Item are
        // saved before it is built.
        Relation relation = new Relation();
        relation.cacheId = cache.getDbId();
        relation.itemId = item.getDbId();
        relation.save();
    }

    /**
     * The caller's requestPairs list is changed by this method, because the fixed pairs are
     * appended to it before the request is built.
     */
    public Call sendComment(Long id, Long tid, Integer type, Integer commenttype, List<NameValue> requestPairs, final CommentCallback commentCallback)
    {
        // Final so the anonymous callback can read it later; if several "pageurl" pairs are
        // present, their values are joined into one string.
        final StringBuffer fileUrl = new StringBuffer();
        if (requestPairs!=null){
            for(NameValue nv : requestPairs){
                if(nv.name.equals("pageurl")){
                    if (nv.value!=null)
                        fileUrl.append(nv.value.toString());
                }
            }
        }
        requestPairs.add(new NameValue("action", "addComment"));
        requestPairs.add(new NameValue("id", id));
        requestPairs.add(new NameValue("tid", tid));
        requestPairs.add(new NameValue("type", type));
        requestPairs.add(new NameValue("commenttype", commenttype));
        Request request = this.getNormalRequest(METHOD_GET, requestPairs);
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // A transport failure reports ret 0 with the text "network error" and a null
                // comment.
                commentCallback.ret = 0;
                commentCallback.error = "network error";
                commentCallback.callback(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Comment info;
                ResponseBody body = response.body();
                // string() reads the whole body into memory; the finally block closes the body on
                // every path.
                String result = body.string();
                commentCallback.result = result;
                try {
                    JSONObject json = new JSONObject(result);
                    // A missing "ret" key makes getBoolean throw JSONException, which is reported
                    // as "data error" in the same way as ret false.
                    if (json.getBoolean("ret")) {
                        info = null;
                        // If the response has no "item", the call still counts as a success and
                        // the callback receives null.
                        if (json.has("item")) {
                            String content = json.get("item").toString();
                            info = gson.fromJson(content, Comment.class);
                            // Only runs when a page URL was supplied and an item came back; the
                            // sign of FollowingID is dropped, so -42 is passed as 42.
                            if (!TextUtils.isEmpty(fileUrl.toString())){
                                CommonProxy.getInstance().analyzeLegal(fileUrl.toString(),"comments", Math.abs(info.FollowingID.longValue()), info.ID);
                            }
                        }
                        commentCallback.ret = 1;
                        commentCallback.callback(info);
                    } else {
                        commentCallback.ret = 0;
                        commentCallback.error = "data error";
                        commentCallback.callback(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    commentCallback.ret = 0;
                    commentCallback.error = "data error";
                    commentCallback.callback(null);
                } finally {
                    body.close();
                }
            }
        });
        return call;
    }
    /**
     * The local Item and Relation are removed only after the server answers with ret true. Failure
     * paths set ret to 0 and never set error.
     */
    public Call deleteComment(Long userid,Long cid,final BaseCallback regCallback) {
        List<NameValue> requestPairs = NameValue.list();
        requestPairs.add(new NameValue("action", "deleteComment"));
        requestPairs.add(new NameValue("id", userid));
        requestPairs.add(new NameValue("cid", cid));
        Request request = this.getNormalRequest(METHOD_GET, requestPairs);
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call paramCall, IOException paramIOException) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call paramCall, Response paramResponse) throws IOException {
                ResponseBody body = paramResponse.body();
                String result = body.string();
                try {
                    JSONObject json = new JSONObject(result);
                    // Checking has("ret") first means a reply without that key counts as a failure
                    // instead of throwing.
                    if (json.has("ret") && json.getBoolean("ret")) {
                        // Matches the stored comment by its server id and the comment item type.
                        // executeSingle returns at most one row, so only one Relation pointing at
                        // the item is removed.
                        final Item item = new Select().from(Item.class).where("id=? and type=?", cid, Item.ITEM_TYPE_COMMENT).executeSingle();
                        if (item != null) {
                            Relation relation = new Select().from(Relation.class).where("itemid=?", item.getDbId()).executeSingle();
                            if (relation != null) {
                                relation.delete();
                            }
                        }

                        // The Relation is deleted before the Item it points to.
                        if (item != null) {
                            item.delete();
                        }
                        regCallback.ret = 1;
                        regCallback.callback();
                    } else {
                        regCallback.ret = 0;
                        regCallback.callback();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    regCallback.ret = 0;
                    regCallback.callback();
                }finally {
                    body.close();
                }
            }
        });
        return  call;
    }
    /**
     * maxCount is sent only when it is above zero and page only when it is non-null. Because these
     * pairs are part of the cache key, maxCount 0 and null give the same key, while each page or
     * lastitemtime gets its own Cache row.
     */
    public Call getList(Long id, Long tid, Integer type, Long lastitemtime, boolean fromServer, Integer maxCount, Integer page,final CommentListCallback commentListCallback)
    {
        List<NameValue> requestPairs = NameValue.list();
        requestPairs.add(new NameValue("action", "getCommentList"));
        requestPairs.add(new NameValue("type", type));
        requestPairs.add(new NameValue("id", id));
        requestPairs.add(new NameValue("tid", tid));
        requestPairs.add(new NameValue("lastitemtime", lastitemtime));
        if (maxCount!=null&&maxCount>0)
            requestPairs.add(new NameValue("maxcount", maxCount));
        if (page!=null)
            requestPairs.add(new NameValue("page", page));
        final String cacheKey = this.getCacheKey(requestPairs);
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Stays null when the list is served from the cache, so in that case the caller gets no
        // Call to cancel.
        Call result = null;
        // Fetch from the server unless a cache exists that is still valid (or we are offline) and no refresh is forced
        if(oldcache == null || (oldcache.expiredTime<=System.currentTimeMillis()&&SystemUtil.hasInternet(mContext))||fromServer)
        {
            Request request = this.getNormalRequest(METHOD_GET, requestPairs);
            Call call = client.newCall(request);
            result = call;
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call paramCall, IOException paramIOException) {
                    paramIOException.printStackTrace();
                    // When the network fails, any cached list is returned with ret 1 even if it
                    // has expired; ret 0 is reported only when there is no cache at all.
                    if(oldcache!=null)
                    {
                        commentListCallback.ret = 1;
                        List<Item> cache = DaoCore.getCacheItem(oldcache, null);
                        List<Comment> items = new ArrayList<Comment>();
                        for(Item item : cache)
                        {
                            Comment comment = gson.fromJson(item.content,Comment.class);
                            // Comments whose author is blocked for the current account are
                            // skipped; the absolute value of AccountID is checked, so -7 and 7
                            // match the same entry.
                            if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID,Math.abs(comment.AccountID)))
                            {
                                items.add(comment);
                            }
                        }
                        commentListCallback.callback(items);
                    }else
                    {
                        commentListCallback.ret = 0;
                        commentListCallback.error = "network error";
                        commentListCallback.callback(null);
                    }
                }

                @Override
                public void onResponse(Call paramCall, Response paramResponse) throws IOException {
                    ResponseBody body = paramResponse.body();
                    String result = body.string();
                    commentListCallback.result = result;
                    // Created outside the try so the callback below always receives a list. After
                    // a JSON error it is empty or holds the entries parsed before the failure,
                    // with ret 0.
                    List<Comment> items = new ArrayList<Comment>();
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONArray array;
                        // Each array entry is parsed twice: into a Relation to store and into a
                        // Comment to return. Blocked comments are still stored, but they are left
                        // out of the returned list.
                        List<Relation> relationList = new ArrayList<Relation>();
                        if (json.has("follow")) {
                            array = json.getJSONArray("follow");
                            for (int i = 0; i < array.length(); i++) {
                                String content = array.get(i).toString();
                                Relation relation = DaoCore.parseRelation(Item.ITEM_TYPE_COMMENT, content, Constant.EXPIRE_TIME_DISCOVER);
                                relationList.add(relation);
                                Comment comment = gson.fromJson(content,Comment.class);
                                if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID,Math.abs(comment.AccountID)))
                                {
                                    items.add(comment);
                                }
                            }
                        }
                        commentListCallback.ret = 1;
                        // Reached only when parsing succeeds; a reply without "follow" passes an
                        // empty relation list. The old Cache row, null if none exists, goes to
                        // DaoCore together with cacheKey.
                        DaoCore.saveCacheItem(cacheKey,oldcache,relationList,Constant.EXPIRE_TIME_DISCOVER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        commentListCallback.ret = 0;
                        commentListCallback.error = "data error";
                    }finally {
                        body.close();
                    }
                    commentListCallback.callback(items);
                }
            });
        }else if (oldcache != null) {
            // The cache path calls the callback at once on the caller's thread, before getList
            // returns, unlike the network path.
            commentListCallback.ret = 1;
            List<Item> cache = DaoCore.getCacheItem(oldcache, null);
            List<Comment> items = new ArrayList<Comment>();
            for(Item item : cache)
            {
                Comment comment = gson.fromJson(item.content,Comment.class);
                if(!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID,Math.abs(comment.AccountID)))
                {
                    items.add(comment);
                }
            }
            commentListCallback.callback(items);
        }
        return result;
    }
}
