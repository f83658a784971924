/*
 * Gives each per-table manager its own helper, writable SQLite connection and typed DAO, all
 * opened once in the constructor on a database file named after the current user's account.
 * Subclasses reach the table only through mBeanDao.
 */
package com.selnovio.ichat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selnovio.ichat.app.MChatApplication;
import com.selnovio.sqlite.dao.BasehibernateDao;

public abstract class BaseDBManager<T> {
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mSQLiteDatabase;
    Context _context;

    protected BasehibernateDao<T> mBeanDao;

    public BaseDBManager(Class<?> mCls) {
        super();
        _context = MChatApplication.getInstance();
        mDatabaseHelper = new DatabaseHelper(_context, getDatabaseName());
        mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
        mBeanDao = new BasehibernateDao<>(mCls, mSQLiteDatabase);
    }

    /**
     * The constructor reads this once, so an instance stays on the file of whichever user was
     * current when it was built.
     */
    public String getDatabaseName() {
        return UserDBManager.getManager().getCurrentUser().account + ".db";
    }

    public void clear() {

    }

    /**
     * After this the DAO is null, so the instance must not be used again; the subclasses' destory
     * methods also drop their singleton so the next getManager reopens.
     */
    public void close() {
        this._context = null;
        this.mDatabaseHelper = null;
        this.mSQLiteDatabase.close();
        this.mSQLiteDatabase = null;
        this.mBeanDao = null;
    }

}
