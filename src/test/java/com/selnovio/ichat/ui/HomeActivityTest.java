/*
 * Drives HomeActivity under Robolectric against the stub server, with a session signed in through
 * TestSession and notices saved beforehand to set the unread count on the circle tab. open()
 * builds the activity and waits until both circle pages have loaded the server's first page, so
 * every assertion sees settled lists. The first test checks the starting tab, the badge, the
 * shared title bar progress and tab switching. The second logs out through the settings page and
 * checks that the next account gets its own database.
 */
package com.selnovio.ichat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.selnovio.ichat.TestSession.commentJson;
import static com.selnovio.ichat.TestSession.fragment;
import static com.selnovio.ichat.TestSession.notice;
import static com.selnovio.ichat.TestSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.db.DBManager;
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

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = TestSession.start();
	}

	@After
	public void stopServer() {
		TestSession.stop(server);
	}

	@Test
	public void opensSignedInOnTheCircleWithItsUnreadCountAndSwitchesTabs() {
		signIn("10001", "李明");
		saveNotice("N1", "801");
		saveNotice("N2", "802");
		HomeActivity home = open();
		Fragment circle = fragment(home, DynamicMsgTabsFragment.class);
		Fragment settings = fragment(home, SettingCenterFragment.class);

		// The circle tab is the one selected and visible on launch, while the settings fragment
		// starts hidden.
		assertEquals("Circle", ((TextView) home.lebaTab.findViewById(R.id.text)).getText().toString());
		assertTrue(home.lebaTab.isSelected());
		assertTrue(circle.isVisible() && circle.getView().findViewById(R.id.view_pager).isShown());
		assertTrue(settings.isHidden());
		TextView unread = (TextView) home.lebaTab.findViewById(R.id.unread_msg_label);
		assertEquals(View.VISIBLE, unread.getVisibility());
		// Two saved notices of counted types give a badge reading "2".
		assertEquals("2", unread.getText().toString());
		assertTrue(unread.getWidth() > 0 && unread.getHeight() > 0); // drawn on the first frame
		// the circle's pages show their requests' progress in the circle's title bar
		home.showTitleBarProgress(true);
		assertEquals(View.VISIBLE, ((DynamicMsgTabsFragment) circle).getmProgressBar().getVisibility());
		home.showTitleBarProgress(false);
		assertEquals(View.GONE, ((DynamicMsgTabsFragment) circle).getmProgressBar().getVisibility());

		home.findViewById(R.id.tab_item_selector_right).performClick();
		// Tab clicks commit fragment transactions posted to the main looper; idling runs them
		// before visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isVisible() && circle.isHidden());
		assertTrue(home.findViewById(R.id.tab_item_selector_right).isSelected());
		assertEquals("李明", ((TextView) settings.getView().findViewById(R.id.name)).getText().toString());

		home.lebaTab.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(circle.isVisible() && settings.isHidden());
		assertTrue(home.lebaTab.isSelected());
	}

	@Test
	public void afterLogoutTheNextAccountOpensItsOwnDatabase() {
		signIn("10001", "李明");
		saveNotice("N1", "801");
		HomeActivity home = open();
		// One notice for 10001 gives a badge of "1".
		assertEquals("1", ((TextView) home.lebaTab.findViewById(R.id.unread_msg_label)).getText().toString());
		DBManager first = DBManager.getManager();

		home.findViewById(R.id.tab_item_selector_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		fragment(home, SettingCenterFragment.class).getView().findViewById(R.id.logoutButton).performClick();
		// Logging out finishes the screen and clears the current user, so the next sign-in starts
		// from no user.
		assertTrue(home.isFinishing());
		assertNull(UserDBManager.getManager().getCurrentUser());

		signIn("10002", "王芳");
		home = open();
		// 10002's notices, not 10001's
		assertEquals(View.GONE, home.lebaTab.findViewById(R.id.unread_msg_label).getVisibility());
		// Each account's database file is named after its account.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("10002.db").exists());
		assertNotSame(first, DBManager.getManager()); // deleting chat records now empties 10002's file
		saveNotice("N2", "802");
		// Only N2 is counted: N1 was stored in 10001's database, so 10002's holds one notice of
		// the two types.
		assertEquals(1, NoticeDBManager.getManager().countNotice(new String[]{"801", "802"}));
	}

	private static void signIn(String account, String name) {
		TestSession.signIn(account, name, "116.397", "39.908");
	}

	private static void saveNotice(String gid, String type) {
		// The notice time is the current clock in milliseconds, written as a decimal string.
		String now = String.valueOf(System.currentTimeMillis());
		NoticeDBManager.getManager().saveNotice(notice(gid, type, "0", now, commentJson("10002", "王芳", "好")));
	}

	/** Opens the home screen once both circle pages hold the server's first page (10 articles each). */
	private static HomeActivity open() {
		// setup() takes the activity through create, start, resume and becoming visible.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		FragmentManager pages = fragment(home, DynamicMsgTabsFragment.class).getChildFragmentManager();
		// Polls until the circle holds both child pages and each page's list has ten rows. The
		// count comes from the wrapped adapter because the list's HeaderViewListAdapter also
		// counts header and footer views.
		waitFor(() -> pages.getFragments().size() == 2 && pages.getFragments().stream().allMatch(page -> {
			ListView list = page.getView().findViewById(R.id.circleListView);
			return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10;
		}));
		return home;
	}
}
