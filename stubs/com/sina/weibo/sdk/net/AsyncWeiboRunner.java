// Plain stand-in for the AsyncWeiboRunner class of the Weibo SDK (com.sina.weibo.sdk.net), which
// the package registry does not serve: only the part of it this app uses. Each request is
// recorded in SENT and then sent over HTTP.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs API requests on a worker thread and reports the body (HTTP 2xx) or an error to the
 * listener on the main looper. GET sends the string parameters in the query; POST sends a form,
 * or a multipart form with bitmaps as JPEG files when there are any.
 */
public class AsyncWeiboRunner {
    /** One request as it was asked for. */
    public static class Sent {
        public final String url;
        public final WeiboParameters params;
        public final String httpMethod;

        Sent(String url, WeiboParameters params, String httpMethod) {
            this.url = url;
            this.params = params;
            this.httpMethod = httpMethod;
        }
    }

    /** Every request asked for, oldest first. */
    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<Sent>());

    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AsyncWeiboRunner(Context context) {
        mContext = context;
    }

    public void requestAsync(final String url, final WeiboParameters params, final String httpMethod,
                             final RequestListener listener) {
        SENT.add(new Sent(url, params, httpMethod));
        new Thread("AsyncWeiboRunner") {
            @Override
            public void run() {
                try {
                    final String body = request(url, params, httpMethod);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(body);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    final WeiboException error = e instanceof WeiboException
                            ? (WeiboException) e : new WeiboException(String.valueOf(e.getMessage()), e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWeiboException(error);
                        }
                    });
                }
            }
        }.start();
    }

    private static String request(String url, WeiboParameters params, String httpMethod) throws IOException {
        Request.Builder builder = new Request.Builder();
        if ("GET".equalsIgnoreCase(httpMethod)) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            for (Map.Entry<String, Object> param : params.getParams().entrySet()) {
                if (param.getValue() instanceof String) {
                    urlBuilder.addQueryParameter(param.getKey(), (String) param.getValue());
                }
            }
            builder.url(urlBuilder.build()).get();
        } else {
            builder.url(url).method(httpMethod.toUpperCase(Locale.US), body(params));
        }
        Response response = new OkHttpClient().newCall(builder.build()).execute();
        ResponseBody responseBody = response.body();
        try {
            String text = responseBody == null ? "" : responseBody.string();
            if (!response.isSuccessful()) {
                throw new WeiboException("HTTP " + response.code() + ": " + text);
            }
            return text;
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    private static RequestBody body(WeiboParameters params) {
        boolean hasBitmap = false;
        for (Object value : params.getParams().values()) {
            if (value instanceof Bitmap) {
                hasBitmap = true;
            }
        }
        if (!hasBitmap) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> param : params.getParams().entrySet()) {
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> param : params.getParams().entrySet()) {
            if (param.getValue() instanceof Bitmap) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((Bitmap) param.getValue()).compress(Bitmap.CompressFormat.JPEG, 85, out);
                multipart.addFormDataPart(param.getKey(), param.getKey() + ".jpg",
                        RequestBody.create(JPEG, out.toByteArray()));
            } else {
                multipart.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return multipart.build();
    }
}
