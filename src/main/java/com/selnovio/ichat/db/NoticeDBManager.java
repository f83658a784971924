/*
 * Per-user notice store on the shared base DAO, kept as a lazily created singleton. Types "801"
 * and "802" are what the circle queries select; status "0" is counted as unread and
 * batchReadNotice sets "1". Type lists become one placeholder per entry, so every type is passed
 * as a bound parameter.
 */
package com.selnovio.ichat.db;

import android.text.TextUtils;

import com.selnovio.ichat.bean.Notice;

import java.util.Collections;
import java.util.List;

public class NoticeDBManager extends BaseDBManager<Notice> {

    static NoticeDBManager manager;


    private NoticeDBManager() {
        super(Notice.class);
    }

    public static NoticeDBManager getManager() {
        if (manager == null) {
            manager = new NoticeDBManager();
        }
        return manager;
    }

    public void saveNotice(Notice msg) {
        mBeanDao.insert(msg);
    }

    @Override
    public void clear() {
        super.clear();
        mBeanDao.execute("delete from t_ichat_notice", null);
    }


    /**
     * Newest unread circle notices, at most maxSize rows.
     */
    public List<Notice> queryCircleNewNotice(int maxSize) {
        String sql = "SELECT * FROM T_ICHAT_NOTICE where  (type = ? or  type = ?) and status = ?  order by createTime desc LIMIT 0,?";
        String[] params = new String[]{"801", "802", "0", String.valueOf(maxSize)};
        return mBeanDao.queryList(sql, params);
    }

    public List<Notice> queryCircleNotice() {
        String sql = "SELECT * FROM T_ICHAT_NOTICE where  (type = ? or  type = ?)  order by createTime desc";
        String[] params = new String[]{"801", "802"};
        return mBeanDao.queryList(sql, params);
    }

    /**
     * params holds the status first and then the types in order, matching the placeholder order in
     * the SQL; {"801","802"} gives {"1","801","802"}.
     */
    public void batchReadNotice(String[] types) {
        // one bound placeholder per type
        String sql = "update T_ICHAT_NOTICE set status = ? where type in("+TextUtils.join(",", Collections.nCopies(types.length, "?"))+") ";
        String[] params = new String[types.length + 1];
        params[0] = "1";
        System.arraycopy(types, 0, params, 1, types.length);
        mBeanDao.execute(sql, params);
    }

    /**
     * Here the types come first and the unread status last, because the status placeholder follows
     * the in list: {"801"} gives {"801","0"}.
     */
    public int countNotice(String[] types) {
        // one bound placeholder per type
        String sql = "SELECT count(gid)  FROM T_ICHAT_NOTICE where type in("+TextUtils.join(",", Collections.nCopies(types.length, "?"))+") and status =? ";
        String[] params = new String[types.length + 1];
        System.arraycopy(types, 0, params, 0, types.length);
        params[types.length] = "0";
        return mBeanDao.count(sql, params);
    }

    /**
     * Closes the connection and forgets the instance, so the next getManager opens again under the
     * current account.
     */
    public static void destory() {
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }
}
