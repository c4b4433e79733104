// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base of the stored models. Each row has the key column "dbid" beside the model's own columns
 * (a model may have its own "id" column, as Item does), so the row key is getDbId and getID is
 * the model's own id.
 */
public abstract class Model {
    private Long dbid;

    public Model() {
    }

    public Long getDbId() {
        return dbid;
    }

    public void setDbId(Long dbid) {
        this.dbid = dbid;
    }

    /**
     * The id the model is known by; the row key unless a subclass has its own.
     */
    public Long getID() {
        return getDbId();
    }

    /**
     * Inserts the row, or replaces the row with this dbid when it is set; the dbid is then the
     * row's.
     */
    public void save() {
        String table = Cache.getTableName(getClass());
        ContentValues values = new ContentValues();
        if (dbid != null) {
            values.put(Cache.KEY_COLUMN, dbid);
        }
        try {
            for (Field field : Cache.getColumns(getClass())) {
                String name = Cache.getColumnName(field);
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // ActiveAndroid updates the row when the id is set and notifies content observers. Here a
        // missing row is inserted again and nothing is notified.
        dbid = Cache.openDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes this model's row; the model keeps its dbid.
     */
    public void delete() {
        deleteRow(getClass(), dbid);
    }

    /**
     * The row with this dbid, or null.
     */
    public static <T extends Model> T load(Class<T> type, long dbid) {
        List<T> models = Cache.rawQuery(type, "SELECT * FROM \"" + Cache.getTableName(type) + "\" WHERE \"" + Cache.KEY_COLUMN + "\"=? LIMIT 1", new Object[]{dbid});
        return models.isEmpty() ? null : models.get(0);
    }

    public static void delete(Class<? extends Model> type, long dbid) {
        deleteRow(type, dbid);
    }

    private static void deleteRow(Class<? extends Model> type, Long dbid) {
        Cache.execSQL("DELETE FROM \"" + Cache.getTableName(type) + "\" WHERE \"" + Cache.KEY_COLUMN + "\"=?", new Object[]{dbid});
    }

    /**
     * The row whose id matches getID's: the model's own "id" column when it has one, else dbid.
     * Null when there is no such row.
     */
    public static Model get(Class<? extends Model> type, Long id) {
        String column = Cache.hasColumn(type, "id") ? "id" : Cache.KEY_COLUMN;
        List<? extends Model> models = Cache.rawQuery(type, "SELECT * FROM \"" + Cache.getTableName(type) + "\" WHERE \"" + column + "\"=? LIMIT 1", new Object[]{id});
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * Deletes every row of the model's table.
     */
    public static void clear(Class<? extends Model> type) {
        Cache.execSQL("DELETE FROM \"" + Cache.getTableName(type) + "\"", null);
    }
}
