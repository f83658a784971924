/*
 * Runs BasehibernateDao and TableUtils on an in-memory SQLite database under Robolectric: creating
 * a table twice, inserting rows that replace by key, getting by key, and querying by equal column
 * values with an order and a limit.
 */
package com.selnovio.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selnovio.ichat.bean.Friend;
import com.selnovio.sqlite.dao.BasehibernateDao;
import com.selnovio.sqlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasehibernateDaoTest {

    /**
     * Sets only three fields, so every other field of the row is null when stored.
     */
    private static Friend friend(String account, String sex, String name) {
        Friend f = new Friend();
        f.account = account;
        f.sex = sex;
        f.name = name;
        return f;
    }

    @Test
    public void rowsAreReplacedByKeyAndQueriedByEqualColumns() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // With true, a second create of the same table passes, while false makes it throw
        // SQLiteException.
        TableUtils.createTable(db, true, Friend.class);
        TableUtils.createTable(db, true, Friend.class);
        try {
            TableUtils.createTable(db, false, Friend.class);
            fail("created twice");
        } catch (SQLiteException expected) {
        }
        // the key is account, the first field of User, the superclass
        BasehibernateDao<Friend> dao = new BasehibernateDao<Friend>(Friend.class, db);
        dao.insert(friend("u1", "1", "Ann"));
        dao.insert(friend("u2", "1", "Bob"));
        dao.insert(friend("u3", "0", "Cat"));
        dao.insert(friend("u4", "1", "Dan"));
        // Same key as the first insert: the row for u1 becomes Amy, and the table still holds four
        // rows.
        dao.insert(friend("u1", "1", "Amy"));

        assertEquals("Amy", dao.get("u1").name);
        // A field that was never set reads back as null.
        assertNull(dao.get("u1").motto);
        assertNull(dao.get("u9"));
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sex", "1");
        // Rows u1, u2 and u4 have sex "1"; u1 counts once, since its second insert replaced it.
        assertEquals(3, dao.queryList(map).size());
        map.put("name", "Bob");
        // Both map entries must match, so only Bob's row is left.
        assertEquals("u2", dao.queryList(map).get(0).account);
        map.remove("name");
        // "1,1" skips one row and takes one: in descending account order, u4, u2, u1, this leaves
        // u2.
        List<Friend> second = dao.queryList(map, "account desc", "1,1");
        assertEquals(1, second.size());
        assertEquals("u2", second.get(0).account);
        // With no conditions, order or limit, all four rows come back.
        assertEquals(4, dao.queryList(null, null, null).size());
        db.close();
    }
}
