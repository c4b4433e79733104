/*
 * Sends the app's requests to its own web service and to outside APIs whose base URLs come from
 * application metadata. Calls that use getNormalRequest go through the shared client from
 * BaseProxy. pingServer, analyzeLegal and the private call helper each build a short-lived client
 * with 3-second timeouts instead. Most calls are enqueued: results arrive on an OkHttp background
 * thread and are reported by setting ret, 1 for success and 0 for failure, and sometimes error, on
 * a callback object before invoking it. Bot commands enter through botApi, go to searchYoutube or
 * translate through call and OKCallback, and come back as Chat objects in CommandCallback.chats.
 */
package com.garmeren.android.httpproxy;

import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.ApplicationContext;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.IdArrayCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.Constant;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonProxy extends BaseProxy {
    private final static String TAG = "CommonProxy";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static CommonProxy instance;

    public static CommonProxy getInstance() {
        if (instance == null) {
            instance = new CommonProxy();
        }
        return instance;
    }

    /**
     * Private, so the only instance is the one handed out by getInstance.
     */
    private CommonProxy() {}

    /**
     * Requests an id list with action "pdids". On success it sets ret to 1 and calls
     * callback(long[]). If the key is missing or the JSON is bad, it sets ret to 0 and calls
     * callback(null). A network failure calls the no-argument callback(), and only when the
     * callback is non-null. For example, {"pdids":[3,7]} yields long[]{3,7}.
     */
    public Call pdids(IdArrayCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "pdids"));
        Request request = getNormalRequest(METHOD_GET, params);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (baseCallback != null) {
                    baseCallback.ret = 0;
                    baseCallback.callback();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String data = body.string();
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has("pdids")) {
                        JSONArray pdids = json.getJSONArray("pdids");
                        long[] pdidArray = new long[pdids.length()];
                        for (int i = 0; i < pdids.length(); i++) {
                            pdidArray[i] = pdids.getLong(i);
                        }
                        baseCallback.ret = 1;
                        baseCallback.callback(pdidArray);
                        // The return skips the trailing callback(null), so success is reported
                        // once. The finally block still closes the body.
                        return;
                    } else {
                        baseCallback.ret = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    baseCallback.ret = 0;
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
                // Reached only after one of the branches above has set ret to 0.
                baseCallback.callback(null);
            }
        });
        return call;
    }

    /**
     * Sends the Firebase registration id with action "st". Any HTTP response counts as success
     * whatever its status or content. Only a transport failure reports ret 0.
     */
    public Call setToken(String firebaseRegistrationId, BaseCallback regCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "st"));
        params.add(new NameValue("info", firebaseRegistrationId));
        Request request = getNormalRequest(METHOD_GET, params);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (regCallback != null) {
                    regCallback.ret = 0;
                    regCallback.callback();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // The body is read in full but its content is not used.
                body.string();
                try {
                    if (regCallback != null) {
                        regCallback.ret = 1;
                        regCallback.callback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (regCallback != null) {
                        regCallback.ret = 0;
                        regCallback.callback();
                    }
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
            }
        });
        return call;
    }

    /**
     * Runs synchronously through execute(), so it blocks the caller. Android does not allow
     * network calls on the main thread, so it must run on a background thread.
     */
    public void pingServer() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();
        String pingApi = "http://" + getServerSite() + "/prg/webservice?action=ping";
        CLog.i("PingServer", pingApi);
        final Request request = new Request.Builder()
                .url(pingApi)
                .build();

        ResponseBody body = null;
        try {
            Response response = client.newCall(request).execute();
            body = response.body();
            String data = body.string();
            CLog.i(TAG, data);
            JSONObject json = new JSONObject(data);
            // Only an "rg" value of exactly 1 sets isInChina. A missing key or any other value,
            // such as {"rg":0}, clears it.
            if (json.has("rg") && json.getInt("rg") == 1) {
                TransferConfig.get().isInChina = true;
            } else {
                TransferConfig.get().isInChina = false;
            }
            // The region is saved before the ip keys are read, so it is kept even if reading "ip"
            // later throws.
            TransferConfig.save();

            // "ip" is preferred over "r-ip". If neither key is present, st_ip keeps its old value,
            // but AppConfiguration is still saved.
            if (json.has("ip")) {
                AppConfiguration.get().st_ip = json.getString("ip");
            } else if (json.has("r-ip")) {
                AppConfiguration.get().st_ip = json.getString("r-ip");
            }
            AppConfiguration.save();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Sends the current account's profile path, FaceLoader.bucket followed by the account id, for
     * analysis. The account id doubles as the likeID path segment, and no group is passed.
     */
    public void analyzeProfileLegal() {
        String filepath = FaceLoader.bucket + AppConfiguration.get().ACCOUNT_ID;
        analyzeLegal(filepath, ANALYZE_PROFILECOVERS, null, AppConfiguration.get().ACCOUNT_ID);
    }

    /**
     * Makes a fire-and-forget POST that asks the server at preDomain to analyze a file. Nothing is
     * sent when preDomain is empty, when the group is a chat or private event, or when the file is
     * not a profile cover and does not end in "jpg". That suffix check is case-sensitive.
     */
    public void analyzeLegal(String filepath, final String function, Long groupID, Long likeID) {
        if (TextUtils.isEmpty(AppConfiguration.get().preDomain)) {
            return ;
        }
        if (groupID != null && (groupID == Event.EVENT_CHAT || groupID == Event.EVENT_PRIVATE)) {
            return ;
        }
        if (function.equals(ANALYZE_PROFILECOVERS) || filepath.endsWith("jpg")) {//仅支持jpg
            // If no local profile exists for the current PROFILE_ID, nothing is sent.
            Event event = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
            if (event == null) {
                return ;
            }
            if (event.TotalPhoto > 50) { //图片数大于50张的时候不再分析
                return ;
            }
            if (System.currentTimeMillis() - event.CreateTime > 1 * Constant.TIME_ONE_DAY * 2) { //注册时间只要超过两天就不再分析
                return ;
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS);
            OkHttpClient client = builder.build();
            // With function "profilecovers" and likeID 42 the URL is preDomain +
            // "profilecovers/42". A null likeID becomes the text "null" through string
            // concatenation.
            String api = AppConfiguration.get().preDomain + function + "/" + likeID;
            Request.Builder requestBuilder = new Request.Builder();
            CLog.i(TAG, "request: " + api);
            CLog.i(TAG, "parameters: " + filepath);
            // The form always carries a fixed name=value pair alongside the filepath field.
            FormBody.Builder paramBuilder = new FormBody.Builder()
                    .add("name", "value");
            paramBuilder.add("filepath", filepath);
            RequestBody requestBody = paramBuilder.build();
            requestBuilder.post(requestBody);
            requestBuilder.url(api);

            Request request = requestBuilder.build();
            ResponseBody body = null;
            try {
                Call call = client.newCall(request);
                // The server's result is only logged, and failures are silently dropped.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String data = response.body().string();
                        CLog.i(TAG, "result: " + data);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (body != null) {
                    body.close();
                }
            }
        }
    }

    /**
     * Payment agent codes, sent as the "aid" parameter of submitPurchase.
     */
    public final static int AGENT_GOOGLE = 2;
    public final static int AGENT_WECHAT = 3;
    public final static int AGENT_ALIPAY = 4;
    public final static int AGENT_PAYPAL = 5;

    /**
     * Parameter keys used by submitPurchase. The ANALYZE_* values below are the function path
     * segments passed to analyzeLegal.
     */
    public final static String AMOUNT = "qua";
    public final static String AGENT = "aid";
    public final static String PRODUCT_ID = "sku";
    public final static String ORDER_ID = "tid";
    public final static String ANALYZE_COMMENTS = "comments";
    public final static String ANALYZE_ITEMCOVERS = "itemcovers";
    public final static String ANALYZE_PROFILECOVERS = "profilecovers";

    /**
     * Reports a purchase with action "pcp", sending product, quantity, transaction id and agent.
     * Here the server's "ret":0 means success and maps to baseCallback.ret 1. A network failure
     * sets ret 0 with "network error" and invokes the callback. In onResponse only the ret and
     * error fields are set.
     */
    public Call submitPurchase(String productID, int qua, String transactionID, int aid, BaseCallback baseCallback) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "pcp"));
        params.add(new NameValue(PRODUCT_ID, productID));
        params.add(new NameValue(AMOUNT, qua));
        params.add(new NameValue(ORDER_ID, transactionID));
        params.add(new NameValue(AGENT, aid));
        Request request = getNormalRequest(0, params);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                baseCallback.ret = 0;
                baseCallback.error = "network error";
                baseCallback.callback();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String data = body.string();
                try {
                    JSONObject json = new JSONObject(data);
                    // Any other server ret, or a missing one, counts as failure. The error text
                    // comes from the "error" field when it exists, otherwise a fixed message is
                    // used.
                    if (json.has("ret") && json.getInt("ret") == 0) {
                        baseCallback.ret = 1;
                    } else {
                        baseCallback.ret = 0;
                        if (json.has("error")) {
                            baseCallback.error = json.getString("error");
                        } else {
                            baseCallback.error = "API exception";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    baseCallback.ret = 0;
                    baseCallback.error = "Data exception";
                } finally {
                    body.close();
                }
            }
        });
        return call;
    }

    /**
     * Encodes tag as UTF-8 so it can go straight into a query string, then dispatches on
     * room.SubType. If encoding throws, the raw tag is passed on. Other subtypes do nothing, and
     * cmdCallback is never invoked for them.
     */
    public void botApi(Like room, String type, String tag, CommandCallback cmdCallback) {
        try {
            tag = URLEncoder.encode(tag, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (room.SubType == Like.SUBTYPE_YOUTUBE) {
            searchYoutube(room, type, tag, cmdCallback);
        } else if (room.SubType == Like.SUBTYPE_TRANSLATION) {
            translate(room, type, tag, cmdCallback);
        }
    }

    /**
     * 2019-01-01
     * 2019-01-01--2019-01-01
     */
    public void searchSat(String fromDate, String toDate, OKCallback callback) {
        // The two dates are joined with a double hyphen after args[0], matching the range format
        // in the comment above. They are not URL-encoded.
        String api = SystemUtil.getApplicationMetaData(ApplicationContext.getApplication(), "SAT_URL") + "?args[0]=" + fromDate + "--" + toDate;
        // Forwards ret and response unchanged. A null callback is allowed, so the request can also
        // be fire-and-forget.
        call(api, new OKCallback() {
            @Override
            public void callback(int ret, String response) {
                if (callback != null) {
                    callback.callback(ret, response);
                }
            }
        });
    }

    public void searchSat(String date, OKCallback callback) {
        // Single-date form of the same query, with args[0] set to one date.
        String api = SystemUtil.getApplicationMetaData(ApplicationContext.getApplication(), "SAT_URL") + "?args[0]=" + date;
        call(api, new OKCallback() {
            @Override
            public void callback(int ret, String response) {
                if (callback != null) {
                    callback.callback(ret, response);
                }
            }
        });
    }

    public void searchSatStats(String ID, OKCallback callback) {
        // ID is appended directly to the SAT_STATS_URL base, before the api_key parameter.
        String api = SystemUtil.getApplicationMetaData(ApplicationContext.getApplication(), "SAT_STATS_URL") + ID + "?api_key=YOUR_CB_API_KEY";
        call(api, new OKCallback() {
            @Override
            public void callback(int ret, String response) {
                if (callback != null) {
                    callback.callback(ret, response);
                }
            }
        });
    }

    /**
     * Passes an empty type, so nothing extra is added to the query string.
     */
    public void searchYoutube(Like room, String query, CommandCallback cmdCallback) {
        searchYoutube(room, "", query, cmdCallback);
    }

    public void searchYoutube(Like room, String type, final String query, final CommandCallback cmdCallback) {
        // type is appended raw after the key parameter, so it must begin with "&" to be read as
        // its own parameter. query is inserted as given, so it should already be URL-encoded, as
        // botApi does.
        String api = SystemUtil.getApplicationMetaData(ApplicationContext.getApplication(), "YOUTUBE_SEARCH_URL") + "?type=video&q=" + query + "&part=snippet&key=YOUR_YOUTUBE_API_KEY" + type;
        if (room.hasExtraInfo("Bot_yt_topicId")) {
            api += "&topicId=" + room.getExtraInfo("Bot_yt_topicId");
        }
        if (room.hasExtraInfo("Bot_yt_eventType")) {
            api += "&eventType=" + room.getExtraInfo("Bot_yt_eventType");
        }
        if (room.hasExtraInfo("Bot_yt_channel_id")) {
            api += "&channelId=" + room.getExtraInfo("Bot_yt_channel_id");
        }
        // The result count comes from room extra info, or 10 when it is not set.
        if (room.hasExtraInfo("Bot_yt_max_results")) {
            api += "&maxResults=" + room.getExtraInfo("Bot_yt_max_results");
        } else {
            api += "&maxResults=10";
        }
        call(api, new OKCallback() {
            @Override
            public void callback(int ret, String response) {
                // ret is copied first so that the failure path keeps 0. The parse result below
                // overwrites it.
                cmdCallback.ret = ret;
                if (ret == 1) {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray items = json.getJSONArray("items");
                        JSONArray ids = new JSONArray();
                        JSONArray covers = new JSONArray();
                        JSONArray titles = new JSONArray();
                        // Each item must have id.videoId, snippet.title and
                        // snippet.thumbnails.default.url. One missing key throws JSONException and
                        // fails the whole result, not just that item.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            JSONObject resultId = item.getJSONObject("id");
                            String id = resultId.getString("videoId");
                            JSONObject snippet = item.getJSONObject("snippet");
                            String title = snippet.getString("title");
                            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                            JSONObject cover = thumbnails.getJSONObject("default");
                            String url = cover.getString("url");
                            ids.put(id);
                            covers.put(url);
                            titles.put(title);
                        }
                        // The three arrays run in parallel: index i in ids, covers and titles
                        // describes the same video. They are packed as one TYPE_YOUTUBE chat
                        // message.
                        JSONObject youtube = new JSONObject();
                        youtube.put("ids", ids);
                        youtube.put("covers", covers);
                        youtube.put("titles", titles);
                        // The chat takes its ID from the current time in milliseconds and is
                        // attributed to the room's account and name.
                        Chat chat = new Chat();
                        chat.ID = System.currentTimeMillis();
                        chat.Message = youtube.toString();
                        chat.Type = Chat.TYPE_YOUTUBE;
                        chat.AccountID = room.AccountID;
                        chat.m_FirstName = room.m_FirstName;
                        chat.m_LastName = room.m_LastName;
                        chat.CreateTime = System.currentTimeMillis();
                        chat.ModifyTime = System.currentTimeMillis();
                        cmdCallback.chats.add(chat);
                        cmdCallback.ret = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cmdCallback.ret = 0;
                        cmdCallback.error = e.getMessage();
                    }
                } else {
                    cmdCallback.ret = 0;
                    cmdCallback.error = "Something wrong";
                }
                // Called once on every path, including a network failure, which arrives as ret 0
                // from OKCallback.onFailure.
                cmdCallback.callback();
            }
        });
    }

    public void translate(final Like room, String type, final String query, final CommandCallback cmdCallback) {
        // type is appended raw after q, so, as with searchYoutube, it must start with "&" to add
        // parameters.
        String api = SystemUtil.getApplicationMetaData(ApplicationContext.getApplication(), "TRANSLATE_URL") + "?key=YOUR_TRANSLATE_API_KEY&q=" + query + type;
        call(api, new OKCallback() {
            @Override
            public void callback(int ret, String response) {
                // Unlike searchYoutube, a JSON error here leaves ret as passed in, which can be 1,
                // and adds no chat.
                cmdCallback.ret = ret;
                if (ret == 1) {
                    try {
                        JSONObject json = new JSONObject(response);
                        Chat chat = new Chat();
                        chat.ID = System.currentTimeMillis();
                        chat.Type = Chat.TYPE_CHAT;
                        chat.AccountID = room.AccountID;
                        chat.m_FirstName = room.m_FirstName;
                        chat.m_LastName = room.m_LastName;
                        chat.CreateTime = System.currentTimeMillis();
                        chat.ModifyTime = System.currentTimeMillis();
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            List<String> stringList = new ArrayList<>();
                            JSONArray translations = data.getJSONArray("translations");
                            for (int i = 0; i < translations.length(); i++) {
                                JSONObject translation = translations.getJSONObject(i);
                                // With several translations, each line gets its 1-based index
                                // prefixed with no separator. For example, two results "Hola" and
                                // "Salut" become "1Hola\n2Salut". A single result is shown alone.
                                stringList.add((translations.length() > 1 ? (i + 1) : "") + translation.getString("translatedText"));
                            }
                            chat.Message = Util.joinString(stringList, "\n");
                            cmdCallback.chats.add(chat);
                        } else if (json.has("error")) {
                            JSONObject err = json.getJSONObject("error");
                            chat.Message = err.getString("message");
                            cmdCallback.chats.add(chat);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cmdCallback.callback();
            }
        });
    }

    /**
     * Builds a new client with 3-second timeouts for each request and enqueues it. The OKCallback
     * therefore runs on an OkHttp background thread, and any UI work must be moved to the main
     * thread.
     */
    private void call(String api, OKCallback callback) {
        CLog.i(TAG, "Request: " + api);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();
        Request request = new Request.Builder()
                .url(api)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Turns OkHttp's two outcomes into callback(ret, response). A transport failure gives (0,
     * null). Any HTTP response, including error statuses, gives (1, body), so ret 1 only means a
     * response arrived.
     */
    public abstract static class OKCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            CLog.i(TAG, "Response: " + e.getMessage());
            callback(0, null);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            ResponseBody body = response.body();
            String data = body.string();
            // Logs a short preview: bodies under 30 characters are logged whole, and longer ones
            // are cut to their first 28.
            CLog.i(TAG, "Response: " + (TextUtils.isEmpty(data) ? "" : (data.length() < 30 ? data : data.substring(0, 28))));
            callback(1, data);
        }

        public abstract void callback(int ret, String response);
    }
}
