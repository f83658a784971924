/*
 * Builds the SQLite DDL for a bean's table by reflection. getTableName and getColumns feed
 * createTable, and dropTable reuses the same name, so renaming a bean class points every statement
 * at a different table.
 */
package com.selnovio.sqlite.table;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a bean class to its table: T_ICHAT_<BEAN>, one TEXT column per non-static, non-transient
 * field (superclass fields first); the first column is the primary key.
 */
public class TableUtils {

    /**
     * The class's simple name is upper-cased and prefixed, so User maps to T_ICHAT_USER.
     */
    public static String getTableName(Class<?> cls) {
        return "T_ICHAT_" + cls.getSimpleName().toUpperCase();
    }

    /**
     * The method recurses up to Object, which has no superclass and adds nothing, so inherited
     * columns come before the class's own.
     */
    public static List<Field> getColumns(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        if (cls.getSuperclass() != null) {
            fields.addAll(getColumns(cls.getSuperclass()));
        }
        for (Field field : cls.getDeclaredFields()) {
            int mod = field.getModifiers();
            // Static constants and transient fields are left out, so they never become columns.
            if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists, Class<?> cls) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        if (ifNotExists) {
            // Without this clause, creating a table that already exists throws.
            sql.append("IF NOT EXISTS ");
        }
        sql.append(getTableName(cls)).append(" (");
        List<Field> fields = getColumns(cls);
        for (int i = 0; i < fields.size(); i++) {
            // The separator goes only before later columns, so fields a and b give "(a TEXT
            // PRIMARY KEY, b TEXT)".
            sql.append(i == 0 ? "" : ", ").append(fields.get(i).getName()).append(" TEXT");
            if (i == 0) {
                sql.append(" PRIMARY KEY");
            }
        }
        db.execSQL(sql.append(")").toString());
    }

    public static void dropTable(SQLiteDatabase db, Class<?> cls) {
        // IF EXISTS makes dropping a missing table a no-op.
        db.execSQL("DROP TABLE IF EXISTS " + getTableName(cls));
    }
}
