/*
 * Shared helpers for the Robolectric tests. start and stop bracket a test. Both call reset, so no
 * manager, listener or server address outlives a test. The server's address travels only through
 * the ichat.server system property, which api reads, so api works only between start and stop.
 * signIn stores the current user through UserDBManager, and the per-account managers follow that
 * user. idle and waitFor drive the main looper so that posted work finishes.
 */
package com.selnovio.ichat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.app.MChatApplication;
import com.selnovio.ichat.bean.Comment;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Group;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.Notice;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.db.ArticleDBManager;
import com.selnovio.ichat.db.ConfigDBManager;
import com.selnovio.ichat.db.DBManager;
import com.selnovio.ichat.db.DatabaseHelper;
import com.selnovio.ichat.db.FriendDBManager;
import com.selnovio.ichat.db.GroupDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.NoticeDBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.receiver.CIMMessageReceiver;
import com.selnovio.sqlite.dao.BasehibernateDao;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stub.server.StubServer;

/** The set-up the tests share: the stand-in server, fresh managers, the signed-in user, waiting on the main looper. */
public final class TestSession {

	/** Forgets what earlier tests kept, starts the stand-in server on the sample data and points the app at it. */
	public static StubServer start() throws Exception {
		// Resetting first keeps singletons from an earlier test from holding another account's
		// database.
		reset();
		StubServer server = StubServer.start(new File("stubs/data/sample.json"), 0);
		// Everything that needs the server's address reads it from this property.
		System.setProperty("ichat.server", server.url());
		return server;
	}

	public static void stop(StubServer server) {
		server.stop();
		// With the property gone, a stray api call builds the URL "null/ichat/…" and fails with a
		// MalformedURLException instead of reaching a stopped server.
		System.clearProperty("ichat.server");
		reset();
	}

	/** Managers kept by a test belong to an application gone after it; its screens, never destroyed, would still hear the pushes. */
	public static void reset() {
		MessageDBManager.destory();
		NoticeDBManager.destory();
		FriendDBManager.destory();
		GroupDBManager.destory();
		ArticleDBManager.destory();
		ConfigDBManager.destory();
		try {
			// These two managers are not cleared by destory. Their static field named manager is
			// nulled by reflection, and a rename of that field surfaces as an
			// IllegalStateException.
			for (Class<?> kept : new Class<?>[] {UserDBManager.class, DBManager.class}) {
				Field manager = kept.getDeclaredField("manager");
				manager.setAccessible(true);
				manager.set(null, null);
			}
			Field listeners = CIMMessageReceiver.class.getDeclaredField("listeners");
			listeners.setAccessible(true);
			((List<?>) listeners.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void signIn(String account) {
		// Signing in without a name or coordinates overwrites any stored position. The nearby test
		// relies on this.
		signIn(account, null, null, null);
	}

	public static void signIn(String account, String name, String longitude, String latitude) {
		User user = new User();
		user.account = account;
		user.name = name;
		user.longitude = longitude;
		user.latitude = latitude;
		// Managers opened after this call follow the stored user, so sign in before asking any
		// per-account manager.
		UserDBManager.getManager().update(user);
	}

	/** Signs in afresh with the friend "Bob" and the group g1 "Team" stored, as the sign-in stores them. */
	public static SQLiteDatabase signInWithFriendAndGroup(String account, String friend) {
		// Resetting first drops any manager still bound to a previous account's file.
		reset();
		signIn(account);
		// The file is named account plus ".db", the one the managers read, so these rows are seen
		// through FriendDBManager and GroupDBManager. The caller owns the handle and must close
		// it.
		SQLiteDatabase db = new DatabaseHelper(MChatApplication.getInstance(), account + ".db").getWritableDatabase();
		Friend bob = new Friend();
		bob.account = friend;
		bob.name = "Bob";
		// The rows are written through the DAO directly, bypassing the managers' own save paths.
		new BasehibernateDao<Friend>(Friend.class, db).insert(bob);
		Group group = new Group();
		group.groupId = "g1";
		group.name = "Team";
		new BasehibernateDao<Group>(Group.class, db).insert(group);
		return db;
	}

	/** Posts the form to the stand-in server's api and returns its answer. */
	public static JSONObject api(String name, String form) {
		try {
			// For example, name user_detailed posts to the server address plus
			// /ichat/cgi/user_detailed.api.
			URL url = new URL(System.getProperty("ichat.server") + "/ichat/cgi/" + name + ".api");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Writing a body with doOutput set turns the request into a POST.
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes("UTF-8"));
			// Reading the input stream sends the request and waits. An error status throws and is
			// rethrown unchecked.
			return JSON.parseObject(IOUtils.toString(conn.getInputStream(), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T serverUser(String account, Class<T> type) {
		// Only the reply's data member is parsed into the requested type.
		return JSON.parseObject(api("user_detailed", "account=" + account).getString("data"), type);
	}

	public static Message msg(String gid, String sender, String receiver, String type, String fileType,
			String content, String createTime, String status) {
		Message m = new Message();
		m.gid = gid;
		m.sender = sender;
		m.receiver = receiver;
		m.type = type;
		m.fileType = fileType;
		m.content = content;
		m.createTime = createTime;
		m.status = status;
		return m;
	}

	public static Notice notice(String gid, String type, String status, String createTime, String content) {
		Notice n = new Notice();
		n.gid = gid;
		n.type = type;
		n.status = status;
		n.createTime = createTime;
		n.content = content;
		return n;
	}

	/** A circle notice's content: the comment of the account. */
	public static String commentJson(String account, String name, String text) {
		Comment c = new Comment();
		c.account = account;
		// name and text are inserted without escaping, so they must not contain quotes or
		// backslashes. The outer toJSONString then escapes this inner JSON as a string value.
		c.content = "{\"name\":\"" + name + "\",\"content\":\"" + text + "\"}";
		return JSON.toJSONString(c);
	}

	public static byte[] png(File file, int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is a blank w×h RGB picture. The same bytes are written to the file and
		// returned.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		FileUtils.writeByteArrayToFile(file, out.toByteArray());
		return out.toByteArray();
	}

	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
		// The first fragment that is an instance of cls, subclasses included, is returned. If none
		// matches, the test fails with the class name.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	public static void idle() {
		// Advances the main looper's clock by 50 ms and runs the tasks that fall due in that
		// window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	public static void waitFor(BooleanSupplier done) {
		// The deadline is ten seconds of wall time. Each round idles the looper, so results posted
		// back to the main thread can land. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			idle();
		}
	}
}
