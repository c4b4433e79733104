// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a deletion: new Delete().from(Model.class).where(...).execute().
 */
public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
