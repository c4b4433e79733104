/*
 * Keeps small per-device values in private SharedPreferences files, one file per concern: the
 * previous team, unsent chat drafts, favorite and liked items, timed broadcast marks, group
 * membership with a one-day lifetime, blocked users, paid chats and chats with a passcode. Every
 * method opens its file by name on each call, so the methods share no state except through
 * storage. Every write goes through commit, which persists synchronously before the method
 * returns. Each setter and its matching check build the same key string, so their key formats must
 * stay identical.
 */
package com.garmeren.android.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmeren.android.utils.Constant;

public class CacheMap {
    public static void setPreTeamId(Context context, long teamId) {
        SharedPreferences settings = context.getSharedPreferences("team", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("pre_team_id", teamId);
        editor.commit();
    }

    public static long getPreTeamId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("team", 0);
        // Returns 0 when no team id was ever stored, so a caller cannot tell an absent id from a
        // stored 0.
        return settings.getLong("pre_team_id", 0);
    }

    public static void setWaitSendMessage(Context context, Long roomId, String message) {
        SharedPreferences settings = context.getSharedPreferences("config", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Keys the draft by "room_" plus the room id, e.g. room 42 gives "room_42"; a null roomId
        // gives "room_null", which every null-room call then shares.
        editor.putString("room_" + roomId, message);
        editor.commit();
    }

    public static String getWaitSendMessage(Context context, Long roomId) {
        SharedPreferences settings = context.getSharedPreferences("config", 0);
        // Returns null when the room has no saved draft.
        return settings.getString("room_" + roomId, null);
    }

    public static void saveFavItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("favorites", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the id under its own decimal text as both key and value, so the presence check
        // only has to test that the value is positive.
        editor.putLong("" + itemId, itemId);
        editor.commit();
    }

    public static boolean hasFavItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("favorites", 0);
        // An id of 0 or below reads as absent even after saving, because the missing default is
        // also 0 and the test is strictly greater than 0.
        long num = settings.getLong("" + itemId, 0);
        return num > 0;
    }

    public static void saveLikeItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("likes", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("" + itemId, itemId);
        editor.commit();
    }

    public static boolean hasLikeItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("likes", 0);
        long num = settings.getLong("" + itemId, 0);
        return num > 0;
    }

    /**
     * Removing the key makes hasLikeItemId return false again for this id.
     */
    public static void dislikeItemId(Context context, long itemId) {
        SharedPreferences settings = context.getSharedPreferences("likes", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("" + itemId);
        editor.commit();
    }

    public static boolean hasMonster(Context context, long broadcastId) {
        SharedPreferences settings = context.getSharedPreferences("monsters", 0);
        // A missing broadcast reads as time 0, so the elapsed time is the whole current epoch and
        // the check returns false; a mark counts only while less than Constant.FIVE_MINUTES
        // milliseconds have passed since the stored time.
        long time = settings.getLong("" + broadcastId, 0);
        return System.currentTimeMillis() - time < Constant.FIVE_MINUTES;
    }


    /**
     * hasMonster subtracts this time from System.currentTimeMillis, so the caller must pass a
     * value on that same millisecond clock.
     */
    public static void saveMonster(Context context, long broadcastId, long time) {
        SharedPreferences settings = context.getSharedPreferences("monsters", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("" + broadcastId, time);
        editor.commit();
    }

    public static void clearMonster(Context context) {
        SharedPreferences settings = context.getSharedPreferences("monsters", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Writes the flag under "host-group" and its write time under "t-host-group" in one commit,
     * e.g. host 7 and group 9 give the keys "7-9" and "t-7-9".
     */
    public static void saveInGroup(Context context, long host, long group, int isOrNot) {
        SharedPreferences settings = context.getSharedPreferences("ingroup", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(host + "-" + group, isOrNot);
        editor.putLong("t-" + host + "-" + group, System.currentTimeMillis());
        editor.commit();
    }

    public static int isInGroup(Context context, long host, long group) {
        SharedPreferences settings = context.getSharedPreferences("ingroup", 0);
        int ret = settings.getInt(host + "-" + group, -1);
        long time = settings.getLong("t-" + host + "-" + group, 0);
        // Returns -1 both for a pair never stored, whose time defaults to 0 and is therefore
        // stale, and for an entry older than Constant.TIME_ONE_DAY; otherwise the stored int comes
        // back unchanged.
        if (System.currentTimeMillis() - time > Constant.TIME_ONE_DAY)
            ret = -1;

        return ret;
    }

    public static void blockUser(Context context, Long host, Long user, String name){
        SharedPreferences settings = context.getSharedPreferences("block", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Only the presence of the "host-user" key matters to isBlocked; the stored name is not
        // read in this class.
        editor.putString(host + "-" + user, name);
        editor.commit();
    }

    public static boolean isBlocked(Context context, Long host, Long user){
        SharedPreferences settings = context.getSharedPreferences("block", 0);
        return settings.contains(host + "-" + user);
    }

    public static void savePaid(Context context, Long host, Long chat) {
        SharedPreferences settings = context.getSharedPreferences("paid", 0);
        SharedPreferences.Editor editor = settings.edit();
        // The presence of "host-chat" is the whole record; the value repeats the chat id and
        // hasPaid never reads it.
        editor.putString(host + "-" + chat, "" + chat);
        editor.commit();
    }

    public static boolean hasPaid(Context context, Long host, Long chat) {
        SharedPreferences settings = context.getSharedPreferences("paid", 0);
        return settings.contains(host + "-" + chat);
    }

    public static void clearPaid(Context context){
        SharedPreferences settings = context.getSharedPreferences("paid", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Drops every paid entry for all hosts at once.
        editor.clear();
        editor.commit();
    }

    public static void savePasscode(Context context, Long host, Long chat) {
        SharedPreferences settings = context.getSharedPreferences("passcode", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Same key scheme as savePaid, but in its own file, so paid and passcode records never
        // overwrite each other.
        editor.putString(host + "-" + chat, "" + chat);
        editor.commit();
    }

    public static boolean hasPasscode(Context context, Long host, Long chat) {
        SharedPreferences settings = context.getSharedPreferences("passcode", 0);
        return settings.contains(host + "-" + chat);
    }
}
