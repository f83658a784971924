/*
 * Robolectric tests of the list and grid adapters. Each test builds its data, either as plain
 * beans or through the managers after signing in. It then passes the view and adapter to show,
 * which sets the view as a bare Activity's content and forces a 480×4000 measure and layout so
 * every row exists as a child. The rows are then read by view id. setUp starts the stub server
 * with fresh managers, and tearDown stops it. text, texts and icon read row text and the resource
 * id a drawable was loaded from.
 */
package com.selnovio.ichat.adapter;

import static com.selnovio.ichat.TestSession.notice;
import static com.selnovio.ichat.TestSession.png;
import static com.selnovio.ichat.TestSession.signIn;
import static com.selnovio.ichat.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selnovio.ichat.R;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.app.MChatApplication;
import com.selnovio.ichat.bean.ChatItem;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.SNSImage;
import com.selnovio.ichat.component.CustomGridView;
import com.selnovio.ichat.db.DatabaseHelper;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.NoticeDBManager;
import com.selnovio.ichat.util.AppTools;
import com.selnovio.sqlite.dao.BasehibernateDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

	/**
	 * Each test gets an empty directory, which is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = TestSession.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		TestSession.stop(server);
	}

	@Test
	public void conversationsShowNewestFirstWithNamesUnreadCountsAndSendIcons() {
		signIn("u1");
		// The friends go into u1.db, the file the managers read, so getRecentMessage can give
		// conversations their names.
		BasehibernateDao<Friend> friends = new BasehibernateDao<Friend>(Friend.class,
				new DatabaseHelper(MChatApplication.getInstance(), "u1.db").getWritableDatabase());
		friends.insert(friend("u2", "Bob", null, null, null));
		friends.insert(friend("u3", "Cara", null, null, null));
		friends.insert(friend("u4", "Dan", null, null, null));
		MessageDBManager db = MessageDBManager.getManager();
		// This adds a hundred unread messages from u3 at times 2000 to 2099, so Cara's newest is
		// "hi 99" at 2099.
		for (int i = 0; i < 100; i++) {
			db.saveMessage(msg("c" + i, "u3", "u1", "hi " + i, 2000 + i, "0"));
		}
		// In the statuses used here, "0" is unread, "1" is read, "-2" is sending and "-3" is
		// failed. The newest times are Bob 5000, Dan 4000 and Cara 2099, which gives the expected
		// row order.
		db.saveMessage(msg("b1", "u2", "u1", "old", 1000, "1"));
		db.saveMessage(msg("b2", "u1", "u2", "on its way", 5000, "-2"));
		db.saveMessage(msg("d1", "u4", "u1", "yes?", 3500, "0"));
		db.saveMessage(msg("d2", "u1", "u4", "failed", 4000, "-3"));

		List<ChatItem> list = db.getRecentMessage("u1");
		ConversationListViewAdapter adapter = new ConversationListViewAdapter(activity, list);
		ListView view = show(new ListView(activity), adapter);
		assertEquals(Arrays.asList("Bob", "Dan", "Cara"), texts(view, R.id.senderName));
		assertEquals(Arrays.asList("on its way", "failed", "hi 99"), texts(view, R.id.msgPreview));
		// The time column shows AppTools.getTimeString of the conversation's newest message.
		assertEquals(AppTools.getTimeString(5000), text(view.getChildAt(0), R.id.timeText));
		// Bob: read, sending; Dan: one unread, failed; Cara: a hundred unread
		assertEquals(View.GONE, view.getChildAt(0).findViewById(R.id.item_newmsg_label).getVisibility());
		assertEquals("1", text(view.getChildAt(1), R.id.item_newmsg_label));
		// Cara's count of 100 is shown capped as "99+".
		assertEquals("99+", text(view.getChildAt(2), R.id.item_newmsg_label));
		assertEquals(R.drawable.msg_state_sending, icon(view.getChildAt(0), R.id.static_icon));
		assertEquals(R.drawable.msg_state_fail_resend, icon(view.getChildAt(1), R.id.static_icon));
		assertEquals(View.GONE, view.getChildAt(2).findViewById(R.id.static_icon).getVisibility());

		// a newer message of Cara's moves her conversation to the top when the list refreshes
		list.get(2).message.createTime = "6000";
		list.get(2).message.status = "1";
		adapter.notifyDataSetChanged();
		layout(view);
		assertEquals(Arrays.asList("Cara", "Bob", "Dan"), texts(view, R.id.senderName));
		// With status "1" the send-state icon is hidden.
		assertEquals(View.GONE, view.getChildAt(0).findViewById(R.id.static_icon).getVisibility());
	}

	@Test
	public void circleNoticesAndCommentsShowNamesContentTimeAndAtMostTenComments() {
		signIn("u1");
		long now = System.currentTimeMillis();
		// The reply is a type "1" comment with a replyName, stamped five minutes before now. It is
		// stored as the JSON content of a type 802 notice.
		Comment reply = comment("c1", "u2", "1", "{\"name\":\"Bob\",\"content\":\"Me too\",\"replyName\":\"Cara\"}",
				now - 5 * 60000);
		NoticeDBManager.getManager().saveNotice(notice("n1", "802", "0", String.valueOf(now), JSON.toJSONString(reply)));
		ListView notices = show(new ListView(activity),
				new CircleMessageAdapter(activity, NoticeDBManager.getManager().queryCircleNotice()));
		assertEquals(Arrays.asList("Bob"), texts(notices, R.id.name));
		assertEquals("Me too", text(notices.getChildAt(0), R.id.content));
		// The time is shown relative to now, here as the minuteago string formatted with 5.
		assertEquals(activity.getString(R.string.minuteago, 5), text(notices.getChildAt(0), R.id.time));

		// twelve comments given newest first: the ten earliest show, oldest first
		List<Comment> comments = new ArrayList<Comment>();
		// Counting i down makes k11 first and newest (now minus 1 minute) and k0 last and oldest
		// (now minus 12 minutes). Only k0 is a reply.
		for (int i = 11; i >= 0; i--) {
			comments.add(comment("k" + i, "u3", i == 0 ? "1" : "0",
					"{\"name\":\"N" + i + "\",\"content\":\"text " + i + "\",\"replyName\":\"R" + i + "\"}", now - 60000 * (12 - i)));
		}
		CustomCommentListAdapter adapter = new CustomCommentListAdapter(activity, comments);
		ListView view = show(new ListView(activity), adapter);
		// The rows are N0 to N9, so the adapter reverses the order and cuts off the two newest
		// comments.
		assertEquals(Arrays.asList("N0", "N1", "N2", "N3", "N4", "N5", "N6", "N7", "N8", "N9"), texts(view, R.id.name));
		assertEquals("R0", text(view.getChildAt(0), R.id.replyName));
		assertEquals(View.VISIBLE, view.getChildAt(0).findViewById(R.id.reply).getVisibility());
		// A type "0" comment hides the replyName view.
		assertEquals(View.GONE, view.getChildAt(1).findViewById(R.id.replyName).getVisibility());
		// view1 is hidden on the last shown row, here the tenth.
		assertEquals(View.INVISIBLE, view.getChildAt(9).findViewById(R.id.view1).getVisibility());
		// Raising the count to 12 shows every comment, and the hidden view1 moves to row 11.
		adapter.setCounts(12);
		adapter.notifyDataSetChanged();
		layout(view);
		assertEquals(12, view.getChildCount());
		assertEquals(View.INVISIBLE, view.getChildAt(11).findViewById(R.id.view1).getVisibility());
	}

	@Test
	public void filesShowFoldersFirstWithSizesAndTypeIcons() throws Exception {
		File dir = tmp.getRoot();
		for (String name : new String[]{"zeta", "Beta"}) {
			new File(dir, name).mkdir();
		}
		for (String name : new String[]{"x.qqq", "notes", "IMG.JPG", "c.zip", "A.txt"}) {
			new File(dir, name).createNewFile();
		}
		// A.txt gets 2048 zero bytes, which is shown as "2.0KB". The other files stay empty, which
		// is shown as "0B".
		java.nio.file.Files.write(new File(dir, "A.txt").toPath(), new byte[2048]);
		// listFiles has no fixed order, so the order seen comes from the adapter.
		FileChooseViewAdapter adapter = new FileChooseViewAdapter(activity, new ArrayList<File>(Arrays.asList(dir.listFiles())));
		ListView view = show(new ListView(activity), adapter);
		adapter.notifyDataSetChanged();
		layout(view);
		// Folders come first, then files, each sorted by name ignoring case. A case-sensitive
		// order would put IMG.JPG before c.zip.
		assertEquals(Arrays.asList("Beta", "zeta", "A.txt", "c.zip", "IMG.JPG", "notes", "x.qqq"), texts(view, R.id.fileName));
		assertEquals(View.VISIBLE, view.getChildAt(0).findViewById(R.id.arrow).getVisibility());
		assertEquals(View.GONE, view.getChildAt(0).findViewById(R.id.fileSize).getVisibility());
		assertEquals(View.GONE, view.getChildAt(2).findViewById(R.id.arrow).getVisibility());
		assertEquals("2.0KB", text(view.getChildAt(2), R.id.fileSize));
		assertEquals("0B", text(view.getChildAt(3), R.id.fileSize));
		// Icons follow the extension regardless of case, so .JPG gets the jpg icon. A name without
		// an extension gets the file icon, and an unknown extension gets the unknow icon.
		int[] icons = {R.drawable.file_icon_folder, R.drawable.file_icon_folder, R.drawable.file_icon_txt,
				R.drawable.file_icon_zip, R.drawable.file_icon_jpg, R.drawable.file_icon_file, R.drawable.file_icon_unknow};
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], icon(view.getChildAt(i), R.id.fileIcon));
		}
	}

	@Test
	public void nearbyUsersShowNearestFirstWithGenderAndDistance() {
		// Own longitude and latitude are given as strings, longitude first.
		signIn("u1", null, "116.397", "39.908");
		List<Friend> list = new ArrayList<Friend>(Arrays.asList(
				friend("sh", "Far", "男", "121.473", "31.230"),
				friend("tj", "Mid", "", "117.200", "39.133"),
				friend("bj", "Near", "女", "116.400", "39.910")));
		NearbyListViewAdapter adapter = new NearbyListViewAdapter(activity, list);
		ListView view = show(new ListView(activity), adapter);
		adapter.notifyDataSetChanged();
		layout(view);
		// Rows are ordered by distance from the signed-in user.
		assertEquals(Arrays.asList("Near", "Mid", "Far"), texts(view, R.id.username));
		assertEquals(R.drawable.widget_gender_woman, icon(view.getChildAt(0), R.id.imgGender));
		// An empty sex hides the gender icon.
		assertEquals(View.GONE, view.getChildAt(1).findViewById(R.id.imgGender).getVisibility());
		assertEquals(R.drawable.widget_gender_man, icon(view.getChildAt(2), R.id.imgGender));
		// The row's text is exactly AppTools.transformDistance of own and friend coordinates, each
		// pair longitude first.
		assertEquals(AppTools.transformDistance(116.397, 39.908, 116.400, 39.910), text(view.getChildAt(0), R.id.distance));
		assertTrue(text(view.getChildAt(2), R.id.distance).endsWith("km"));
		assertEquals("loc sh", text(view.getChildAt(2), R.id.location));

		// without own coordinates no distance can be told
		signIn("u1");
		view = show(new ListView(activity), new NearbyListViewAdapter(activity, list));
		assertEquals(activity.getString(R.string.tip_unknow_distance), text(view.getChildAt(0), R.id.distance));
	}

	@Test
	public void photoGridShowsTheAddButtonAndThumbnailsOnceMeasured() throws Exception {
		File photo = tmp.newFile("p.png");
		png(photo, 8, 8);
		SNSImage image = new SNSImage();
		image.thumbnail = photo.getAbsolutePath();
		// The null entry becomes the add-photo row.
		PhotoGridViewAdapter adapter = new PhotoGridViewAdapter(activity, Arrays.asList(image, null));
		CustomGridView grid = new CustomGridView(activity, null);
		// asked before the grid's first measure: an empty row
		assertNull(((ImageView) adapter.getView(1, null, grid).findViewById(R.id.photo)).getDrawable());

		show(grid, adapter);
		assertEquals(R.drawable.addphoto_button, icon(grid.getChildAt(1), R.id.photo));
		ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.photo);
		// The thumbnail loads in the background, so the test waits for the looper to deliver it.
		waitFor(() -> thumb.getDrawable() != null);
		// A thumbnail not made from default_bad_pic shows that the PNG was decoded.
		assertTrue(shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.default_bad_pic);
	}

	private static Friend friend(String account, String name, String sex, String longitude, String latitude) {
		Friend f = new Friend();
		f.account = account;
		f.name = name;
		f.sex = sex;
		f.longitude = longitude;
		f.latitude = latitude;
		f.location = "loc " + account;
		return f;
	}

	private static Message msg(String gid, String sender, String receiver, String content, long time, String status) {
		return TestSession.msg(gid, sender, receiver, "0", "0", content, String.valueOf(time), status);
	}

	private static Comment comment(String gid, String account, String type, String content, long time) {
		Comment c = new Comment();
		c.gid = gid;
		c.account = account;
		c.articleId = "a1";
		c.type = type;
		c.content = content;
		c.timestamp = String.valueOf(time);
		return c;
	}

	private <T extends AbsListView> T show(T view, BaseAdapter adapter) {
		// The height of 4000 lets every row of these tests be laid out at once, up to the twelve
		// comment rows.
		activity.setContentView(view, new ViewGroup.LayoutParams(480, 4000));
		view.setAdapter(adapter);
		layout(view);
		return view;
	}

	private static void layout(View view) {
		// The exact specs repeat the layout params, so rows are created without waiting for a real
		// layout pass.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> texts(ViewGroup view, int id) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < view.getChildCount(); i++) {
			result.add(text(view.getChildAt(i), id));
		}
		return result;
	}

	private static int icon(View row, int id) {
		ImageView image = (ImageView) row.findViewById(id);
		// Visibility is checked first, so a hidden image fails here instead of yielding a stale
		// drawable's id.
		assertEquals(View.VISIBLE, image.getVisibility());
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
