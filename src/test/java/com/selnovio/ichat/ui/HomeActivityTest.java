package com.selnovio.ichat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selnovio.ichat.R;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.Notice;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.db.ArticleDBManager;
import com.selnovio.ichat.db.ConfigDBManager;
import com.selnovio.ichat.db.FriendDBManager;
import com.selnovio.ichat.db.GroupDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.NoticeDBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.ui.setting.SettingCenterFragment;
import com.selnovio.ichat.ui.trend.fragment.DynamicMsgTabsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(new File("stubs/data/sample.json"), 0);
		System.setProperty("ichat.server", server.url());
		// managers kept by an earlier test belong to an application gone since
		MessageDBManager.destory();
		NoticeDBManager.destory();
		FriendDBManager.destory();
		GroupDBManager.destory();
		ArticleDBManager.destory();
		ConfigDBManager.destory();
		Field user = UserDBManager.class.getDeclaredField("manager");
		user.setAccessible(true);
		user.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("ichat.server");
	}

	@Test
	public void opensSignedInOnTheCircleWithItsUnreadCountAndSwitchesTabs() throws Exception {
		signIn("10001", "李明");
		notice("N1", "801");
		notice("N2", "802");
		HomeActivity home = open();
		Fragment circle = fragment(home, DynamicMsgTabsFragment.class);
		Fragment settings = fragment(home, SettingCenterFragment.class);

		assertEquals("Circle", ((TextView) home.lebaTab.findViewById(R.id.text)).getText().toString());
		assertTrue(home.lebaTab.isSelected());
		assertTrue(circle.isVisible() && circle.getView().findViewById(R.id.view_pager).isShown());
		assertTrue(settings.isHidden());
		TextView unread = (TextView) home.lebaTab.findViewById(R.id.unread_msg_label);
		assertEquals(View.VISIBLE, unread.getVisibility());
		assertEquals("2", unread.getText().toString());
		// the circle's pages show their requests' progress in the circle's title bar
		home.showTitleBarProgress(true);
		assertEquals(View.VISIBLE, ((DynamicMsgTabsFragment) circle).getmProgressBar().getVisibility());
		home.showTitleBarProgress(false);
		assertEquals(View.GONE, ((DynamicMsgTabsFragment) circle).getmProgressBar().getVisibility());

		home.findViewById(R.id.tab_item_selector_right).performClick();
		idle();
		assertTrue(settings.isVisible() && circle.isHidden());
		assertTrue(home.findViewById(R.id.tab_item_selector_right).isSelected());
		assertEquals("李明", ((TextView) settings.getView().findViewById(R.id.name)).getText().toString());

		home.lebaTab.performClick();
		idle();
		assertTrue(circle.isVisible() && settings.isHidden());
		assertTrue(home.lebaTab.isSelected());
	}

	@Test
	public void afterLogoutTheNextAccountOpensItsOwnDatabase() throws Exception {
		signIn("10001", "李明");
		notice("N1", "801");
		HomeActivity home = open();
		assertEquals("1", ((TextView) home.lebaTab.findViewById(R.id.unread_msg_label)).getText().toString());

		home.findViewById(R.id.tab_item_selector_right).performClick();
		idle();
		fragment(home, SettingCenterFragment.class).getView().findViewById(R.id.logoutButton).performClick();
		assertTrue(home.isFinishing());
		assertNull(UserDBManager.getManager().getCurrentUser());

		signIn("10002", "王芳");
		home = open();
		// 10002's notices, not 10001's
		assertEquals(View.GONE, home.lebaTab.findViewById(R.id.unread_msg_label).getVisibility());
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("10002.db").exists());
		notice("N2", "802");
		assertEquals(1, NoticeDBManager.getManager().countNotice(new String[]{"801", "802"}));
	}

	private static void signIn(String account, String name) {
		User user = new User();
		user.account = account;
		user.name = name;
		user.longitude = "116.397";
		user.latitude = "39.908";
		UserDBManager.getManager().update(user);
	}

	private static void notice(String gid, String type) {
		Comment comment = new Comment();
		comment.account = "10002";
		comment.content = "{\"name\":\"王芳\",\"content\":\"好\"}";
		Notice notice = new Notice();
		notice.gid = gid;
		notice.type = type;
		notice.status = "0";
		notice.content = JSON.toJSONString(comment);
		notice.createTime = String.valueOf(System.currentTimeMillis());
		NoticeDBManager.getManager().saveNotice(notice);
	}

	private static HomeActivity open() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		return home;
	}

	/** Lets the list requests' replies from the server arrive. */
	private static void idle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static <T extends Fragment> T fragment(HomeActivity home, Class<T> cls) {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}
}
