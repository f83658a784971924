/*
 * Opens the SQLite file of the given name and, when that file is new, creates one table for each
 * bean class in TABLES. UserDBManager uses it for its own file.
 */
package com.selnovio.ichat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Config;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Group;
import com.selnovio.ichat.bean.GroupMember;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.Notice;
import com.selnovio.ichat.bean.User;
import com.selnovio.sqlite.table.TableUtils;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The version stored in each file; onUpgrade is empty, so tables come only from onCreate on a
     * new file.
     */
    private static final int VERSION = 1;
    private static final Class<?>[] TABLES = {User.class, Friend.class, Group.class, GroupMember.class,
            Message.class, Notice.class, Article.class, Config.class};

    public DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once per new file, in the order of TABLES.
        for (Class<?> cls : TABLES) {
            TableUtils.createTable(db, true, cls);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
