/*
 * Drives the circle feed under Robolectric, covering the home screen's nearby and friends pages,
 * paging, pull-to-refresh, comments and replies, pushed notices, publishing and the per-user
 * circle screens. Each test logs in account 10001 from the server's records. startHome keeps the
 * activity controller for tearDown and the pager for the page and list helpers. Server state is
 * changed and read through TestSession.api: publish adds an article and serverComments reads one
 * article's comments, so assertions compare the screen with the server. row, scrollToEnd, pull and
 * push drive the views and receivers as a user or a push would, and waitFor polls for answers that
 * arrive later.
 */
package com.selnovio.ichat.ui.trend;

import static com.selnovio.ichat.TestSession.api;
import static com.selnovio.ichat.TestSession.commentJson;
import static com.selnovio.ichat.TestSession.fragment;
import static com.selnovio.ichat.TestSession.idle;
import static com.selnovio.ichat.TestSession.serverUser;
import static com.selnovio.ichat.TestSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnovio.cim.nio.constant.CIMConstant;
import com.selnovio.cim.nio.mutual.Message;
import com.selnovio.ichat.R;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.adapter.CircleListViewAdapter;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.bean.Article;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.component.CirclePullRefreshListView;
import com.selnovio.ichat.component.CommentListView;
import com.selnovio.ichat.component.LoadMoreListView;
import com.selnovio.ichat.component.SinglePhotoViewDialog;
import com.selnovio.ichat.db.ArticleDBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.ui.HomeActivity;
import com.selnovio.ichat.ui.trend.fragment.DynamicMsgTabsFragment;
import com.selnovio.ichat.ui.trend.fragment.NearAndFrandMsgListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;

import stub.server.StubServer;

/** The circle pages, comments, notices, publishing and a user's circle, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {

	StubServer server;
	/**
	 * Stays null unless startHome runs, so tearDown skips it in tests that build only other
	 * activities.
	 */
	ActivityController<HomeActivity> home;
	/**
	 * Belongs to the current activity's view, so after a recreate it has to be looked up again.
	 */
	ViewPager pager;

	@Before
	public void setUp() throws Exception {
		server = TestSession.start();
		UserDBManager.getManager().update(serverUser("10001", User.class));
	}

	@After
	public void tearDown() {
		if (home != null) {
			home.pause().stop().destroy();
		}
		TestSession.stop(server);
	}

	void publish(String account, String text) throws Exception {
		// The article body is itself a JSON object holding content, URL-encoded into the form;
		// text goes in as is, so test texts use no quotes or backslashes.
		api("article_publish", "account=" + account + "&content=" + URLEncoder.encode("{\"content\":\"" + text + "\"}", "UTF-8"));
	}

	com.alibaba.fastjson.JSONArray serverComments(int i) {
		// Index 0 is the article shown first on the nearby page, which in the seeded data is A013.
		return api("article_allArticleList", "currentPage=1").getJSONArray("dataList").getJSONObject(i).getJSONArray("commentList");
	}

	HomeActivity startHome() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		pager = (ViewPager) fragment(home.get(), DynamicMsgTabsFragment.class).getView().findViewById(R.id.view_pager);
		return home.get();
	}

	View page(int index) {
		// The tests rely on getItem returning the page fragment the pager already shows, so its
		// view is the live one.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	ListView list(int index) {
		return (ListView) page(index).findViewById(R.id.circleListView);
	}

	static CircleListViewAdapter adapter(ListView list) {
		// The lists carry header views, so their adapter is a HeaderViewListAdapter wrapped around
		// the feed adapter.
		return (CircleListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static int count(ListView list) {
		// Returns -1 before the page has set an adapter, so a waitFor on a count stays false until
		// the list exists; header rows are not counted.
		return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The row of the index-th article, as the list lays it out. */
	static View row(ListView list, int index) {
		list.setSelection(index + list.getHeaderViewsCount());
		idle();
		// The position is shifted by the headers and then made relative to the first visible row;
		// for example, article 0 with one header and first visible position 1 is child 0.
		return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Scrolls to the end and lets the scroll come to rest, then waits for the page's answer. */
	static void scrollToEnd(LoadMoreListView list) {
		// Half a screen per step until the last position, the footer included in getCount, is in
		// view.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
		}
		// Reports the idle state directly; the footer must then show its progress bar, which means
		// a next page was asked for.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		View progress = list.findViewById(R.id.footer_progressBar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The footer hides again once the answer comes back, whether it is a page or a failure.
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	/** Scrolls back to the top, then drags down. */
	static void pull(ListView list) {
		// Stops only when row 0 is first and its top is not cut off above the list.
		while (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0) {
			list.scrollListBy(-list.getHeight() / 2);
		}
		// A down at y 20, moves to 200 and 400 and an up, 50 ms apart at x 50, give a downward
		// drag of 380 pixels.
		int[] ys = {20, 200, 400, 400};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 50, ys[i], 0));
		}
	}

	static void push(String type, String content, long time) {
		Message m = new Message();
		// The mid is derived from the time, so every push within one test needs its own time.
		m.setMid("n" + time);
		m.setType(type);
		m.setContent(content);
		m.setTimestamp(time);
		// Sent as a broadcast with the received action and the message in the "message" extra;
		// idle then runs the receivers.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(CIMConstant.IntentAction.ACTION_MESSAGE_RECEIVED).putExtra("message", m));
		idle();
	}

	@Test
	public void pagesRefreshPageOnScrollAndFollowTheRadioButtons() throws Exception {
		startHome();
		LoadMoreListView near = (LoadMoreListView) list(0);
		// Page 1 holds 10 articles, headed by A013, the newest.
		waitFor(() -> count(near) == 10);
		assertEquals(View.GONE, page(0).findViewById(R.id.layout_loading).getVisibility());
		assertEquals("A013", adapter(near).getItem(0).gid);

		scrollToEnd(near);
		// Page 2 adds the other 3 of the 13 seeded articles.
		assertEquals(13, count(near));
		row(near, 10).findViewById(R.id.singleImageView).performClick(); // A003's picture: its full image
		SinglePhotoViewDialog photo = (SinglePhotoViewDialog) ShadowDialog.getLatestDialog();
		String loading = ImageLoader.getInstance().getLoadingUriForView((ImageView) photo.findViewById(R.id.image));
		assertTrue(loading, loading.startsWith(Constant.fileUrl("IM_A003") + "_")); // the loader's key: url_WxH
		photo.dismiss();
		// Asks page 3, which is empty while the server holds 13 articles.
		scrollToEnd(near);
		assertEquals(13, count(near));
		// the empty page 3 stepped back: with 21 articles on the server the next scroll asks page 3 again
		for (int i = 0; i < 8; i++) {
			// 8 more articles make 21, so page 3 now holds one: the 21st and oldest, A001, giving
			// 14 rows.
			publish("10004", "more " + i);
		}
		scrollToEnd(near);
		assertEquals(14, count(near));
		assertEquals("A001", adapter(near).getItem(13).gid);

		pull(near);
		// A pull replaces the list with a fresh page 1, headed by the newest article, "more 7";
		// the database then holds that same page of 10.
		waitFor(() -> count(near) == 10);
		assertEquals("{\"content\":\"more 7\"}", adapter(near).getItem(0).content);
		assertEquals(10, ArticleDBManager.getManager().queryArticle(1).size());

		// the friends page: the user's and the friends' articles only
		waitFor(() -> count(list(1)) == 10);
		// The 8 new articles are all by 10004, so none of them may show on 10001's friends page.
		for (int i = 0; i < 10; i++) {
			assertFalse("10004".equals(adapter(list(1)).getItem(i).account));
		}
		View tabs = pager.getRootView();
		// The radio buttons and the pager follow each other in both directions.
		tabs.findViewById(R.id.friend_model).performClick();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertTrue(((RadioButton) tabs.findViewById(R.id.near_model)).isChecked());

		// after a restart, such as a rotation, the restored pages are the ones shown and switched
		tabs.findViewById(R.id.friend_model).performClick();
		home.recreate();
		// Exactly 2 fragments after the rebuild, so the restored pages are reused rather than
		// added a second time.
		assertEquals(2, home.get().getSupportFragmentManager().getFragments().size());
		pager = (ViewPager) fragment(home.get(), DynamicMsgTabsFragment.class).getView().findViewById(R.id.view_pager);
		assertEquals(1, pager.getCurrentItem());
		pager.getRootView().findViewById(R.id.near_model).performClick();
		// The restored nearby page shows its 10 articles as soon as it is switched to.
		assertEquals(10, count(list(0)));
	}

	@Test
	public void commentAndReplyAreShownCountedAndSent() {
		HomeActivity activity = startHome();
		ListView near = list(0);
		waitFor(() -> count(near) == 10);
		View panel = page(0).findViewById(R.id.inputPanelView);

		// a comment on A013, which has none
		View a013 = row(near, 0);
		// The comment button opens the shared input panel for this row.
		a013.findViewById(R.id.commentButton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		((EditText) panel.findViewById(R.id.messageEditText)).setText("first!");
		panel.findViewById(R.id.sendMessageButton).performClick();
		CommentListView comments = (CommentListView) a013.findViewById(R.id.commentListView);
		// The comment shows at once, prefixed with the current user's name, and the count goes
		// from 0 to 1 before the server has answered.
		assertEquals("李明: first!", ((TextView) comments.getChildAt(0)).getText().toString());
		assertEquals("1", ((TextView) a013.findViewById(R.id.tv_comentnums)).getText().toString());
		assertEquals(View.GONE, panel.getVisibility());
		waitFor(() -> serverComments(0).size() == 1);
		// The stored comment's content is itself JSON, with the text under content.
		assertEquals("first!", JSON.parseObject(serverComments(0).getJSONObject(0).getString("content")).getString("content"));

		// a reply to 张伟's comment on A012, which has two
		View a012 = row(near, 1);
		comments = (CommentListView) a012.findViewById(R.id.commentListView);
		// Clicking an existing comment starts a reply to its author, whom the hint names.
		comments.getChildAt(0).performClick();
		assertEquals("Reply to 张伟…", ((EditText) panel.findViewById(R.id.messageEditText)).getHint().toString());
		// the page refreshes, as a pull asks, while the reply is written
		((NearAndFrandMsgListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)).onRefresh();
		ProgressBar progress = fragment(activity, DynamicMsgTabsFragment.class).getmProgressBar();
		// Waits until the refresh has ended, so the send below happens after it, while the reply
		// target chosen earlier is still in use.
		waitFor(() -> progress.getVisibility() == View.GONE);
		((EditText) panel.findViewById(R.id.messageEditText)).setText("see you");
		panel.findViewById(R.id.sendMessageButton).performClick();
		// The reply is added after A012's two comments, as the third row, and the count goes to 3.
		assertEquals("李明 → 张伟: see you", ((TextView) comments.getChildAt(2)).getText().toString());
		assertEquals("3", ((TextView) a012.findViewById(R.id.tv_comentnums)).getText().toString());
		waitFor(() -> serverComments(1).size() == 3);
		JSONObject reply = serverComments(1).getJSONObject(2);
		// The server stores a reply with type "1" and the replied-to comment's id, C004 in the
		// seeded data, in its content.
		assertEquals("1", reply.getString("type"));
		assertEquals("C004", JSON.parseObject(reply.getString("content")).getString("commentId"));

		// another's avatar opens that user's circle, the own one the history, a row the detail
		row(near, 0).findViewById(R.id.icon).performClick();
		// Row 0 is by account 10002, whose circle opens with that account in the extra.
		assertEquals("10002", shadowOf(activity).getNextStartedActivity().getStringExtra("account"));
		row(near, 1).findViewById(R.id.icon).performClick();
		assertEquals(MyHistoryMsgActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A click on the row itself, not the avatar, passes the whole Article to the detail
		// screen.
		row(near, 1).performClick();
		assertEquals("A012", ((Article) shadowOf(activity).getNextStartedActivity().getSerializableExtra("article")).gid);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp") // the start's screen, on which two articles fit
	public void aPullOnAShortListOnlyRefreshes() {
		UserDBManager.getManager().update(serverUser("10004", User.class)); // no friends: two articles
		startHome();
		// Shows the friends page, which holds only 10004's two articles.
		pager.setCurrentItem(1);
		CirclePullRefreshListView friends = (CirclePullRefreshListView) list(1);
		waitFor(() -> count(friends) == 2);
		ProgressBar progress = fragment(home.get(), DynamicMsgTabsFragment.class).getmProgressBar();
		waitFor(() -> progress.getVisibility() == View.GONE);
		NearAndFrandMsgListFragment page = (NearAndFrandMsgListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
		// asked[0] counts refreshes and asked[1] counts next-page requests.
		int[] asked = new int[2]; // refreshes, next pages
		// Wraps the page's own callbacks, so each call is counted and still passed on, and the
		// normal refresh keeps running.
		friends.setOnRefreshListener(new CirclePullRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				asked[0]++;
				page.onRefresh();
			}

			public void onShowNextPage() {
				asked[1]++;
				page.onShowNextPage();
			}
		});
		pull(friends);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list springs back and comes to rest
		// One refresh and no next page, even though with two short rows the end of the list is
		// also in view.
		assertArrayEquals(new int[] {1, 0}, asked);
		waitFor(() -> progress.getVisibility() == View.GONE);
		assertEquals(2, count(friends));
		// The refresh replaced the two articles instead of appending them again, so the count
		// stays 2 and the ids differ.
		assertNotEquals(adapter(friends).getItem(0).gid, adapter(friends).getItem(1).gid);
	}

	@Test
	public void pushedNoticesMarkTheTabAndResumeShowsTheUnreadAndNewest() {
		HomeActivity activity = startHome();
		TextView count = (TextView) activity.lebaTab.findViewById(R.id.unread_msg_label);
		View dot = activity.lebaTab.findViewById(R.id.unchecked_msg_icon);
		waitFor(() -> count(list(0)) == 10 && count(list(1)) == 10); // a fresh page 1 clears the dot
		assertEquals(View.GONE, count.getVisibility());
		// A type 800 push carrying an article shows the tab's dot.
		push("800", "{\"gid\":\"A100\",\"account\":\"10002\"}", 1000);
		assertEquals(View.VISIBLE, dot.getVisibility());
		push("801", commentJson("10002", "王芳", "nice"), 2000);
		// A comment push hides the dot and shows a number instead.
		assertEquals(View.GONE, dot.getVisibility());
		assertEquals("1", count.getText().toString()); // only the shown page counts it
		push("802", commentJson("10003", "张伟", "like"), 3000);
		// Each further comment push raises the number, here to 2.
		assertEquals("2", count.getText().toString());

		home.pause().resume();
		// A pause and resume keeps the count and adds a notice header to the nearby list.
		assertEquals("2", count.getText().toString());
		View header = list(0).findViewById(R.id.sns_message_remind);
		assertEquals(View.VISIBLE, header.getVisibility());
		// The header names the newest notice's author and text, and shows no image for it.
		assertEquals("张伟: like", ((TextView) header.findViewById(R.id.new_msg_count_label)).getText().toString());
		assertEquals(View.GONE, header.findViewById(R.id.sns_notify_lastimg).getVisibility());
	}

	@Test
	public void publishReturnsTheArticleShownAtTheTopOfBothPages() throws Exception {
		User self = serverUser("10001", User.class);
		self.longitude = null;
		self.latitude = null;
		UserDBManager.getManager().update(self); // no location yet, while a friend's article has one
		// The friend's article has coordinates, so with no location of its own the first row's
		// distance can only show as unknown.
		api("article_publish", "account=10002&content=" + URLEncoder.encode("{\"content\":\"here\",\"longitude\":\"121.47\",\"latitude\":\"31.23\"}", "UTF-8"));
		HomeActivity activity = startHome();
		waitFor(() -> count(list(0)) == 10 && count(list(1)) == 10);
		assertEquals(activity.getString(R.string.tip_unknow_distance), ((TextView) row(list(0), 0).findViewById(R.id.tv_where)).getText().toString());
		// The top-right button asks the publish screen for a result.
		pager.getRootView().findViewById(R.id.TOP_RIGHT_BUTTON).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		MsgPublishActivity publish = Robolectric.buildActivity(MsgPublishActivity.class, request).setup().get();
		publish.findViewById(R.id.TOP_RIGHT_BUTTON).performClick();
		// Publishing with empty content keeps the screen open.
		assertFalse(publish.isFinishing());
		((EditText) publish.findViewById(R.id.content)).setText("hello circle");
		publish.findViewById(R.id.TOP_RIGHT_BUTTON).performClick();
		waitFor(publish::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		Intent result = shadowOf(publish).getResultIntent();
		Article article = (Article) result.getSerializableExtra("article");
		JSONObject content = JSON.parseObject(article.content);
		assertEquals("hello circle", content.getString("content"));
		// The screen adds the author's name to the content JSON beside the text.
		assertEquals("李明", content.getString("name"));

		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
		// The delivered result puts the article on top at once, giving 11 rows before the refresh
		// brings the page back to 10.
		assertEquals(11, count(list(0)));
		assertEquals(article.gid, adapter(list(0)).getItem(0).gid);
		// the page's refresh, and the other page's on switching, bring it from the server
		waitFor(() -> count(list(0)) == 10 && article.gid.equals(adapter(list(0)).getItem(0).gid));
		pager.setCurrentItem(1);
		waitFor(() -> count(list(1)) == 10 && article.gid.equals(adapter(list(1)).getItem(0).gid));
	}

	@Test
	public void aUsersCircleByAccountAsStrangerOrByFriendWithMorePages() throws Exception {
		Intent byAccount = new Intent(RuntimeEnvironment.getApplication(), UCircleHomeActivity.class).putExtra("account", "10004");
		UCircleHomeActivity stranger = Robolectric.buildActivity(UCircleHomeActivity.class, byAccount).setup().get();
		ListView list = (ListView) stranger.findViewById(R.id.circleListView);
		// Opened by account alone, for a user who is not 10001's friend, so the screen loads that
		// user's two articles and title from the server.
		waitFor(() -> count(list) == 2);
		assertEquals("陈静", ((TextView) stranger.findViewById(R.id.TITLE_TEXT)).getText().toString());

		for (int i = 0; i < 9; i++) {
			publish("10002", "day " + i);
		}
		Friend friend = serverUser("10002", Friend.class);
		// Starts at 13, 10002's article count after these 9, and grows by one each pass: 14 on the
		// first screen and 15 on the second.
		int articles = 13;
		for (Class<? extends Activity> screen : new Class[] {UCircleHomeActivity.class, CircleHomeActivity.class}) {
			// a newer article, so that the server's page 1 differs from what the screen before stored
			publish("10002", screen.getName());
			articles++;
			// Both screens are opened with a Friend object instead of an account.
			Activity a = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("friend", friend)).setup().get();
			LoadMoreListView friendList = (LoadMoreListView) a.findViewById(R.id.circleListView);
			// Position 1, because getItemAtPosition counts the profile header that holds tv_sign
			// at position 0.
			waitFor(() -> count(friendList) == 10 && ((Article) friendList.getItemAtPosition(1)).content.contains(screen.getName()));
			assertEquals("爱旅行", ((TextView) friendList.findViewById(R.id.tv_sign)).getText().toString());
			System.setProperty("ichat.server", server.url() + "/down"); // the next page fails, then is asked again
			scrollToEnd(friendList);
			System.setProperty("ichat.server", server.url());
			// The failed page leaves the 10 rows as they were.
			assertEquals(10, count(friendList));
			scrollToEnd(friendList);
			// The retry then loads the rest, so every one of 10002's articles is shown.
			assertEquals(articles, count(friendList));
		}
	}
}
