package com.selnovio.ichat.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selnovio.ichat.app.MChatApplication;
import com.selnovio.ichat.bean.Friend;
import com.selnovio.ichat.bean.Group;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.db.DatabaseHelper;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.ui.HomeActivity;
import com.selnovio.sqlite.dao.BasehibernateDao;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stub.server.StubServer;

/**
 * Starts the program on this machine: the stand-in server with its sample data, and the app in
 * Robolectric as its Android host, signed in as the given account. It prints the text the screen
 * shows and writes a picture of it to target/screen.png.
 * <p>
 * Arguments: ACCOUNT [ACTIVITY [KEY=VALUE ...]]: without an activity HomeActivity opens; an
 * activity is a class name, or one relative to com.selnovio.ichat (".ui.setting.AboutActivity"),
 * started like `am start` with the string extras given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	static final File DATA = new File("stubs/data/sample.json");

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: ACCOUNT [ACTIVITY [KEY=VALUE ...]]");
			System.exit(2);
		}
		StubServer server = StubServer.start(DATA, 0);
		System.setProperty("ichat.server", server.url());
		// Robolectric loads this class anew in its own class loader: the arguments go by property.
		System.setProperty("ichat.start", String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		server.stop();
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("ichat.start").split("\n");
		signIn(args[0]);

		Class<?> activity = HomeActivity.class;
		if (args.length > 1) {
			activity = Class.forName(args[1].startsWith(".") ? "com.selnovio.ichat" + args[1] : args[1]);
		}
		Intent intent = new Intent(MChatApplication.getInstance(), activity);
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			intent.putExtra(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Activity shown = Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
		// the server's replies come on other threads: let them arrive and be drawn
		for (int i = 0; i < 60; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}

		View root = shown.getWindow().getDecorView();
		printTexts(root);
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	/**
	 * The stand-in for the sign-in (another part of the program): stores the account's user, and
	 * its friends and groups in the account's own database, from the server's data.
	 */
	static void signIn(String account) throws Exception {
		JSONObject data = JSON.parseObject(FileUtils.readFileToString(DATA, StandardCharsets.UTF_8));
		JSONObject self = null;
		for (JSONObject user : data.getJSONArray("users").toJavaList(JSONObject.class)) {
			if (account.equals(user.getString("account"))) {
				self = user;
			}
		}
		if (self == null) {
			throw new IllegalArgumentException("no account " + account + " in " + DATA);
		}
		UserDBManager.getManager().update(self.toJavaObject(User.class));

		SQLiteDatabase db = new DatabaseHelper(MChatApplication.getInstance(), account + ".db").getWritableDatabase();
		BasehibernateDao<Friend> friends = new BasehibernateDao<Friend>(Friend.class, db);
		for (JSONObject user : data.getJSONArray("users").toJavaList(JSONObject.class)) {
			if (self.getJSONArray("friends").contains(user.getString("account"))) {
				friends.insert(user.toJavaObject(Friend.class));
			}
		}
		BasehibernateDao<Group> groups = new BasehibernateDao<Group>(Group.class, db);
		for (JSONObject group : data.getJSONArray("groups").toJavaList(JSONObject.class)) {
			if (group.getJSONArray("members").contains(account)) {
				groups.insert(group.toJavaObject(Group.class));
			}
		}
		db.close();
	}

	/** Prints the text of every TextView on the screen, one a line. */
	static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
