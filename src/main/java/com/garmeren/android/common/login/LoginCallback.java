package com.garmeren.android.common.login;

/**
 * Result of a social login: the plugin's type, the user's id, nickname, icon URL and an extra id.
 */
public interface LoginCallback {
    /**
     * type tells which login plugin answered. extra is an id beyond uid.
     */
    void onSuccess(int type, String uid, String nick, String iconUrl, String extra);
    void onError(String error);
}
