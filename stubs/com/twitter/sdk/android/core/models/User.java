// Plain stand-in for the User model of the Twitter SDK (com.twitter.sdk.android.core.models), which
// the package registry does not serve: only the part of it this app uses. Gson reads it from a
// users/show response.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A user's profile, as far as the app reads it.
 */
public class User {
    @SerializedName("profile_image_url")
    public final String profileImageUrl;

    @SerializedName("profile_image_url_https")
    public final String profileImageUrlHttps;

    public User(String profileImageUrl, String profileImageUrlHttps) {
        this.profileImageUrl = profileImageUrl;
        this.profileImageUrlHttps = profileImageUrlHttps;
    }
}
