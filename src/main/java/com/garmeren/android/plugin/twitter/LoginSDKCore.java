/*
 * Logs a user in with Twitter and reports their id, name and avatar to a LoginCallback. login
 * reads the key and secret from the application meta-data and starts Fabric with a TwitterCore and
 * a Digits kit. A background thread then polls until Fabric is initialized before calling
 * TwitterCore.logIn. On success a second request loads the user's profile, and only then does the
 * callback receive success; a failure at either step reaches callback.onError. The host activity
 * must forward onActivityResult so that the auth result reaches authClient.
 */
package com.garmeren.android.plugin.twitter;

import android.app.Activity;
import android.content.Intent;

import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginCore;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.SystemUtil;
import com.digits.sdk.android.Digits;
import com.twitter.sdk.android.core.AuthToken;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.internal.UserUtils;
import com.twitter.sdk.android.core.models.User;

import io.fabric.sdk.android.Fabric;

public class LoginSDKCore implements LoginCore {
    private final static String TAG = "TwitterLoginCore";
    /**
     * Created anew on each login call and used only by onActivityResult, so results that arrive
     * before the first login are dropped while it is still null.
     */
    public TwitterAuthClient authClient;

    @Override
    public void login(final Activity activity, final LoginCallback callback) {
        String key = SystemUtil.getApplicationMetaData(activity, "TWITTER_KEY");
        String secret = SystemUtil.getApplicationMetaData(activity, "TWITTER_SECRET");
        TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret);
        final TwitterCore core = new TwitterCore(authConfig);
        Fabric.with(activity, core, new Digits());
        authClient = new TwitterAuthClient();
        // The wait below sleeps, so it runs on its own thread instead of blocking the caller.
        new Thread() {
            public void run() {
                // Each pass sleeps 100 ms while Fabric is not ready, so the login gives up after
                // about 10 seconds and never calls the callback in that case.
                for(int tryCount=0;;tryCount++) {
                    // give up when Fabric is still not initialized after 100 attempts
                    if (tryCount >= 100)
                        return;
                    if (!Fabric.isInitialized()) {
                        try {
                            sleep(100);
                            CLog.i(TAG, "wait 0.1s");
                        } catch (InterruptedException ie) {
                            // An interrupt is only logged; the loop keeps counting and polling.
                            ie.printStackTrace();
                        }
                    }
                    else
                        break;
                }
                CLog.i(TAG, "start login");
                core.logIn(activity, new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        final TwitterSession session = result.data;
                        String uid = String.valueOf(session.getUserId());
                        String nickName = session.getUserName();
                        AuthToken authToken = session.getAuthToken();
                        CLog.i("Twitter", uid + "@" + nickName + " expired state :" + authToken.isExpired());

                        MyTwitterApiClient twitterApiClient = new MyTwitterApiClient(session);
                        UserService userService = twitterApiClient.getUserService();
                        // The login counts as complete only after this profile lookup succeeds,
                        // because the avatar URL comes from the returned User.
                        userService.show(session.getUserId(), session.getUserName(), new Callback<User>() {
                            @Override
                            public void success(Result<User> userResult) {
                                User user = userResult.data;
                                CLog.i("Twitter", user.profileImageUrl);
                                String screenName = UserUtils.formatScreenName(session.getUserName()).toString();
                                CLog.i("Twitter", screenName);
                                String headicon = UserUtils.getProfileImageUrlHttps(user, UserUtils.AvatarSize.BIGGER);
                                CLog.i("Twitter", headicon);
                                // The login type passed is 3 and the id gets an "@twitter" suffix,
                                // so user id 12345 becomes "12345@twitter"; the https avatar at
                                // BIGGER size follows, and the last value is null. The screenName
                                // and headicon above are only logged.
                                callback.onSuccess(3, session.getUserId() + "@twitter", session.getUserName(), UserUtils.getProfileImageUrlHttps(user, UserUtils.AvatarSize.BIGGER), null);
                            }

                            @Override
                            public void failure(TwitterException e) {
                                CLog.e("Twitter", "load userinfo error");
                                e.printStackTrace();
                                // A failed profile lookup is reported through onError even though
                                // the Twitter session itself was obtained.
                                callback.onError(e.getMessage());
                            }
                        });
                    }

                    // When logIn itself fails, the failure is logged and reported to the caller's
                    // callback.
                    @Override
                    public void failure(TwitterException e) {
                        CLog.i("Twitter", e.toString());
                        e.printStackTrace();
                        callback.onError(e.getMessage());
                    }
                });
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying request code 140 are passed on to authClient; all others are
        // ignored here.
        if (requestCode == 140) {
            if (authClient != null)
                authClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
