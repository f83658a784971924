package com.selnovio.ichat.db;

import com.selnovio.ichat.bean.Friend;

public class FriendDBManager extends BaseDBManager<Friend> {

    static FriendDBManager manager;

    private FriendDBManager() {
        super(Friend.class);
    }

    public static FriendDBManager getManager() {
        if (manager == null) {
            manager = new FriendDBManager();
        }
        return manager;
    }

    /**
     * Null when account is no friend of the signed-in user.
     */
    public Friend queryFriend(String account) {
        return mBeanDao.get(account);
    }

    /**
     * Closes the database, so the next getManager opens the file of the account current then.
     */
    public static void destory() {
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }
}
