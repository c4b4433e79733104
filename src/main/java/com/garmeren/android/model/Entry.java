/*
 * Defines the common shape of feed entries: subclasses expose time, title, content, ids, account
 * name and coordinates through the abstract getters. state holds one of the STATE_ codes and
 * starts at STATE_NORMAL, and joinName assembles display names for the subclasses.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

abstract public class Entry {
    public static final String COMMAND_CREATE_CHAT_ROOM = ":?@";
    public static final String COMMAND_JOIN_ROOM = ":+";
    public static final String COMMAND_BELONG_2_SOMEONE = ":@";
    public static final String COMMAND_MAYBE_FRIENDS = ":??";
    public static final String COMMAND_NEARBY_FRIENDS = ":%5E";

    public static final int STATE_NORMAL = 0;
    public static final int STATE_SENDING = 1;
    public static final int STATE_FAILURE = 2;

    public int state = STATE_NORMAL;

    public String t_Spell;

    abstract public int getItemType();

    abstract public Long getTime();

    abstract public String getTitle();

    abstract public String getContent();

    abstract public Long getId();

    abstract public Long getTakenTime();

    abstract public Long getFollowingId();

    abstract public Long getAccountId();

    abstract public String getAccountName();

    abstract public Double getLat();

    abstract public Double getLng();

    /**
     * Skips null or empty parts and adds the separator only when both parts are present. ("Ann",
     * "Lee", " ") gives "Ann Lee", ("", "Lee", " ") gives "Lee", and two empty parts give an empty
     * string, never null.
     */
    public static String joinName(String firstName, String lastName, String seperator) {
        String name = "";
        if (!TextUtils.isEmpty(firstName)) {
            name += firstName;
        }
        if (!TextUtils.isEmpty(lastName)) {
            if (!TextUtils.isEmpty(name))
                name += seperator;
            name += lastName;
        }
        return name;
    }

}
