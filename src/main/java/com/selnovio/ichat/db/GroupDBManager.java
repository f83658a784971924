package com.selnovio.ichat.db;

import com.selnovio.ichat.bean.Group;

public class GroupDBManager extends BaseDBManager<Group> {

    static GroupDBManager manager;

    private GroupDBManager() {
        super(Group.class);
    }

    public static GroupDBManager getManager() {
        if (manager == null) {
            manager = new GroupDBManager();
        }
        return manager;
    }

    /**
     * Null when the signed-in user is in no group of that id.
     */
    public Group queryGroup(String groupId) {
        return mBeanDao.get(groupId);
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
