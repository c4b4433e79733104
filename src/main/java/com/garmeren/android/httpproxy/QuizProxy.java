/*
 * Asks the server for an event's quiz list with the getQuizList action and logs the raw reply
 * without parsing or storing it. The returned Call lets a caller cancel the request, but no result
 * or error reaches the caller. Only one instance exists, created on first use by the synchronized
 * getInstance.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class QuizProxy extends BaseProxy {

    private static final String TAG = "QuizProxy";
    private static QuizProxy instance;

    private QuizProxy() {
    }

    public static synchronized QuizProxy getInstance() {
        if (instance == null) {
            instance = new QuizProxy();
        }
        return instance;
    }

    public Call getQuizList(Long eventId) {
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("action", "getQuizList"));
        params.add(new NameValue("id", eventId));
        final Request request = getNormalRequest(METHOD_GET, params);
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The text is read fully before close, since a closed body can no longer be read.
                final String result = response.body().string();
                CLog.i(TAG, result);
                response.body().close();
            }
        });
        return call;
    }
}
