/*
 * Builds signed HTTP requests to the configured API server or its CDN, and runs them through one
 * shared OkHttp client with a gzip-unpacking network interceptor and an in-memory cookie jar. init
 * must run first, because it creates the client, the Gson instance and the stored Context that
 * every request builder reads. Request builders append the udid, gid and language parameters,
 * URL-encode the caller's NameValue list, and pass the base URL and query to
 * CodeUtil.getSigatureUrl, whose result becomes the request URL. getCacheKey encodes the same
 * parameters without the device fields, so subclasses can key local caches by request content.
 */
package com.garmeren.android.httpproxy;

import android.content.Context;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.CodeUtil;
import com.garmeren.android.utils.SystemUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BaseProxy {

    /**
     * API_NORMAL and API_CDN choose which udid/gid pair parseUrl writes. METHOD_GET and
     * METHOD_POST choose in getRequest whether the parameters go into the URL or into a form body.
     */
    protected static final int API_NORMAL = 0;
    protected static final int API_CDN = 1;
    protected final static int METHOD_GET = 0;
    protected final static int METHOD_POST = 1;

    protected static final int API_SERVICE = 0;

    private static final String TAG = "HttpProxy";

    protected static final String SERVICE_API = "/prg/webservice";

    /**
     * The gson, client and mContext fields are shared by every subclass instance and are null
     * until init runs.
     */
    protected static Gson gson;

    /**
     * Holds the cookies that the jar in init keeps. It stays null until the first response sets
     * cookies, and saveFromResponse replaces it with a new list rather than editing it.
     */
    protected static List<Cookie> cookies;

    protected static OkHttpClient client;

    protected static Context mContext;

    // Decompresses every response body as gzip and re-wraps it as JSON.
    static class GzipInterceptor implements Interceptor {
        /**
         * The interceptor is registered as a network interceptor and the requests set
         * accept-encoding themselves, so OkHttp does not unzip transparently. Every body that
         * reaches this code is fed through GZIPInputStream.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());

            // The whole body is read into memory. The original body is closed only after its bytes
            // have been copied.
            String content = byteStream2UTF8String(originalResponse
                    .body().byteStream());

            // The Content-Type is forced to JSON UTF-8 whatever header the server sent.
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), content);
            originalResponse.body().close();

            return originalResponse.newBuilder()
                    .body(body)
                    .build();
        }

        /**
         * Reads in 256-byte chunks until read returns -1. A null stream returns null. On an
         * IOException, which includes a body that is not gzip, the trace is printed and whatever
         * bytes were decoded so far are returned, possibly as an empty string.
         */
        private static String byteStream2UTF8String(InputStream inStream) {
            String responseStr = null;
            if (inStream == null) {
                return responseStr;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                GZIPInputStream gzipStream = new GZIPInputStream(inStream);
                int n;
                byte[] buffer = new byte[256];
                while ((n = gzipStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            responseStr = new String(out.toByteArray(), Charset.forName("UTF-8"));
            CLog.i(TAG, "response: " + responseStr);
            return responseStr;
        }
    }

    /**
     * Must run once before any request is built. It also installs a process-wide java.net
     * CookieManager that accepts all cookies, while the OkHttp client uses its own jar below.
     */
    public static void init(Context context){
        mContext = context;
        gson = new Gson();

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        // Connect, read and write timeouts are each 15 seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .writeTimeout(15000L, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(new GzipInterceptor())
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cks) {
                        // Locking on BaseProxy.class serializes concurrent saves, so two responses
                        // merging at once cannot drop each other's cookies.
                        synchronized (BaseProxy.class) {
                            List<Cookie> kept = new ArrayList<>();
                            if (cookies != null) {
                                // An old cookie is kept unless an incoming cookie has the same
                                // name, domain and path.
                                for (Cookie old : cookies) {
                                    boolean replaced = false;
                                    for (Cookie ck : cks) {
                                        if (ck.name().equals(old.name()) && ck.domain().equals(old.domain()) && ck.path().equals(old.path())) {
                                            replaced = true;
                                            break;
                                        }
                                    }
                                    if (!replaced) {
                                        kept.add(old);
                                    }
                                }
                            }
                            // Incoming cookies are stored only if they are unexpired. An incoming
                            // cookie with a past expiry therefore removes its older namesake
                            // without being stored itself.
                            for (Cookie ck : cks) {
                                if (ck.expiresAt() > System.currentTimeMillis()) {
                                    kept.add(ck);
                                }
                            }
                            // The merged list is published with a single reference assignment,
                            // because loadForRequest reads the field without taking the lock.
                            cookies = kept;
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Works on a local snapshot of the reference. Expired cookies are filtered
                        // out here at read time, since save never prunes the old ones it keeps.
                        List<Cookie> current = cookies;
                        List<Cookie> result = new ArrayList<>();
                        if(current == null){
                            return result;
                        }
                        for (Cookie ck : current) {
                            if (ck.matches(url) && ck.expiresAt() > System.currentTimeMillis()) {
                                result.add(ck);
                            }
                        }
                        return result;
                    }
                })
                .build();
    }

    /**
     * The caller supplies a ready query string. gid, udid and lg are appended to it in that order,
     * then the result is signed with the normal API base URL and sent as a GET.
     */
    protected Request getUrlRequest(String request){
        String urlStr = "http://" + getServerSite() + SERVICE_API;
        Request.Builder re = new Request.Builder()
                .addHeader("User-Agent", "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1")
                .addHeader("accept-language", SystemUtil.getLanguage(mContext))
                .addHeader("accept-encoding", "gzip");

        request += "&gid=" + AppConfiguration.get().GID;
        request += "&udid=" + AppConfiguration.get().UDID;
        request += "&lg=" + SystemUtil.getLanguage(mContext);
        urlStr = CodeUtil.getSigatureUrl(urlStr, request);
        CLog.i(TAG, "request: " + urlStr);
        re.url(urlStr);

        return re.build();
    }

    /**
     * Both helpers delegate to getRequest and differ only in the domain and in which udid/gid pair
     * parseUrl uses.
     */
    protected Request getNormalRequest(int method, List<NameValue> paras){
        return getRequest(getServerSite(),method,API_NORMAL,paras);
    }

    protected Request getCDNRequest(int method, List<NameValue> paras){
        return getRequest(getCDNServer(),method,API_CDN,paras);
    }

    protected Request getRequest(String apiDomain, int method, int api, List<NameValue> paras){
        String urlStr = "http://" + apiDomain + SERVICE_API;
        Request.Builder re = new Request.Builder()
                .addHeader("User-Agent", "Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1")
                .addHeader("accept-language", SystemUtil.getLanguage(mContext))
                .addHeader("accept-encoding", "gzip");
        // For GET, every parameter is encoded into the signed query.
        if (method == METHOD_GET) {
            urlStr = parseUrl(api,urlStr, paras);
            CLog.i(TAG,"request: "+urlStr);

        } else {
            // For POST, the URL still carries the signed udid/gid/lg query, while the caller's
            // parameters go into the form body with null values skipped.
            urlStr = parseUrl(api,urlStr,null);
            CLog.i(TAG,"request: "+urlStr);
            CLog.i(TAG,"parameters: "+gson.toJson(paras));
            // Every form body begins with a fixed "name"="value" field before the caller's fields.
            FormBody.Builder pbuilder = new FormBody.Builder().add("name", "value");
            for (NameValue value : paras) {
                if (value.value != null) {
                    pbuilder.add(value.name, value.value.toString());
                }
            }
            RequestBody requestBody = pbuilder.build();
            re.post(requestBody);
        }
        re.url(urlStr);
        return re.build();
    }

    protected String getServerSite(){
        return AppConfiguration.get().getApiDomain();
    }

    protected String getCDNServer(){
        return AppConfiguration.get().getApiDomainCDN();
    }

    /**
     * Example: for API_NORMAL with parameters (id,5) and (room,null), the query is
     * "udid=U&gid=G&lg=L&id=5". Null values are dropped and the others are URL-encoded as UTF-8.
     */
    private String parseUrl(int api, String urlStr, List<NameValue> paras){
        String para = "udid=" + (api == API_NORMAL ? AppConfiguration.get().UDID : AppConfiguration.get().getCdnUdid());
        // The presence test always checks the normal GID, even when the CDN gid value is the one
        // written.
        if (AppConfiguration.get().GID != null) {
            para += "&gid=" + (api == API_NORMAL ? AppConfiguration.get().GID : AppConfiguration.get().getCdnGid());
        }
        para += "&lg=" + SystemUtil.getLanguage(mContext);

        if (paras != null && paras.size() > 0){
            try{
                for (NameValue value : paras) {
                    if (value.value != null) {
                        para += "&" + value.name + "=" + URLEncoder.encode(value.value.toString(), "UTF-8");
                    }
                }
            }catch (Exception e){
                // If encoding throws, null is returned instead of a signed URL.
                return null;
            }
        }

        return CodeUtil.getSigatureUrl(urlStr,para);
    }

    /**
     * Produces "&name=value" pairs with URL-encoded values in list order, so (id,5),(room,null)
     * gives "&id=5". A null or empty list gives "", and an encoding failure gives null. A
     * parameter with a null value therefore yields the same key as leaving it out.
     */
    public String getCacheKey(List<NameValue> paras){
        StringBuffer sb = new StringBuffer();
        if (paras != null && paras.size() > 0){
            try{
                for (NameValue value : paras) {
                    if (value.value != null) {
                        sb.append("&").append(value.name).append("=").append(URLEncoder.encode(value.value.toString(), "UTF-8"));
                    }
                }
                return sb.toString();
            }catch (Exception e){
                return null;
            }
        }
        return "";
    }
}
