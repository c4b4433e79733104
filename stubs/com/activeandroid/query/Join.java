// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * An inner join of a query, finished by on(condition), which returns the query.
 */
public final class Join {
    private final From mFrom;
    private final Class<? extends Model> mType;
    private String mAlias;

    Join(From from, Class<? extends Model> table) {
        mFrom = from;
        mType = table;
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    /**
     * The condition is SQL as given, e.g. "i.dbid=r.itemid".
     */
    public From on(String on) {
        // On takes no bound values and there is no using, unlike ActiveAndroid's Join.
        StringBuilder sql = new StringBuilder(" JOIN \"").append(Cache.getTableName(mType)).append("\"");
        if (mAlias != null) {
            sql.append(" AS ").append(mAlias);
        }
        sql.append(" ON ").append(on);
        mFrom.addJoin(sql.toString());
        return mFrom;
    }
}
