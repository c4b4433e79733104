/*
 * Acts as the client for the event and command endpoints. Each public method builds a NameValue
 * parameter list, turns it into an OkHttp request through the inherited helpers, enqueues it and
 * reports through a callback object. The callback's ret (1 or 0), error and result fields are set
 * before callback() is invoked. The two list reads, getList and command, first derive a cache key
 * from their parameters and may answer from the local Cache, Relation and Item tables without any
 * request. In that case the callback runs on the caller's thread and the returned Call is null;
 * network answers arrive on OkHttp's dispatcher threads and are written back through DaoCore.
 * Single-event fetches store the event JSON as an Item row, and the delete operations remove the
 * matching Item and Relation rows once the server confirms.
 */
package com.garmeren.android.httpproxy;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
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

public class EventProxy extends BaseProxy {
    public static final String TITLE = "title";
    public static final String INFO = "info";
    public static final String DESCRIPTION = "description";
    public static final String GEOCODE = "geocode";
    public static final String COVERURL = "coverurl";
    public static final String HOSTPHOTOURL = "hostphotourl";
    public static final String POSTPHOTOFLAG = "postphotoflag";
    public static final String STARTUP = "startup";
    public static final String RANK = "rank";
    public static final String WEEKENDFLAG = "weekendflag";
    public static final String CASHPOINTS = "cashpoints";
    public static final String PHONE = "phone";
    public static final String ADDRESS = "address";
    public static final String POINTS = "points";
    public static final String TRANSFERINFO = "transferinfo";
    public static final String ACTIONURL = "actionurl";
    public static final String ORIGINALID = "originalid";
    public static final String FROMID = "fromid";
    private static final String TAG = "EventProxy";

    /**
     * Lazily created shared instance; all callers share the inherited client, gson and context
     * through it.
     */
    private static EventProxy instance;

    private EventProxy() {
    }

    /**
     * Synchronized so two threads calling this for the first time cannot each construct an
     * instance.
     */
    public synchronized static EventProxy getInstance() {
        if (instance == null) {
            instance = new EventProxy();
        }
        return instance;
    }

    /**
     * Fetches a single event from a full URL rather than from action parameters; parsing, local
     * storage and callback handling are done by executeEventApi with no existing row to update.
     */
    public Call eventApi(String apiUrl, final EventCallback eventCallback) {
        Request request = getUrlRequest(apiUrl);
        Call call = client.newCall(request);
        executeEventApi(null, call, request, eventCallback);
        return call;
    }

    /**
     * Shared by both eventApi overloads. A success needs "ret" to be true and an "event" object;
     * that object is stored as an event-type Item expiring EXPIRE_TIME_DISCOVER after now and is
     * then delivered as an Event with ret 1. Every other outcome, whether a network failure, ret
     * false or malformed JSON, ends with ret 0 and a null Event.
     */
    private void executeEventApi(final Long eventId, Call call, Request request, final EventCallback eventCallback) {
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                eventCallback.ret = 0;
                eventCallback.callback((Event) null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw body is kept in eventCallback.result before parsing, so callers can
                // inspect it even when parsing fails.
                ResponseBody body = response.body();
                String result = body.string();
                eventCallback.result = result;
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("ret")) {
                        JSONObject jsonobject = json.getJSONObject("event");
                        Item item = null;
                        // When an id is known, the existing event row is loaded so that save()
                        // updates it instead of inserting a second row for the same event.
                        if (eventId != null) {
                            item = new Select().from(Item.class).where("id=? and type=?", eventId, Item.ITEM_TYPE_EVENT).executeSingle();
                        }
                        if (item == null) {
                            item = new Item();
                        }
                        item.id = jsonobject.getLong("ID");
                        item.content = jsonobject.toString();
                        item.createTime = System.currentTimeMillis();
                        item.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                        item.type = Item.ITEM_TYPE_EVENT;
                        item.save();

                        Event event = gson.fromJson(jsonobject.toString(), Event.class);
                        eventCallback.ret = 1;
                        eventCallback.callback(event);
                        // Returning here still runs the finally block, so the body is closed
                        // before the failure path below is skipped.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    body.close();
                }
                eventCallback.ret = 0;
                eventCallback.callback((Event) null);
            }
        });
    }

    /**
     * Loads the discover list. Flag 4 adds subkey=2, and getEvent uses flag 3 with an event id as
     * keyword. The cache key covers every parameter, so each flag and keyword combination has its
     * own cache entry.
     */
    public Call getList(String keyword, int discoverflag, boolean fromServer, final EventCallback eventCallback) {
        Call call = null;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getDiscoverList"));
        params.add(new NameValue("discoverflag", discoverflag));
        if (discoverflag == 4) {
            params.add(new NameValue("subkey", 2));
        }
        params.add(new NameValue("keywords", keyword));
        final String cacheKey = getCacheKey(params);

        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // A cached list is served when it has not expired, or when the device has no internet even
        // if it has expired, but never when fromServer is true. For example, an expired entry
        // while offline is still delivered with ret 1 and no request is sent.
        if (oldcache != null
                && (oldcache.expiredTime > System.currentTimeMillis() || (!SystemUtil.hasInternet(mContext)))
                && !fromServer) {
            eventCallback.ret = 1;
            // Each cached Item holds one event's JSON, which is turned back into an Event in cache
            // order.
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            List<Event> events = new ArrayList();
            for (Item item : items) {
                Event event = gson.fromJson(item.content, Event.class);
                events.add(event);
            }
            eventCallback.callback(events);
        } else {
            Request request = getNormalRequest(METHOD_GET, params);
            call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // On a network failure a stale cache entry, if one exists, is delivered as a
                    // success with ret 1 instead of an error.
                    if (oldcache != null) {
                        eventCallback.ret = 1;
                        List<Item> items = DaoCore.getCacheItem(oldcache, null);
                        List<Event> events = new ArrayList();
                        for (Item item : items) {
                            Event event = gson.fromJson(item.content, Event.class);
                            events.add(event);
                        }
                        eventCallback.callback(events);
                    } else {
                        eventCallback.ret = 0;
                        eventCallback.error = "network error";
                        eventCallback.callback((List<Event>) null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    String result = body.string();
                    eventCallback.result = result;
                    // The list is created before parsing, so a JSON error part-way through still
                    // passes on the events parsed so far, with ret 0.
                    List<Event> events = new ArrayList();
                    try {
                        JSONObject jobject = new JSONObject(result);
                        List<Relation> relations = new ArrayList();
                        // A response without a "location" array is treated as an empty list, which
                        // is cached and delivered with ret 1.
                        if (jobject.has("location")) {
                            JSONArray array = jobject.getJSONArray("location");
                            for (int i = 0; i < array.length(); i++) {
                                String eventjson = array.get(i).toString();
                                // Each element yields both a Relation for the cache table and an
                                // Event for the callback, so the cached entry and the delivered
                                // list keep the same order.
                                relations.add(DaoCore.parseRelation(Item.ITEM_TYPE_EVENT, eventjson, Constant.EXPIRE_TIME_DISCOVER));
                                Event event = gson.fromJson(eventjson, Event.class);
                                events.add(event);
                            }
                        }
                        eventCallback.ret = 1;
                        // Saving happens only after the whole array parsed; a JSONException skips
                        // it, leaving the previous cache entry in place.
                        DaoCore.saveCacheItem(cacheKey, oldcache, relations, Constant.EXPIRE_TIME_DISCOVER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        eventCallback.ret = 0;
                        eventCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    eventCallback.callback(events);
                }
            });
        }
        return call;
    }

    /**
     * Sends an addEvent request. The action and id are appended to the caller's own params list,
     * so that list is changed by this call. Passing eventId lets executeEventApi update the stored
     * row for this event.
     */
    public Call eventApi(Long eventId, List<NameValue> params, final EventCallback eventCallback) {
        Call call = null;
        params.add(new NameValue("action", "addEvent"));
        params.add(new NameValue("id", eventId));
        Request request = getNormalRequest(METHOD_GET, params);
        executeEventApi(eventId, call, request, eventCallback);
        return call;
    }

    /**
     * Asks the server to delete an event. The local copy is removed only after a "ret" of true.
     */
    public Call deleteEvent(final Long eventId, final BaseCallback delCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "DeleteEvent"));
        params.add(new NameValue("id", eventId));

        Request request = getNormalRequest(METHOD_GET, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                delCallback.ret = 0;
                delCallback.error = "network error";
                delCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("ret")) {
                        // Only the event-type Item with this server id is removed, together with
                        // the first Relation pointing at it. If no local row exists, the delete
                        // still counts as successful.
                        Item item = new Select().from(Item.class).where("id=? and type=?", eventId, Item.ITEM_TYPE_EVENT).executeSingle();
                        if (item != null) {
                            Relation relation = new Select().from(Relation.class).where("itemid=?", item.getDbId()).executeSingle();
                            if (relation != null) {
                                relation.delete();
                            }
                            item.delete();
                        }
                        delCallback.ret = 1;
                    } else {
                        delCallback.ret = 0;
                        delCallback.error = "data error";
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                    delCallback.ret = 0;
                    delCallback.error = "data error";
                } finally {
                    body.close();
                }
                delCallback.callback();
            }
        });
        return call;
    }

    public Call getEvent(Long eventId, EventCallback eventCallback) {
        return getEvent(eventId, false, eventCallback);
    }

    /**
     * The force flag maps to getList's fromServer, so true skips the cache lookup.
     */
    public Call getEvent(Long eventId, boolean force, final EventCallback eventCallback) {
        // An event is fetched as a discover list with flag 3 and the id as keyword; only the first
        // result is delivered, and if the list is null or empty the callback gets null with ret 0.
        Call call = getList(eventId != null ? eventId.toString() : "", 3, force, new EventCallback() {
            @Override
            public void callback(List<Event> events) {
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;
                    if (events != null && events.size() > 0) {
                        eventCallback.callback(events.get(0));
                    } else {
                        eventCallback.ret = 0;
                        eventCallback.callback((Event) null);
                    }
                }
            }
        });
        return call;
    }

    /**
     * Drops the cached command result for one parameter set. Relations are removed by the cache
     * row's database id first, and then the cache row itself is removed.
     */
    public void clearCommand(Long id, String command, String geocode, Long lastitemtime) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("message", command));
        params.add(new NameValue("geocode", geocode));
        params.add(new NameValue("type", 1));
        params.add(new NameValue("lastitemtime", lastitemtime));

        String cacheKey = getCacheKey(params);
        Cache cache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        new Delete().from(Relation.class).where("cacheid=?", cache.getDbId()).execute();
        cache.delete();
    }

    /**
     * Variant with no lastitemtime and no np value. It passes maxCount through and lets a fresh
     * cache entry answer.
     */
    public Call nagCommand(Long id, String command, String geocode, Integer maxCount, CommandCallback cmdCallback) {
        return command(id, command, geocode, null, null, maxCount, false, cmdCallback);
    }

    /**
     * The overloads below default maxCount to 20 and differ only in whether np or force is
     * supplied.
     */
    public Call command(Long id, String command, String geocode, Long lastitemtime, CommandCallback cmdCallback) {
        return command(id, command, geocode, lastitemtime, null, 20, false, cmdCallback);
    }

    public Call command(Long id, String command, String geocode, Long lastitemtime, Integer nt, CommandCallback cmdCallback) {
        return command(id, command, geocode, lastitemtime, nt, 20, false, cmdCallback);
    }

    public Call command(Long id, String command, String geocode, Long lastitemtime, boolean force, CommandCallback cmdCallback) {
        return command(id, command, geocode, lastitemtime, null, 20, force, cmdCallback);
    }

    /**
     * Main iCMD request. It returns entries grouped by item type through
     * cmdCallback.getList(type), leaving out entries whose account (by absolute id) CacheMap
     * reports as blocked for the current account.
     */
    public Call command(Long id, String command, String geocode, final Long lastitemtime, Integer nt, Integer maxCount, boolean force, final CommandCallback cmdCallback) {
        Call call = null;
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "iCMD"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("message", command));
        params.add(new NameValue("geocode", geocode));
        params.add(new NameValue("maxcount", maxCount));
        params.add(new NameValue("type", 1));
        params.add(new NameValue("np", nt));
        final String cacheKey;
        // A negative lastitemtime forces a network request and builds the key before lastitemtime
        // is added. As a result, -1 and -5 share one cache entry, while 100 and 200 each get their
        // own key because lastitemtime is part of it.
        if (lastitemtime != null && lastitemtime < 0) {
            force = true;
            cacheKey = getCacheKey(params);
            params.add(new NameValue("lastitemtime", lastitemtime));
        } else {
            params.add(new NameValue("lastitemtime", lastitemtime));
            cacheKey = getCacheKey(params);
        }
        final Cache oldcache = new Select().from(Cache.class).where("key=?", cacheKey).executeSingle();
        // Unlike getList, an expired entry is never served here, even offline; only a cached entry
        // that has not expired and is not forced avoids the request.
        if (!force && oldcache != null && oldcache.expiredTime > System.currentTimeMillis()) {
            List<Item> items = DaoCore.getCacheItem(oldcache, null);
            for (Item item : items) {
                // Item.ITEM_CLASS is indexed by the stored type, so each cached row is parsed into
                // its own Entry subclass.
                Entry entry = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type.intValue()]);
                if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(entry.getAccountId()))) {
                    cmdCallback.getList(item.type).add(entry);
                }
            }
            cmdCallback.ret = 1;
            cmdCallback.callback();
        } else {
            Request request = getNormalRequest(METHOD_GET, params);
            call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    if (oldcache != null) {
                        cmdCallback.ret = 1;
                        // For a negative lastitemtime the fallback reports ret 1 but adds no
                        // cached entries, so the caller receives empty lists.
                        if (lastitemtime == null || lastitemtime >= 0) {
                            List<Item> items = DaoCore.getCacheItem(oldcache, null);
                            for (Item item : items) {
                                Entry entry = (Entry) gson.fromJson(item.content, Item.ITEM_CLASS[item.type.intValue()]);
                                if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(entry.getAccountId()))) {
                                    cmdCallback.getList(item.type).add(entry);
                                }
                            }
                        }
                        cmdCallback.callback();
                    } else {
                        cmdCallback.ret = 0;
                        cmdCallback.error = "network error";
                        cmdCallback.callback();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    String result = body.string();
                    cmdCallback.result = result;
                    try {
                        JSONObject jobject = new JSONObject(result);
                        // Success needs a "ret" key that is true. Otherwise the server's "error"
                        // text, or an empty string, is passed on with ret 0.
                        if (jobject.has("ret") && jobject.getBoolean("ret")) {
                            List<Relation> relations = new ArrayList();
                            Long exptime = Constant.EXPIRE_TIME_DISCOVER;
                            // A positive server "exptime" is in seconds and is converted to
                            // milliseconds; for example 300 gives 300000. Zero, a negative value
                            // or a missing field keeps EXPIRE_TIME_DISCOVER.
                            if (jobject.has("exptime") && jobject.getLong("exptime") > 0) {
                                exptime = jobject.getLong("exptime") * 1000L;
                            }
                            // Entries arrive under "auto", grouped by category name. Categories
                            // are visited in Item.ITEM_CATEGORY order, and each name maps to an
                            // item type that picks the Entry class.
                            if (jobject.has("auto")) {
                                JSONObject autoobject = jobject.getJSONObject("auto");
                                for (String category : Item.ITEM_CATEGORY) {
                                    if (autoobject.has(category)) {
                                        JSONArray jarray = autoobject.getJSONArray(category);
                                        for (int j = 0; j < jarray.length(); j++) {
                                            int itemType = Item.getItemTypeByName(category);
                                            JSONObject json = jarray.getJSONObject(j);
                                            Entry entry = (Entry) gson.fromJson(json.toString(), Item.ITEM_CLASS[itemType]);

                                            Relation relation = new Relation();
                                            Item item = new Item();
                                            item.id = json.getLong("ID");
                                            item.content = json.toString();
                                            item.createTime = System.currentTimeMillis();
                                            item.expiredTime = System.currentTimeMillis() + exptime;
                                            // The relation is added before its item is fully
                                            // filled in. This is harmless because the list holds a
                                            // reference that is completed on the next lines.
                                            relations.add(relation);

                                            item.type = itemType;
                                            relation.item = item;

                                            // Blocked entries are still cached through their
                                            // relation; they are only kept out of the delivered
                                            // lists.
                                            if (!CacheMap.isBlocked(mContext, AppConfiguration.get().ACCOUNT_ID, Math.abs(entry.getAccountId()))) {
                                                cmdCallback.getList(itemType).add(entry);
                                            }
                                        }
                                    }
                                }
                            }
                            // Negative lastitemtime results are saved through the overload taking
                            // false as its first argument, under the key built without
                            // lastitemtime.
                            if (lastitemtime != null && lastitemtime < 0) {
                                DaoCore.saveCacheItem(false, cacheKey, oldcache, relations, exptime);
                            } else {
                                DaoCore.saveCacheItem(cacheKey, oldcache, relations, exptime);
                            }
                            cmdCallback.ret = 1;
                        } else {
                            cmdCallback.ret = 0;
                            cmdCallback.error = jobject.has("error") ? jobject.getString("error") : "";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cmdCallback.ret = 0;
                        cmdCallback.error = "data error";
                    } finally {
                        body.close();
                    }
                    cmdCallback.callback();
                }
            });
        }
        return call;
    }

    /**
     * Forwards an item of the given type to the target id with timer and linkto fixed at 0.
     * Success is reported only for a "ret" that is true; a failure sets ret 0 without an error
     * text.
     */
    public Call forwardItem(Long id, Long itemid, Integer itemType, final BaseCallback regCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "ForwardItem"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("itemid", itemid));
        params.add(new NameValue("itemtype", itemType));
        params.add(new NameValue("timer", 0));
        params.add(new NameValue("linkto", 0));
        Request request = getNormalRequest(METHOD_GET, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("ret") && obj.getBoolean("ret")) {
                        regCallback.ret = 1;
                        regCallback.callback();
                        return;
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                } finally {
                    body.close();
                }
                regCallback.ret = 0;
                regCallback.callback();
            }
        });
        return call;
    }

    /**
     * Unlike the other actions, success here is a "ret" read as the integer 0.
     */
    public Call deleteItem(final Long itemid, final Integer itemtype, final BaseCallback regCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "DeleteItem"));
        params.add(new NameValue("itemid", itemid));
        params.add(new NameValue("itemtype", itemtype));
        Request request = getNormalRequest(METHOD_GET, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                regCallback.ret = 0;
                regCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("ret") && obj.getInt("ret") == 0) {
                        // The local lookup uses Item.ITEM_TYPE_CHAT rather than the itemtype
                        // argument. The matching row and its first Relation are deleted before
                        // success is reported.
                        Item event = new Select().from(Item.class).where("id=? and type=?", itemid, Item.ITEM_TYPE_CHAT).executeSingle();
                        if (event != null) {
                            Relation relation = new Select().from(Relation.class).where("itemid=?", event.getDbId()).executeSingle();
                            if (relation != null) {
                                relation.delete();
                            }
                            event.delete();
                        }
                        regCallback.ret = 1;
                        regCallback.callback();
                        return;
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                } finally {
                    body.close();
                }
                regCallback.ret = 0;
                regCallback.callback();
            }
        });
        return call;
    }

    /**
     * Converts each argument with string concatenation, so a null value is sent as the text
     * "null". For example, eventId 42 becomes "42".
     */
    public Call shareToFriend(Long eventId, Long rid, Integer shareFlag, final BaseCallback baseCallback) {
        return shareToFriend("" + eventId, "" + rid, "" + shareFlag, baseCallback);
    }

    /**
     * Shares an event with rid using the given flag. The result is a plain ret of 1 or 0, with no
     * error text and no change to local storage.
     */
    public Call shareToFriend(String eventId, String rid, String shareFlag, final BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "shareToFriend"));
        params.add(new NameValue("id", eventId));
        params.add(new NameValue("rid", rid));
        params.add(new NameValue("shareflag", shareFlag));
        Request request = getNormalRequest(METHOD_GET, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                baseCallback.ret = 0;
                baseCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String result = body.string();
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.has("ret") && obj.getBoolean("ret")) {
                        baseCallback.ret = 1;
                        baseCallback.callback();
                        return;
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                } finally {
                    body.close();
                }
                baseCallback.ret = 0;
                baseCallback.callback();
            }
        });
        return call;
    }

    /**
     * Reads only the local event-type Item table with no request and no expiry check, and returns
     * null when no row matches.
     */
    public Event getEventInCache(Long eventId) {
        Item item = new Select().from(Item.class).where("id=? and type=?", eventId, Item.ITEM_TYPE_EVENT).executeSingle();
        return item != null ? gson.fromJson(item.content, Event.class) : null;
    }
}
