// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid;

import android.content.Context;

/**
 * Opens the app's SQLite database and runs transactions on it. The tables are created from the
 * models' @Column fields the first time each model is used.
 */
public final class ActiveAndroid {

    private ActiveAndroid() {
    }

    /**
     * The database file is named by the manifest meta-data AA_DB_NAME, or Application.db without it.
     */
    public static void initialize(Context context) {
        // ActiveAndroid creates every table when the database opens, but here no table is made
        // yet.
        Cache.initialize(context);
    }

    public static void dispose() {
        Cache.dispose();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    /**
     * Commits when setTransactionSuccessful was called since beginTransaction, else rolls back.
     */
    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
