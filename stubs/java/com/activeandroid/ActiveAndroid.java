/*
 * Stand-in for ActiveAndroid (not served by any registry): keeps the app's SQLite database and
 * makes each model's table, from its @Table and @Column annotations (String fields, TEXT columns),
 * the first time it is used.
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteDatabase database;
    private static final Set<Class<?>> created = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        created.clear();
    }

    static synchronized SQLiteDatabase database(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid is not initialised: the manifest's application must be com.activeandroid.app.Application");
        }
        // This stub makes a model's table the first time that model is used, with every column as
        // TEXT. The real library creates the tables of all its models when it is initialised and
        // maps field types to SQLite types.
        if (created.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(type)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(" TEXT");
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }

    static String tableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    public static void delete(Class<? extends Model> type, String where, String[] args) {
        database(type).delete(tableName(type), where, args);
    }

    public static <T extends Model> void select(Class<? extends Model> type, String where, String[] args, List<T> rows) {
        Cursor cursor = database(type).query(tableName(type), null, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add(Model.<T>load(type, cursor));
            }
        } finally {
            cursor.close();
        }
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
