/*
 * Wraps the app's account endpoints (sign-in, sign-up, profile update, follow confirmation and
 * profile lookup) and mirrors their results into the local ActiveAndroid tables and
 * AppConfiguration. Each network method builds a NameValue list, turns it into a request with the
 * inherited getNormalRequest and client, enqueues it, and returns the Call so callers can cancel
 * it. Results come back through callback objects whose ret, error and result fields are filled in
 * before callback() runs, on an OkHttp worker thread. Sign-in and sign-up clear the iscurrent flag
 * on every user, which getHostUser relies on to find exactly one host row. Profile lookups go
 * through EventProxy instead of a direct request.
 */
package com.garmeren.android.httpproxy;

import android.os.Build;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LoginCallback;
import com.garmeren.android.model.Cache;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Item;
import com.garmeren.android.model.Relation;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.Constant;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用单例模式
 */
public class UserProxy extends BaseProxy {
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static UserProxy instance;
    private static final String TAG = UserProxy.class.getSimpleName();

    /**
     * Parameter keys that callers can use when building the list passed to updateProfile(List,
     * BaseCallback); only PASSWORD and OLDPASSWORD match keys this class sends itself.
     */
    public static final String DESCRIPTION = "description";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String PASSWORD = "password";
    public static final String OLDPASSWORD = "oldpassword";
    public static final String POINTAMA = "pama";
    public static final String CASHPOINTAMA = "cpama";
    public static final String SEX = "sex";
    public static final String ROLE = "roleflag";

    private UserProxy() {
    }

    /**
     * Synchronized so two threads calling at once cannot each create their own instance.
     */
    public static synchronized UserProxy getInstance() {
        if (instance == null) {
            instance = new UserProxy();
        }
        return instance;
    }

    /**
     * Signs in and reports through loginCallback: ret 1 on success, the server's own code
     * otherwise, and 0 on network failure. On success the callback also gets the firstname,
     * lastname and hosturl passed here.
     */
    public Call login(String email, String password, String firstname, String lastname, String fbid, String hosturl, String channelName, final LoginCallback loginCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "SignIn"));
        params.add(new NameValue("email", email));
        params.add(new NameValue("password", password));
        // Device label is model and SDK level joined by a dash, e.g. a model "ABC" on SDK 30 gives
        // "ABC-30".
        params.add(new NameValue("devicename", Build.MODEL + "-" + Build.VERSION.SDK_INT));
        params.add(new NameValue("firstname", firstname));
        params.add(new NameValue("lastname", lastname));
        params.add(new NameValue("fbid", fbid));
        params.add(new NameValue("hosturl", hosturl));
        // The channel name is sent under the key "email2".
        params.add(new NameValue("email2", channelName));
        params.add(new NameValue("phonetype", String.valueOf(65)));
        params.add(new NameValue("app", AppConfiguration.get().APP));


        Request request = getNormalRequest(METHOD_POST, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // 0 marks a network failure for callers; on the server side 0 means success, so
                // the two scales differ.
                loginCallback.ret = 0;
                loginCallback.error = "network error";
                loginCallback.callback(null, null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // The whole body is read as a string and kept in result, so callers can inspect
                // the raw reply even when parsing fails.
                String resultStr = responseBody.string();
                loginCallback.result = resultStr;
                try {
                    JSONObject result = new JSONObject(resultStr);
                    int ret = result.getInt("ret");
                    String error = result.getString("error");
                    // A server ret of 0 is success and is turned into ret 1 for the callback.
                    if (ret == 0) {
                        loginCallback.ret = 1;

                        int gid = result.getInt("gid");
                        // The server's gid is written into AppConfiguration and saved at once, so
                        // it survives a restart.
                        AppConfiguration.get().GID = gid;
                        AppConfiguration.save();
                        String account = result.get("profile").toString();
                        // Clears iscurrent on every stored user before the new one is marked
                        // current, keeping at most one row that getHostUser can match. The parsed
                        // user is handed to the callback, not saved here.
                        new Update(User.class).set("iscurrent=?", 0).execute();
                        User user = User.parseObject(account);
                        // The password the user typed is attached, because the profile JSON is
                        // parsed into the User without it.
                        user.Password = password;
                        user.isSelf = 1;
                        user.isCurrent = 1;
                        loginCallback.callback(user, firstname, lastname, hosturl);
                    } else if (ret == 10) {
                        loginCallback.ret = ret;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null);
                    } else {
                        loginCallback.ret = ret;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // A malformed reply or a missing key (ret, error, gid or profile) lands here;
                    // ret and error are not assigned on this path, so they keep whatever values
                    // the callback already held.
                    loginCallback.callback(null, null, null, null);
                } finally {
                    // Closing in finally releases the connection whether parsing succeeded or
                    // threw.
                    responseBody.close();
                }
            }
        });
        return call;
    }

    /**
     * Changes the account email through updateProfile, so the "updateaccount" action is added
     * there. On success the in-memory host gets the new email as its UserID and is passed on;
     * otherwise loginCallback receives nulls.
     */
    public Call updateAccountEmail(String email, final User host, final LoginCallback loginCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("email", email));

        return updateProfile(params, new BaseCallback() {
            @Override
            public void callback() {
                // ret here is the anonymous callback's own field, which updateProfile sets to 1
                // only when the server answered with ret 0.
                if (ret == 1) {
                    host.UserID = email;
                    loginCallback.callback(host, null, null, null);
                } else {
                    loginCallback.callback(null, null, null, null);
                }
            }
        });
    }

    /**
     * Signs up with the same result mapping as login. One difference: a server ret of 10 also
     * carries a pin, which is copied onto the callback.
     */
    public Call regitster(String email, String password, String firstname, String lastname, String nickname, String sex, String pin, String channelName, final LoginCallback loginCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "SignUp"));
        params.add(new NameValue("email", email));
        params.add(new NameValue("password", password));
        params.add(new NameValue("devicename", Build.MODEL + "-" + Build.VERSION.SDK_INT));
        params.add(new NameValue("channel", channelName));
        params.add(new NameValue("firstname", firstname));
        params.add(new NameValue("lastname", lastname));
        params.add(new NameValue("pin", pin));
        params.add(new NameValue("nickname", nickname));
        params.add(new NameValue("phonetype", String.valueOf(65)));
        params.add(new NameValue("app", AppConfiguration.get().APP));

        Request request = getNormalRequest(METHOD_POST, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                loginCallback.ret = 0;
                loginCallback.error = "network error";
                loginCallback.callback(null, null, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                String resultStr = responseBody.string();
                loginCallback.result = resultStr;
                try {
                    JSONObject result = new JSONObject(resultStr);
                    int ret = result.getInt("ret");
                    String error = result.getString("error");
                    if (ret == 0) {
                        loginCallback.ret = 1;
                        int gid = result.getInt("gid");
                        AppConfiguration.get().GID = gid;
                        AppConfiguration.save();
                        String account = result.get("profile").toString();
                        new Update(User.class).set("iscurrent=?", 0).execute();
                        User user = User.parseObject(account);
                        user.Password = password;
                        user.isSelf = 1;
                        user.isCurrent = 1;
                        // Unlike login, only the user is passed back; the other three arguments
                        // are null.
                        loginCallback.callback(user, null, null, null);
                    } else if (ret == 10) {
                        // pin is read before ret and error are set, so if the reply lacks "pin"
                        // the JSONException path runs and ret stays unassigned.
                        loginCallback.pin = result.getString("pin");
                        loginCallback.ret = ret;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null);
                    } else {
                        loginCallback.ret = ret;
                        loginCallback.error = error;
                        loginCallback.callback(null, null, null, null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    loginCallback.callback(null, null, null, null);
                } finally {
                    responseBody.close();
                }
            }
        });
        return call;
    }

    /**
     * 删除指定个人配置
     */
    public void removeProfileCache(Long accountId) {
        // The list must match the one used when the profile was cached, because getCacheKey
        // derives the key from these parameters. Any difference in names or values gives a
        // different key, and nothing is deleted.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getprofileinfo"));
        params.add(new NameValue("accountid", accountId));
        String key = getCacheKey(params);
        new Delete().from(Cache.class).where("key=?", key).execute();
    }

    /**
     * 从本地获取用户基本信息
     */
    public Event getLocalProfile(Long accountId) {
        Event profile = null;
        // The account id is looked up as an Item id of event type, so a profile is only found if
        // it was stored as an event Item. The stored JSON is turned back into an Event with gson;
        // the result is null when no row matches.
        Item item = new Select().from(Item.class).where("id=? and type=?", accountId, Item.ITEM_TYPE_EVENT).executeSingle();
        if (item != null) {
            profile = gson.fromJson(item.content, Event.class);
        }

        return profile;
    }

    /**
     * 从服务器获取个人profile
     *
     * @param accountId
     * @return
     */
    public Call getProfile(Long accountId, final EventCallback eventCallback) {
        // Uses the non-refresh variant.
        return getProfile(accountId, false, eventCallback);
    }

    /**
     * 从服务器搜索个人profile
     *
     * @param keyword
     * @param refresh
     * @return
     */
    public Call searchProfiles(String keyword, boolean refresh, final EventCallback eventCallback) {
        // Search is the same EventProxy list query as getProfile, with the keyword as the key. The
        // full list is passed through, with status fields copied from the inner callback.
        Call call = EventProxy.getInstance().getList(keyword, 4, refresh, new EventCallback() {
            @Override
            public void callback(List<Event> eventList) {
                // If no outer callback is given, the request still runs but its result is dropped.
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;

                    eventCallback.callback(eventList);
                }
            }
        });
        return call;
    }

    /**
     * 从服务器获取个人profile
     *
     * @param accountId
     * @param refresh
     * @return
     */
    public Call getProfile(Long accountId, boolean refresh, final EventCallback eventCallback) {
        // A null account id becomes an empty key rather than the string "null".
        String sKey = "";
        if (accountId != null) {
            sKey = accountId.toString();
        }
        Call call = EventProxy.getInstance().getList(sKey, 4, refresh, new EventCallback() {
            @Override
            public void callback(List<Event> eventList) {
                if (eventCallback != null) {
                    eventCallback.ret = ret;
                    eventCallback.error = error;
                    eventCallback.result = result;

                    if (eventList != null && eventList.size() > 0) {
                        // Only the first event in the list is treated as the profile.
                        Event event = eventList.get(0);
                        // When the returned profile is the configured PROFILE_ID, the
                        // configuration is saved again. Both sides are unboxed with longValue
                        // because comparing the Long objects with == would compare references.
                        if (AppConfiguration.get().PROFILE_ID != null &&
                                AppConfiguration.get().PROFILE_ID.longValue() == event.ID.longValue()) {
                            AppConfiguration.save();
                        }
                        eventCallback.callback(event);
                    } else {
                        // No profile came back, so callers that check ret see a failure.
                        eventCallback.ret = 0;
                        eventCallback.callback((Event) null);
                    }
                }
            }
        });
        return call;
    }

    /**
     * 解析http返回数据
     */
    private Event parseEvent(String key, Cache cache, Response response) throws IOException {
        Event event = null;
        ResponseBody responseBody = response.body();
        String resultStr = null;
        try {
            resultStr = responseBody.string();
            JSONObject json = new JSONObject(resultStr);
            if (json.has("location")) {
                JSONArray locations = json.getJSONArray("location");
                JSONObject location = locations.getJSONObject(0);
                if (cache == null) {
                    cache = new Cache();
                    cache.key = key;
                } else {
                    new Delete().from(Relation.class).where("cacheid=?", cache.getDbId()).execute();
                }

                cache.createTime = System.currentTimeMillis();
                cache.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                cache.save();

                Item item = new Item();
                item.id = location.getLong("ID");
                item.content = location.toString();
                item.createTime = System.currentTimeMillis();
                item.expiredTime = System.currentTimeMillis() + Constant.EXPIRE_TIME_DISCOVER;
                item.type = Item.ITEM_TYPE_EVENT;
                DaoCore.saveItem(item);

                Relation relation = new Relation();
                relation.itemId = item.getDbId();
                relation.cacheId = cache.getDbId();
                relation.save();

                event = gson.fromJson(location.toString(), Event.class);
            } else {
                event = new Event();
                event.ID = -99L;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            responseBody.close();
        }

        return event;
    }

    /**
     * 本机用户信息(或从缓存中读取)
     */
    public User getHostUser() {
        User hostUser = new Select().from(User.class).
                where("isself=? and iscurrent=?", 1, 1).
                executeSingle();
        return hostUser;
    }

    /**
     * 检测host用户是否是新鲜数据(被保存小于1天内)
     */
    public boolean isHostFresh() {
        // Requires a host user to exist, since the result is dereferenced without a null check.
        User hostUser = getHostUser();
        long age = System.currentTimeMillis() - hostUser.CreateTime;
        long twoDays = Constant.TIME_ONE_DAY * 2L;
        // True only when all three hold: the host row was created less than one TIME_ONE_DAY ago,
        // its FBID is the string "0", and the configured EXPIRED_TIME already lies in the past. A
        // row created two days ago returns false whatever the other two values are.
        return System.currentTimeMillis() - hostUser.CreateTime < Constant.TIME_ONE_DAY * 1L
                && "0".equals(hostUser.FBID)
                && AppConfiguration.get().EXPIRED_TIME < System.currentTimeMillis();
    }

    /**
     * 确认Follow
     */
    public Call confirmFollow(Long id, boolean confirm, final BaseCallback followCallback) {
        // Sends "yes" or "no" for confirm, with no other values possible.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "confirmFollow"));
        params.add(new NameValue("id", id));
        params.add(new NameValue("confirm", confirm ? "yes" : "no"));

        Request request = getNormalRequest(METHOD_GET, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                followCallback.ret = 0;
                followCallback.error = "network error";
                followCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                String resultStr = responseBody.string();
                followCallback.result = resultStr;
                try {
                    JSONObject result = new JSONObject(resultStr);
                    if (result.has("ret")) {
                        // Here ret is a JSON boolean, unlike the integer codes of the other
                        // endpoints. getBoolean also accepts the strings "true" and "false"; any
                        // other type throws and is handled by the catch below.
                        if (result.getBoolean("ret")) {
                            followCallback.ret = 1;
                            followCallback.callback();
                        } else {
                            followCallback.ret = 0;
                            followCallback.error = "Data error";
                            followCallback.callback();
                        }

                    } else {
                        // A reply without "ret", a false ret and unparsable JSON all give the same
                        // result: ret 0 with "Data error".
                        followCallback.ret = 0;
                        followCallback.error = "Data error";
                        followCallback.callback();
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    followCallback.ret = 0;
                    followCallback.error = "Data error";
                    followCallback.callback();
                } finally {
                    responseBody.close();
                }
            }
        });
        return call;
    }

    /**
     * Sends the name and password fields as one update; the "updateaccount" action is added by the
     * overload this delegates to.
     */
    public Call updateProfile(String firstname, String lastname, String oldPassword, String Password, final BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("firstname", firstname));
        params.add(new NameValue("lastname", lastname));
        params.add(new NameValue("oldpassword", oldPassword));
        params.add(new NameValue("password", Password));

        return updateProfile(params, baseCallback);
    }

    /**
     * 更新本人信息
     */
    public Call updateProfile(List<NameValue> params, final BaseCallback baseCallback) {
        // Adds the action to the caller's own list, so reusing a list for a second call sends
        // "action" twice.
        params.add(new NameValue("action", "updateaccount"));

        Request request = getNormalRequest(METHOD_GET, params);
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null callback is allowed; failures are then silently ignored.
                if (baseCallback != null) {
                    baseCallback.ret = 0;
                    baseCallback.error = "network error";
                    baseCallback.callback();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (baseCallback != null) {
                    ResponseBody responseBody = response.body();
                    String resultStr = responseBody.string();
                    baseCallback.result = resultStr;
                    try {
                        JSONObject result = new JSONObject(resultStr);
                        if (result.has("ret")) {
                            // The server signals success with ret 0, which is reported to the
                            // callback as 1.
                            if (result.getInt("ret") == 0) {
                                // Only FirstName and LastName are copied from the returned profile
                                // into the stored host user; other changed fields, such as the
                                // email set by updateAccountEmail, are not written here. A missing
                                // profile or name key throws and ends in the catch with "Data
                                // error".
                                User hostUser = getHostUser();

                                JSONObject profileJson = result.getJSONObject("profile");
                                hostUser.FirstName = profileJson.getString("FirstName");
                                hostUser.LastName = profileJson.getString("LastName");
                                // The update is saved before the callback runs, so a getHostUser
                                // call inside the callback already sees the new name.
                                hostUser.save();
                                baseCallback.ret = 1;
                                baseCallback.callback();
                            } else {
                                baseCallback.ret = 0;
                                baseCallback.error = "Data error";
                                baseCallback.callback();
                            }

                        } else {
                            baseCallback.ret = 0;
                            baseCallback.error = "Data error";
                            baseCallback.callback();
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        baseCallback.ret = 0;
                        baseCallback.error = "Data error";
                        baseCallback.callback();
                    } finally {
                        // Runs only when a callback was given, since the body is opened inside the
                        // null check.
                        responseBody.close();
                    }
                }
            }
        });
        return call;
    }
}
