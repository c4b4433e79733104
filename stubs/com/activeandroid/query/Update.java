// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * Updates every row of a table: new Update(Model.class).set("column=?", value).execute().
 */
public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private Object[] mArgs;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    /**
     * The assignments are SQL as given; the values are bound to their "?" in order.
     */
    public Update set(String set, Object... args) {
        // ActiveAndroid's Set also takes a where, but here every row changes.
        mSet = set;
        mArgs = args;
        return this;
    }

    public void execute() {
        Cache.execSQL("UPDATE \"" + Cache.getTableName(mType) + "\" SET " + mSet, mArgs);
    }
}
