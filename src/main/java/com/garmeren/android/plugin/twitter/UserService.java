/*
 * Asks for one user's profile by id or screen name; the answer arrives through cb.
 */
package com.garmeren.android.plugin.twitter;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.User;

/**
 * Twitter's users/show request.
 */
public interface UserService {
    void show(Long userId, String screenName, Callback<User> cb);
}
