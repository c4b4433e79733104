// Plain stand-in for the UserUtils class of the Twitter SDK
// (com.twitter.sdk.android.core.internal), which the package registry does not serve: only the
// part of it this app uses.
package com.twitter.sdk.android.core.internal;

import com.twitter.sdk.android.core.models.User;

public class UserUtils {
    /**
     * Profile image sizes; a profile image URL names its size by a suffix before the extension,
     * "_normal" by default.
     */
    public enum AvatarSize {
        NORMAL("_normal"), BIGGER("_bigger");

        final String suffix;

        AvatarSize(String suffix) {
            this.suffix = suffix;
        }
    }

    /** The https URL of the user's profile image in the given size; null if there is none. */
    public static String getProfileImageUrlHttps(User user, AvatarSize size) {
        if (user == null || user.profileImageUrlHttps == null) {
            return null;
        }
        String url = user.profileImageUrlHttps;
        if (size == AvatarSize.NORMAL || !url.contains(AvatarSize.NORMAL.suffix)) {
            return url;
        }
        // Only the last "_normal" is swapped here; the SDK's version replaces every occurrence.
        int at = url.lastIndexOf(AvatarSize.NORMAL.suffix);
        return url.substring(0, at) + size.suffix + url.substring(at + AvatarSize.NORMAL.suffix.length());
    }

    /** The screen name with a leading "@"; null gives an empty name. */
    public static CharSequence formatScreenName(CharSequence screenName) {
        if (screenName == null || screenName.length() == 0) {
            return "";
        }
        if (screenName.charAt(0) == '@') {
            return screenName;
        }
        return "@" + screenName;
    }
}
