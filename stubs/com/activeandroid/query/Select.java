// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query: new Select().from(Model.class)...execute() or executeSingle().
 */
public final class Select {

    /**
     * ActiveAndroid's Select can also name columns, but this one always takes whole rows.
     */
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
