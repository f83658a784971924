/*
 * Runs the per-account managers against a real SQLite file under Robolectric. Before each test,
 * signInWithFriendAndGroup resets the managers, signs in u1 and stores friend u2 (Bob) and group
 * g1 (Team) in u1.db. After each test, that handle is closed and the managers are reset, so the
 * next test reopens everything. Each test saves beans built with TestSession.msg or notice and
 * reads them back through the managers.
 */
package com.selnovio.ichat.db;

import static com.selnovio.ichat.TestSession.msg;
import static com.selnovio.ichat.TestSession.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.selnovio.ichat.R;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.ChatItem;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.GroupMember;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.Notice;
import com.selnovio.ichat.bean.SystemMsg;
import com.selnovio.sqlite.dao.BasehibernateDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DBManagersTest {

    /**
     * The handle from sign-in is owned by the test and closed in signOut.
     */
    private SQLiteDatabase db;

    @Before
    public void signIn() {
        db = TestSession.signInWithFriendAndGroup("u1", "u2");
    }

    @After
    public void signOut() {
        db.close();
        TestSession.reset();
    }

    @Test
    public void messagesAreSavedWithoutActionsAndPagedNewestFirst() {
        MessageDBManager manager = MessageDBManager.getManager();
        // The type 800 message a1 is not kept, as the null lookup below shows.
        manager.saveMessage(msg("a1", "u2", "u1", "800", null, "{}", "1100", "0"));
        // Odd i are sent by u1 and even i by u2, at times 1001 to 1025, so all 25 messages belong
        // to the u1–u2 conversation.
        for (int i = 1; i <= 25; i++) {
            boolean fromPeer = i % 2 == 0;
            manager.saveMessage(msg("m" + i, fromPeer ? "u2" : "u1", fromPeer ? "u1" : "u2", "0", "0", "t" + i,
                    String.valueOf(1000 + i), "1"));
        }
        // x1 comes from u3, so it stays out of the conversation with u2.
        manager.saveMessage(msg("x1", "u3", "u1", "0", "0", "other", "1099", "1"));
        assertNull(manager.queryMessageById("a1"));
        List<Message> page1 = manager.queryMessage("u2", 1);
        // Pages hold 20 messages, newest first, so page 1 runs from m25 to m6. Page 2 holds the 25
        // − 20 = 5 left.
        assertEquals(20, page1.size());
        assertEquals("m25", page1.get(0).gid);
        assertEquals("t25", page1.get(0).content);
        List<Message> page2 = manager.queryMessage("u2", 2);
        assertEquals(Arrays.asList("m5", "m4", "m3", "m2", "m1"), gids(page2, m -> m.gid));
        assertEquals("1001", page2.get(4).createTime);
    }

    @Test
    public void unreadCountsReadBySenderAndSendingStatus() {
        MessageDBManager manager = MessageDBManager.getManager();
        manager.saveMessage(msg("m1", "u2", "u1", "0", "0", "a", "1001", "0"));
        manager.saveMessage(msg("m2", "u2", "u1", "0", "0", "b", "1002", "0"));
        manager.saveMessage(msg("m3", "u3", "u1", "0", "0", "c", "1003", "0"));
        manager.saveMessage(msg("m4", "u1", "u2", "0", "0", "d", "1004", "-2"));
        manager.saveMessage(msg("m5", "u1", "u2", "0", "0", "e", "1005", "1"));
        // Only status "0" messages from the sender count, here m1 and m2. A null sender counts
        // zero.
        assertEquals(2, manager.countNewBySender("u2"));
        assertEquals(0, manager.countNewBySender(null));
        // The three unread incoming messages count. The sending m4 and the read m5 do not.
        assertEquals(3, manager.queryNewCount());
        assertEquals(3, manager.queryNewMessage("u1").size());

        // Only u2's messages become "1". u3's m3 stays unread.
        manager.readBySender("u2");
        assertEquals(0, manager.countNewBySender("u2"));
        assertEquals(1, manager.countNewBySender("u3"));
        assertEquals("1", manager.queryMessageById("m1").status);

        manager.resetSendingStatus();
        // Sending ("-2") turns into failed ("-3"). Other statuses are left alone.
        assertEquals("-3", manager.queryMessageById("m4").status);
        assertEquals("1", manager.queryMessageById("m5").status);
        assertEquals("0", manager.queryMessageById("m3").status);
    }

    @Test
    public void recentMessagesKeepTheNewestOfEachConversation() {
        MessageDBManager manager = MessageDBManager.getManager();
        manager.saveMessage(msg("m1", "u2", "u1", "0", "0", "hello", "1001", "1"));
        // In the u2 conversation m2 (1003) is newer than m1 (1001). Its fileType "1" previews as
        // [Picture].
        manager.saveMessage(msg("m2", "u1", "u2", "0", "1", "{\"image\":\"k1\"}", "1003", "1"));
        // This group message's preview is the content member of its JSON, and its source is the
        // stored group Team.
        manager.saveMessage(msg("m3", "g1", "u1", "3", "0",
                "{\"user\":{\"account\":\"u3\",\"name\":\"Carl\"},\"content\":\"hi all\"}", "1002", "0"));
        // m4 does not appear in the result, so three conversations remain.
        manager.saveMessage(msg("m4", "u1", "g2", "1", "0", "no parser", "1004", "1"));
        manager.saveMessage(msg("m5", "u4", "u1", "0", "2", "7", "1000", "0"));

        List<ChatItem> items = manager.getRecentMessage("u1");
        // The order is newest first: m2 at 1003, m3 at 1002, m5 at 1000.
        assertEquals(3, items.size());
        assertEquals("m2", items.get(0).message.gid);
        assertEquals("[Picture]", items.get(0).message.content);
        assertEquals("Bob", items.get(0).source.getName());
        assertEquals(R.drawable.icon_head_default, items.get(0).source.getDefaultIconRID());
        assertEquals("hi all", items.get(1).message.content);
        assertEquals("Team", items.get(1).source.getName());
        assertEquals("g1", items.get(1).source.getId());
        assertEquals(R.drawable.grouphead_normal, items.get(1).source.getDefaultIconRID());
        // a sender that is no friend has no source
        assertEquals("[Voice]", items.get(2).message.content);
        assertNull(items.get(2).source);
    }

    @Test
    public void batchModifyAgreeMarksOnlyUnhandledOfTheSource() {
        MessageDBManager manager = MessageDBManager.getManager();
        // Only type 5 messages from u3 that have no handle result yet are changed. s2 already
        // holds "2", and s3 comes from u4.
        manager.saveMessage(msg("s1", "system", "u1", "5", null, "{\"sourceAccount\":\"u3\"}", "1001", "0"));
        manager.saveMessage(msg("s2", "system", "u1", "5", null,
                "{\"sourceAccount\":\"u3\",\"" + SystemMsg.HANDLE_RESULT + "\":\"2\"}", "1002", "0"));
        manager.saveMessage(msg("s3", "system", "u1", "5", null, "{\"sourceAccount\":\"u4\"}", "1003", "0"));
        manager.batchModifyAgree("u3", "5");
        assertEquals(SystemMsg.RESULT_AGREE, handleResult(manager, "s1"));
        assertEquals("2", handleResult(manager, "s2"));
        assertNull(handleResult(manager, "s3"));
    }

    private static String handleResult(MessageDBManager manager, String gid) {
        // Returns null when the content JSON has no handle result.
        return JSON.parseObject(manager.queryMessageById(gid).content).getString(SystemMsg.HANDLE_RESULT);
    }

    @Test
    public void circleNoticesAreCountedListedAndRead() {
        NoticeDBManager manager = NoticeDBManager.getManager();
        manager.saveNotice(notice("n1", "801", "0", "1001", "{}"));
        manager.saveNotice(notice("n2", "802", "0", "1002", "{}"));
        manager.saveNotice(notice("n3", "801", "1", "1003", "{}"));
        manager.saveNotice(notice("n4", "900", "0", "1004", "{}"));
        String[] circle = {"801", "802"};
        // Only unread notices of the listed types count: n1 and n2. n3 is read and n4 is type 900.
        assertEquals(2, manager.countNotice(circle));
        List<Notice> newest = manager.queryCircleNewNotice(1);
        // The argument limits how many of the unread circle notices come back, newest first.
        assertEquals(1, newest.size());
        assertEquals("n2", newest.get(0).gid);
        assertEquals(Arrays.asList("n2", "n1"), gids(manager.queryCircleNewNotice(10), n -> n.gid));
        // Read notices are listed too, so n1, n2 and n3 all appear.
        assertEquals(3, manager.queryCircleNotice().size());

        manager.batchReadNotice(circle);
        assertEquals(0, manager.countNotice(circle));
        // Reading the circle types leaves the type 900 notice unread.
        assertEquals(1, manager.countNotice(new String[]{"900"}));
    }

    @Test
    public void articlesKeepTheirCommentsAndPage() {
        List<Article> list = new ArrayList<Article>();
        for (int i = 1; i <= 12; i++) {
            Article a = new Article();
            a.gid = "a" + i;
            // a1 to a3 belong to u2 and the rest to u1, with timestamps 1001 to 1012.
            a.account = i <= 3 ? "u2" : "u1";
            a.content = "{\"text\":\"" + i + "\"}";
            a.timestamp = String.valueOf(1000 + i);
            list.add(a);
        }
        Comment c = new Comment();
        c.gid = "c1";
        c.account = "u1";
        c.articleId = "a2";
        c.content = "{\"content\":\"nice\"}";
        // Only a2 gets a comment, with articleId a2.
        list.get(1).commentList = new ArrayList<Comment>(Arrays.asList(c));
        ArticleDBManager manager = ArticleDBManager.getManager();
        manager.save(list);
        // saved again, a stored article is replaced
        manager.save(list.subList(0, 2));

        List<Article> page1 = manager.queryArticle(1);
        // Pages hold ten articles, newest first, so page 2 has just a2 and a1. Saving them twice
        // did not duplicate them.
        assertEquals(10, page1.size());
        assertEquals("a12", page1.get(0).gid);
        assertEquals(Arrays.asList("a2", "a1"), gids(manager.queryArticle(2), a -> a.gid));
        List<Article> bob = manager.queryArticles("u2", 1);
        assertEquals(Arrays.asList("a3", "a2", "a1"), gids(bob, a -> a.gid));
        assertEquals("nice", JSON.parseObject(bob.get(1).commentList.get(0).content).getString("content"));
        assertEquals("a2", bob.get(1).commentList.get(0).articleId);
        // An article without comments has a null commentList, not an empty one.
        assertNull(bob.get(0).commentList);
        // u2 has only three articles, so page 2 is empty.
        assertTrue(manager.queryArticles("u2", 2).isEmpty());
    }

    @Test
    public void configsAreSavedPerKey() {
        ConfigDBManager manager = ConfigDBManager.getManager();
        assertTrue(manager.queryConfigs().isEmpty());
        manager.saveConfig("sound_switch", "1");
        manager.saveConfig("message_sound_type", "2");
        manager.saveConfig("sound_switch", "0");
        // Saving a key again replaces its value, so two keys remain.
        assertEquals(2, manager.queryConfigs().size());
        assertEquals("0", manager.queryConfigs().get("sound_switch"));
    }

    @Test
    public void deleteAllEmptiesTheFiveTables() {
        MessageDBManager.getManager().saveMessage(msg("m1", "u2", "u1", "0", "0", "a", "1001", "0"));
        Article a = new Article();
        a.gid = "a1";
        ArticleDBManager.getManager().save(Arrays.asList(a));
        GroupMember member = new GroupMember();
        member.gid = "gm1";
        BasehibernateDao<GroupMember> members = new BasehibernateDao<GroupMember>(GroupMember.class, db);
        members.insert(member);
        NoticeDBManager.getManager().saveNotice(notice("n1", "801", "0", "1001", "{}"));

        DBManager.getManager().deleteAll();
        // deleteAll empties messages, articles, friends, groups and group members, but the notice
        // survives.
        assertEquals(0, MessageDBManager.getManager().queryNewCount());
        assertTrue(ArticleDBManager.getManager().queryArticle(1).isEmpty());
        assertNull(FriendDBManager.getManager().queryFriend("u2"));
        assertNull(GroupDBManager.getManager().queryGroup("g1"));
        assertTrue(members.queryList(null).isEmpty());
        assertEquals(1, NoticeDBManager.getManager().countNotice(new String[]{"801"}));
        // the tables are there again
        MessageDBManager.getManager().saveMessage(msg("m2", "u2", "u1", "0", "0", "b", "1002", "0"));
        assertEquals(1, MessageDBManager.getManager().queryNewCount());
    }

    @Test
    public void logoutReopensTheNextAccountsFile() {
        MessageDBManager.getManager().saveMessage(msg("m1", "u2", "u1", "0", "0", "a", "1001", "0"));
        assertEquals("Bob", FriendDBManager.getManager().queryFriend("u2").name);

        // clear forgets the current user. Destroying the message and friend managers makes the
        // next getManager open the newly signed-in account's file.
        UserDBManager.getManager().clear();
        assertNull(UserDBManager.getManager().getCurrentUser());
        MessageDBManager.destory();
        FriendDBManager.destory();
        TestSession.signIn("u9");
        assertEquals("u9", UserDBManager.getManager().getCurrentUser().account);
        // u9's file starts empty, without u1's message or Bob.
        assertEquals(0, MessageDBManager.getManager().queryNewCount());
        assertNull(FriendDBManager.getManager().queryFriend("u2"));
        MessageDBManager.getManager().saveMessage(msg("m2", "u3", "u9", "0", "0", "b", "1002", "0"));

        // Destroying again and signing back in as u1 reopens u1.db, where m1 is still stored.
        MessageDBManager.destory();
        TestSession.signIn("u1");
        assertEquals(1, MessageDBManager.getManager().queryNewCount());
        assertEquals("a", MessageDBManager.getManager().queryMessageById("m1").content);
    }

    private static <T> List<String> gids(List<T> list, Function<T, String> gid) {
        // The items are mapped to their ids so lists compare as plain strings.
        return list.stream().map(gid).collect(Collectors.toList());
    }
}
