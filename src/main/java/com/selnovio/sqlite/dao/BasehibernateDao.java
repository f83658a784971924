/*
 * Maps beans of one class to rows of its table by reflection. The constructor takes the table name
 * and column fields from TableUtils, insert copies each field into ContentValues, and every query
 * hands its cursor to toList, which builds one bean per row and sets the fields back. get looks
 * rows up by the first column field.
 */
package com.selnovio.sqlite.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.selnovio.sqlite.table.TableUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes beans of one class in its table (see TableUtils). String fields are stored as
 * they are; fields of other types (e.g. a list) as JSON text.
 */
public class BasehibernateDao<T> {
    private final Class<?> mCls;
    private final SQLiteDatabase mDatabase;
    private final String mTable;
    private final List<Field> mFields;

    public BasehibernateDao(Class<?> cls, SQLiteDatabase db) {
        mCls = cls;
        mDatabase = db;
        mTable = TableUtils.getTableName(cls);
        mFields = TableUtils.getColumns(cls);
    }

    /**
     * A row with the same key is replaced.
     */
    public void insert(T bean) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : mFields) {
                Object value = field.get(bean);
                if (value == null) {
                    // A null field stores SQL NULL, which toList then skips, leaving the bean's
                    // default value.
                    values.putNull(field.getName());
                } else {
                    // For example, a list of two strings is stored as the text ["a","b"], while a
                    // String is stored without quotes.
                    values.put(field.getName(), value instanceof String ? (String) value : JSON.toJSONString(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        mDatabase.insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public T get(String id) {
        List<T> list = queryList("SELECT * FROM " + mTable + " where " + mFields.get(0).getName() + " = ?", new String[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    public void execute(String sql, String[] params) {
        if (params == null) {
            // The args form of execSQL is used only when there are params.
            mDatabase.execSQL(sql);
        } else {
            mDatabase.execSQL(sql, params);
        }
    }

    public int count(String sql, String[] params) {
        Cursor cursor = mDatabase.rawQuery(sql, params);
        try {
            // Reads the first column of the first row, as from SELECT COUNT(*); an empty result
            // counts as 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public List<T> queryList(Map<String, String> equals) {
        return queryList(equals, null, null);
    }

    /**
     * Rows whose columns equal every entry of the map (all rows for null), in orderBy order;
     * limit is SQL's "count" or "offset,count".
     */
    public List<T> queryList(Map<String, String> equals, String orderBy, String limit) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        if (equals != null) {
            for (Map.Entry<String, String> entry : equals.entrySet()) {
                where.append(where.length() == 0 ? "" : " and ").append(entry.getKey()).append(" = ?");
                args.add(entry.getValue());
            }
        }
        // An empty clause becomes null, which selects every row.
        Cursor cursor = mDatabase.query(mTable, null, where.length() == 0 ? null : where.toString(),
                args.toArray(new String[0]), null, null, orderBy, limit);
        return toList(cursor);
    }

    public List<T> queryList(String sql, String[] params) {
        return toList(mDatabase.rawQuery(sql, params));
    }

    @SuppressWarnings("unchecked")
    private List<T> toList(Cursor cursor) {
        List<T> list = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                // Each bean class needs a no-argument constructor; reflection failures surface as
                // IllegalStateException.
                T bean = (T) mCls.getDeclaredConstructor().newInstance();
                for (Field field : mFields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (cursor.isNull(index)) {
                        continue;
                    }
                    String text = cursor.getString(index);
                    // Non-String fields are parsed with their generic type, so a List<Foo> comes
                    // back holding Foo objects.
                    field.set(bean, field.getType() == String.class ? text : JSON.parseObject(text, field.getGenericType()));
                }
                list.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            // Closed in finally so that a reflection failure partway through still releases the
            // cursor.
            cursor.close();
        }
        return list;
    }
}
