/*
 * Caches nag channels and their chat items in the private "nag" SharedPreferences file, keying
 * each value by a prefix plus the channel or item id. loadData parses a pipe-separated list of
 * "id,minutes,maxCount" entries. For a channel not yet cached it first fetches its event and
 * builds the channel; otherwise it reuses the cached one. Either way the channel goes to loadNag.
 * loadNag refetches items through EventProxy once the window starting at time and lasting expired
 * milliseconds has passed, or when type is negative. It stores each chat as JSON under item_<id>
 * and its id in itemIds, and answers through NagCallback with 1 and the channel, or 0 and null.
 */
package com.garmeren.android.view.nag;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CLog;
import com.google.gson.Gson;

import java.util.LinkedHashSet;

public class NagDao {

    /**
     * Writes every field under the channel id suffix. commit is synchronous, so a later getCache
     * sees the values. expired and time must be non-null because putLong unboxes them.
     */
    public static void saveCache(Context context, NagChannel nagChannel) {
        final SharedPreferences settings = context.getSharedPreferences("nag", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("id_" + nagChannel.id, nagChannel.id);
        editor.putString("title_" + nagChannel.id, nagChannel.title);
        editor.putString("command_" + nagChannel.id, nagChannel.command);
        editor.putBoolean("geo_" + nagChannel.id, nagChannel.byGeo);
        editor.putLong("expired_" + nagChannel.id, nagChannel.expired);
        editor.putLong("time_" + nagChannel.id, nagChannel.time);
        editor.putInt("maxCount_" + nagChannel.id, nagChannel.maxCount);
        editor.putInt("type_" + nagChannel.id, nagChannel.type);
        editor.putStringSet("items_" + nagChannel.id, nagChannel.itemIds);

        editor.commit();
    }

    /**
     * The expired_ key alone decides whether a channel counts as cached; without it the result is
     * null. Absent fields fall back to 0 or null. type falls back to 0, not the -1 of a fresh
     * NagChannel.
     */
    public static NagChannel getCache(Context context, Long nagId) {
        NagChannel nagChannel = null;
        final SharedPreferences settings = context.getSharedPreferences("nag", Context.MODE_PRIVATE);
        if (settings.contains("expired_" + nagId)) {
            nagChannel = new NagChannel();
            nagChannel.title = settings.getString("title_" + nagId, null);
            nagChannel.command = settings.getString("command_" + nagId, null);
            nagChannel.id = settings.getLong("id_" + nagId, 0);
            nagChannel.byGeo = settings.getBoolean("geo_" + nagId, false);
            nagChannel.expired = settings.getLong("expired_" + nagId, 0);
            nagChannel.time = settings.getLong("time_" + nagId, 0);
            nagChannel.maxCount = settings.getInt("maxCount_" + nagId, 0);
            nagChannel.type = settings.getInt("type_" + nagId, 0);
            nagChannel.itemIds = settings.getStringSet("items_" + nagId, null);
        }
        return nagChannel;
    }

    public static void saveItem(Context context, Long id, String json) {
        final SharedPreferences settings = context.getSharedPreferences("nag", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("item_" + id, json);
        editor.commit();
    }

    /**
     * Returns null for a missing or empty value; otherwise Gson rebuilds the Chat from the JSON
     * saved by saveItem.
     */
    public static Chat getItem(Context context, Long id) {
        final SharedPreferences settings = context.getSharedPreferences("nag", Context.MODE_PRIVATE);
        String value = settings.getString("item_" + id, null);
        if (!TextUtils.isEmpty(value)) {
            Gson gson = new Gson();
            return gson.fromJson(value, Chat.class);
        } else {
            return null;
        }
    }

    public static void deleteItem(Context context, Long id) {
        final SharedPreferences settings = context.getSharedPreferences("nag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("item_" + id);
        editor.commit();
    }

    /**
     * The channel must be cached with an items set: getCache returns null for unknown ids, and the
     * next line dereferences the result.
     */
    public static void removeCacheItem(Context context, Long nagId, Long itemId) {
        NagChannel nagChannel = NagDao.getCache(context, nagId);
        // Copied first because the set returned by getStringSet must not be modified in place.
        nagChannel.itemIds = new LinkedHashSet<>(nagChannel.itemIds);
        // Item ids are stored as strings, so the Long is converted before removal.
        nagChannel.itemIds.remove(itemId.toString());
        NagDao.saveCache(context, nagChannel);
        NagDao.deleteItem(context, itemId);
    }

    public static void clear(Context context) {
        final SharedPreferences settings = context.getSharedPreferences("nag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns true when a result has been or will be delivered through the callback: a fetch was
     * started, or cached items remain. It returns false when the cache is still fresh but empty,
     * which lets loadData move on to the next channel.
     */
    private static boolean loadNag(final Context context, final NagChannel nagChannel, final NagCallback nagCallback) {
        boolean result;
        // Example: expired 600000 (10 minutes) and time 1000000 mean a refetch once
        // currentTimeMillis reaches 1600000.
        if (System.currentTimeMillis() >= (nagChannel.expired + nagChannel.time) || nagChannel.type < 0) {// expired or no data
            CLog.i("NagDao", "Expired");
            // Geo channels send "lat,lng" from AppConfiguration; others send null.
            EventProxy.getInstance().nagCommand(nagChannel.id, nagChannel.command, nagChannel.byGeo ? AppConfiguration.get().lat + "," + AppConfiguration.get().lng : null, nagChannel.maxCount, new CommandCallback() {
                @Override
                public void callback() {
                    if (ret == 1) {
                        // Replaces the previous id list with the ids of the freshly fetched chats.
                        nagChannel.itemIds = new LinkedHashSet<>();
                        if (chats != null && chats.size() > 0) {
                            // type becomes 2 only when chats arrive. After an empty fetch a
                            // channel still at -1 passes the type < 0 test on every later call and
                            // is refetched each time.
                            nagChannel.type = 2;
                            Gson gson = new Gson();
                            for (Chat chat : chats) {
                                NagDao.saveItem(context, chat.ID, gson.toJson(chat));
                                nagChannel.itemIds.add(chat.ID.toString());
                            }
                        }
                        // Restarts the expiry window from the moment of this fetch.
                        nagChannel.time = System.currentTimeMillis();
                        NagDao.saveCache(context, nagChannel);
                        if (nagChannel.itemIds.size() > 0) {
                            if (nagCallback != null) {
                                nagCallback.callback(1, nagChannel);
                            }
                            return;
                        }
                    }
                    // Reached when ret is not 1 or the fetch produced no items.
                    if (nagCallback != null) {
                        nagCallback.callback(0, null);
                    }
                }
            });
            // Set before the network answer arrives, so loadData stops at this channel.
            result = true;
        } else {
            CLog.i("NagDao", "no expired : " + System.currentTimeMillis() + " > " + (nagChannel.expired + nagChannel.time));
            if (nagChannel.itemIds.size() > 0) {
                CLog.i("NagDao", "Remain " + nagChannel.itemIds.size() + " items");
                if (nagCallback != null) {
                    nagCallback.callback(1, nagChannel);
                }
                result = true;
            } else {
                result = false;
                CLog.i("NagDao", "No cache items");
                // Persists the channel so the expired value that loadData refreshed is kept.
                NagDao.saveCache(context, nagChannel);
            }
        }
        return result;
    }

    public static void loadData(final Context context, String nagList, final NagCallback nagCallback) {
        CLog.i("NagList", "" + nagList);
        // "[|]" is a character class because a bare | is regex alternation. Example:
        // "12,30,5|15,60,3" yields two channels.
        String[] nagArray = nagList.split("[|]");
        for (String channel : nagArray) {
            String[] neighbor = channel.split(",");
            // Each entry needs three numeric fields; a malformed one throws NumberFormatException
            // or ArrayIndexOutOfBoundsException.
            final Long channelId = Long.parseLong(neighbor[0]);
            final Long expired = Long.parseLong(neighbor[1]);
            final int maxCount = Integer.parseInt(neighbor[2]);
            NagChannel cache = NagDao.getCache(context, channelId);
            if (cache == null) {
                EventProxy.getInstance().getEvent(channelId, new EventCallback() {
                    @Override
                    public void callback(Event event) {
                        if (ret == 1 && event != null) {
                            NagChannel nagChannel = new NagChannel();
                            nagChannel.id = channelId;
                            nagChannel.title = event.DeviceName;
                            nagChannel.maxCount = maxCount;
                            // The event's iCMD transfer info becomes the command, with ":" when it
                            // is empty.
                            String command = event.getTransferInfo("iCMD");
                            if (TextUtils.isEmpty(command)) {
                                command = ":";
                            }
                            nagChannel.command = command;
                            // Minutes to milliseconds: 30 gives 1800000.
                            nagChannel.expired = expired * 60 * 1000;
                            nagChannel.byGeo = event.hasTransferInfo("iradius");
                            // time is now and type is still -1, so loadNag below fetches
                            // immediately.
                            nagChannel.time = System.currentTimeMillis();
                            nagChannel.itemIds = new LinkedHashSet<>();
                            NagDao.saveCache(context, nagChannel);
                            NagDao.loadNag(context, nagChannel, nagCallback);
                        } else {
                            if (nagCallback != null) {
                                nagCallback.callback(0, null);
                            }
                        }
                    }
                });
                // Stops after the first uncached channel whatever its outcome; later channels wait
                // for another loadData call.
                break;
            }
            // Refreshes expiry from the latest list, so changed minutes take effect without
            // refetching the event.
            cache.expired = expired * 60 * 1000;

            // Stops at the first channel that delivers or will deliver items; otherwise the loop
            // tries the next one.
            if (NagDao.loadNag(context, cache, nagCallback)) {
                break;
            }
        }
    }
}
