// Stand-in for the ActiveAndroid ORM (com.activeandroid), which the package registry does not
// serve: only the part of it this app uses.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the context and the open database, and maps model classes to their tables: the table is
 * the model's simple class name, with the key column "dbid" and one column per @Column field.
 */
public final class Cache {
    private static final String DEFAULT_DB_NAME = "Application.db";
    private static final String DB_NAME_META = "AA_DB_NAME";

    static final String KEY_COLUMN = "dbid";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    /** Tables already created in the open database. */
    private static final Set<Class<?>> sTables = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
    private static final Map<Class<?>, List<Field>> sColumns = new ConcurrentHashMap<>();

    private Cache() {
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Closes a database left open by an earlier initialize and opens the one of this context.
     */
    static synchronized void initialize(Context context) {
        dispose();
        sContext = context.getApplicationContext();
        openDatabase();
    }

    static synchronized void dispose() {
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
        sTables.clear();
    }

    static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null) {
            sDatabase = sContext.openOrCreateDatabase(getDatabaseName(sContext), Context.MODE_PRIVATE, null);
        }
        return sDatabase;
    }

    private static String getDatabaseName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(DB_NAME_META) != null) {
                return info.metaData.getString(DB_NAME_META);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return DEFAULT_DB_NAME;
    }

    /**
     * Returns the model's table name, creating the table if this database does not have it yet.
     */
    public static String getTableName(Class<? extends Model> type) {
        // ActiveAndroid takes the name from the model's @Table annotation, but here it is always
        // the simple class name.
        String table = type.getSimpleName();
        if (!sTables.contains(type)) {
            SQLiteDatabase db = openDatabase();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                    .append("\" (\"").append(KEY_COLUMN).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumns(type)) {
                sql.append(", \"").append(getColumnName(field)).append("\" ").append(getSqlType(field.getType()));
            }
            sql.append(")");
            db.execSQL(sql.toString());
            // A table created inside a transaction is gone again if that transaction rolls back,
            // so it is only remembered when created outside one.
            if (!db.inTransaction()) {
                sTables.add(type);
            }
        }
        return table;
    }

    /**
     * Runs a query whose result columns include the model's columns and "dbid", and turns each row
     * into a model. Values are bound to the "?" of the sql in order; the list may be empty.
     */
    public static <T extends Model> List<T> rawQuery(Class<T> type, String sql, final Object[] args) {
        Cursor cursor = openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        try {
            List<T> models = new ArrayList<>();
            while (cursor.moveToNext()) {
                models.add(fromCursor(type, cursor));
            }
            return models;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs a statement that returns no rows, with the values bound to its "?" in order.
     */
    public static void execSQL(String sql, Object[] args) {
        openDatabase().execSQL(sql, args == null ? new Object[0] : args);
    }

    /**
     * The @Column fields of the model class and its superclasses.
     */
    static List<Field> getColumns(Class<?> type) {
        List<Field> columns = sColumns.get(type);
        if (columns == null) {
            columns = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        columns.add(field);
                    }
                }
            }
            sColumns.put(type, columns);
        }
        return columns;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    static boolean hasColumn(Class<?> type, String name) {
        for (Field field : getColumns(type)) {
            if (getColumnName(field).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String getSqlType(Class<?> type) {
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class) {
            return "INTEGER";
        } else if (type == Double.class || type == double.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        }
        // ActiveAndroid also stores booleans, floats, enums, byte arrays and references to other
        // models. Here any type beyond long, int, double and String throws.
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    private static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            // Every row gives a new instance. ActiveAndroid instead returns the instance it
            // already holds for that id from its cache.
            model.setDbId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_COLUMN)));
            for (Field field : getColumns(type)) {
                int index = cursor.getColumnIndexOrThrow(getColumnName(field));
                Class<?> fieldType = field.getType();
                if (cursor.isNull(index)) {
                    if (!fieldType.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (fieldType == Long.class || fieldType == long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (fieldType == Integer.class || fieldType == int.class) {
                    field.set(model, cursor.getInt(index));
                } else if (fieldType == Double.class || fieldType == double.class) {
                    field.set(model, cursor.getDouble(index));
                } else {
                    field.set(model, cursor.getString(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
