/*
 * Singleton that keeps one writable connection to the current user's database and uses it only to
 * reset the friend, message, article, group and group member tables. Each table is dropped and
 * then recreated.
 */
package com.selnovio.ichat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selnovio.ichat.app.MChatApplication;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Group;
import com.selnovio.ichat.bean.GroupMember;
import com.selnovio.ichat.bean.Message;
import com.selnovio.sqlite.table.TableUtils;

public class DBManager {
    Context _context;
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mSQLiteDatabase;
    static DBManager manager;

    /**
     * The connection opened here is never closed in this class, so it stays on the account that
     * was current at the first getManager call.
     */
    private DBManager() {
        super();
        _context = MChatApplication.getInstance();
        mDatabaseHelper = new DatabaseHelper(_context, getDatabaseName());
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Lazy creation without synchronization; the first caller fixes which account's file is used.
     */
    public static DBManager getManager() {
        if (manager == null) {
            manager = new DBManager();
        }
        return manager;
    }

    public String getDatabaseName() {
        return UserDBManager.getManager().getCurrentUser().account + ".db";
    }

    /**
     * Each table has its own try block, so an exception on one table does not stop the reset of
     * the tables after it. Exceptions are discarded without any report.
     */
    public void deleteAll() {
        try {
            TableUtils.dropTable(mSQLiteDatabase, Friend.class);
            // Recreating straight after the drop leaves an empty table rather than a missing one,
            // so later queries on it still run.
            TableUtils.createTable(mSQLiteDatabase, true, Friend.class);
        } catch (Exception e) {
        }
        try {
            TableUtils.dropTable(mSQLiteDatabase, Message.class);
            TableUtils.createTable(mSQLiteDatabase, true, Message.class);

        } catch (Exception e) {
        }

        try {
            TableUtils.dropTable(mSQLiteDatabase, Article.class);
            TableUtils.createTable(mSQLiteDatabase, true, Article.class);
        } catch (Exception e) {
        }
        try {
            TableUtils.dropTable(mSQLiteDatabase, Group.class);
            TableUtils.createTable(mSQLiteDatabase, true, Group.class);
        } catch (Exception e) {
        }
        try {
            TableUtils.dropTable(mSQLiteDatabase, GroupMember.class);
            TableUtils.createTable(mSQLiteDatabase, true, GroupMember.class);
        } catch (Exception e) {
        }


    }
}
