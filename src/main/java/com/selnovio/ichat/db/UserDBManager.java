package com.selnovio.ichat.db;

import com.selnovio.ichat.app.MChatApplication;
import com.selnovio.ichat.bean.User;
import com.selnovio.sqlite.dao.BasehibernateDao;

import java.util.List;

/**
 * Keeps the signed-in user in a database of its own; the other managers open the file named
 * after that user's account.
 */
public class UserDBManager {
    // No "<account>.db" can take this name.
    private static final String DATABASE_NAME = "ichat.sqlite";

    static UserDBManager manager;

    private BasehibernateDao<User> mBeanDao;

    private UserDBManager() {
        DatabaseHelper helper = new DatabaseHelper(MChatApplication.getInstance(), DATABASE_NAME);
        mBeanDao = new BasehibernateDao<User>(User.class, helper.getWritableDatabase());
    }

    public static UserDBManager getManager() {
        if (manager == null) {
            manager = new UserDBManager();
        }
        return manager;
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public User getCurrentUser() {
        List<User> list = mBeanDao.queryList(null, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores user as the signed-in user, in place of any other.
     */
    public void update(User user) {
        clear();
        mBeanDao.insert(user);
    }

    /**
     * Signs the user out; DBManager, bound to that user's file, is let go with it.
     */
    public void clear() {
        mBeanDao.execute("delete from T_ICHAT_USER", null);
        DBManager.manager = null;
    }
}
