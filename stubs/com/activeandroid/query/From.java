// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The body of a Select or Delete. Clauses are SQL as given; the values passed with where and and
 * are bound to their "?" in order.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mAlias;
    private final StringBuilder mJoins = new StringBuilder();
    private String mWhere;
    private final List<Object> mArgs = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> table, boolean delete) {
        mType = table;
        mDelete = delete;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return new Join(this, table);
    }

    void addJoin(String join) {
        mJoins.append(join);
    }

    public From where(String where, Object... args) {
        mWhere = where;
        addArgs(args);
        return this;
    }

    /**
     * Adds a condition that must hold together with the where clause.
     */
    public From and(String where, Object... args) {
        mWhere = mWhere == null ? where : "(" + mWhere + ") AND (" + where + ")";
        addArgs(args);
        return this;
    }

    /**
     * There is no limit, offset, groupBy or having here, unlike ActiveAndroid's From.
     */
    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * The matching models of the selected table, in an empty list when none match. A Delete runs
     * and returns null.
     */
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            Cache.execSQL(toSql(null), mArgs.toArray());
            return null;
        }
        return query(null);
    }

    /**
     * The first matching model, or null. A Delete runs and returns null.
     */
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        List<T> models = query(" LIMIT 1");
        return models.isEmpty() ? null : models.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        return (List<T>) Cache.rawQuery(mType, toSql(limit), mArgs.toArray());
    }

    private void addArgs(Object[] args) {
        if (args != null) {
            mArgs.addAll(Arrays.asList(args));
        }
    }

    /**
     * A select takes the whole row of the selected table only (alias.* with an alias), so the
     * joined tables' columns cannot shadow its own.
     */
    private String toSql(String limit) {
        StringBuilder sql = new StringBuilder();
        if (mDelete) {
            sql.append("DELETE");
        } else {
            // ActiveAndroid selects * even with an alias and joins, but this narrows to the
            // aliased table.
            sql.append("SELECT ").append(mAlias == null ? "*" : mAlias + ".*");
        }
        sql.append(" FROM \"").append(Cache.getTableName(mType)).append("\"");
        if (mAlias != null) {
            sql.append(" AS ").append(mAlias);
        }
        sql.append(mJoins);
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit != null) {
            sql.append(limit);
        }
        return sql.toString();
    }
}
