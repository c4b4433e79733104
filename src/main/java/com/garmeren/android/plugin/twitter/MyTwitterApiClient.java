/*
 * Gets one Twitter user's profile for the signed-in session. getUserService returns a UserService
 * whose show builds a users/show URL with user_id and screen_name, adds the session's auth token
 * as an Authorization header, and sends the request asynchronously on a new OkHttpClient. Results
 * go to the Twitter SDK Callback: a network error or a non-2xx status is reported through
 * cb.failure as a TwitterException, and a success body is parsed by Gson into a User.
 */
package com.garmeren.android.plugin.twitter;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Twitter API requests made as the signed-in user of the session.
 */
public class MyTwitterApiClient extends TwitterApiClient {
    /**
     * Base for every request path; "users/show.json" is appended to it.
     */
    private static final String API_URL = "https://api.twitter.com/1.1/";

    public MyTwitterApiClient(TwitterSession session) {
        super(session);
    }

    public UserService getUserService() {
        return new UserService() {
            @Override
            public void show(Long userId, String screenName, final Callback<User> cb) {
                // Both query parameters are always added and encoded by the builder; userId is
                // turned into text through String.valueOf.
                HttpUrl url = HttpUrl.parse(API_URL + "users/show.json").newBuilder()
                        .addQueryParameter("user_id", String.valueOf(userId))
                        .addQueryParameter("screen_name", screenName)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "OAuth oauth_token=\"" + getSession().getAuthToken().token + "\"")
                        .build();
                // enqueue returns at once; OkHttp delivers the answer later on its own worker
                // thread, so callers that touch views must post back to the main thread.
                new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // I/O errors such as no network or a timeout arrive here, wrapped so
                        // callers only deal with the Twitter SDK's exception type.
                        cb.failure(new TwitterException(e.getMessage(), e));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        try {
                            // A status such as 404 for an unknown user fails with "users/show:
                            // HTTP 404", and its body is never parsed.
                            if (!response.isSuccessful()) {
                                cb.failure(new TwitterException("users/show: HTTP " + response.code()));
                                return;
                            }
                            cb.success(new Result<User>(new Gson().fromJson(body.string(), User.class)));
                        } finally {
                            // Closing in finally releases the connection on both the failure and
                            // the success path.
                            body.close();
                        }
                    }
                });
            }
        };
    }
}
