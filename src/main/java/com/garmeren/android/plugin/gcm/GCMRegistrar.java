package com.garmeren.android.plugin.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain stand-in for the registrar of Google Cloud Messaging's client library, which is not
 * served: it keeps the registration id and the server flag, but no GCM service answers a
 * registration, so an id only arrives through a REGISTRATION intent to GCMIntentService.
 */
public final class GCMRegistrar {

    private static final String PREFERENCES = "gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
    }

    /**
     * Forgets the registration id.
     */
    public static void unregister(Context context) {
        // Only the id is cleared; the on-server flag keeps its value.
        setRegistrationId(context, "");
    }

    /**
     * @return the stored registration id, or "" when there is none
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Package-private, so only code in this package writes the id.
     */
    static void setRegistrationId(Context context, String regId) {
        // apply writes to disk in the background, but later reads see the new value at once.
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        // Kept apart from the id, so it must be reset on its own when the id changes.
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
