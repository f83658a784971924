/*
 * Drives the settings screens under Robolectric against a local StubServer that is started fresh
 * for each test. The tests check what the screens show and also what reaches the server and the
 * local databases. setUp copies account 10001 from the server into the user database, which makes
 * it the current user before any screen starts. Activities are started through start, so tearDown
 * can walk each one down in turn before the server stops. serverFile reads back stored uploads, so
 * a test can compare the exact bytes it wrote with what the server keeps. Several steps poll with
 * waitFor, because their results arrive after the click returns.
 */
package com.selnovio.ichat.ui.setting;

import static com.selnovio.ichat.TestSession.fragment;
import static com.selnovio.ichat.TestSession.png;
import static com.selnovio.ichat.TestSession.serverUser;
import static com.selnovio.ichat.TestSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.bean.Message;
import com.selnovio.ichat.bean.User;
import com.selnovio.ichat.db.ConfigDBManager;
import com.selnovio.ichat.db.MessageDBManager;
import com.selnovio.ichat.db.UserDBManager;
import com.selnovio.ichat.ui.HomeActivity;
import com.selnovio.ichat.ui.trend.MyHistoryMsgActivity;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Created anew by each setUp; its url is the base for serverFile and for the failing-server
	 * tricks in other tests.
	 */
	StubServer server;
	/**
	 * Every controller built by start, in start order; started.get(0) is therefore the first
	 * activity a test opened.
	 */
	final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = TestSession.start();
		// Tests that need other user fields change a copy of this record and call update again
		// before starting any screen.
		UserDBManager.getManager().update(serverUser("10001", User.class));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : started) {
			// Each activity is taken through pause, stop and destroy before the server is stopped
			// below.
			controller.pause().stop().destroy();
		}
		TestSession.stop(server);
	}

	byte[] serverFile(String key) throws Exception {
		// Files live under /ichat/file/ plus their key, e.g. BG_10001 for a background picture,
		// and the whole body is read into memory.
		return IOUtils.toByteArray(new URL(server.url() + "/ichat/file/" + key));
	}

	<T extends Activity> T start(Class<T> cls) {
		// setup() runs the activity through create, start, resume and layout, so the returned
		// activity is resumed and its views are measured.
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		started.add(controller);
		return controller.get();
	}

	@Test
	public void settingsCentreOpensItsRowsAndLogsOut() {
		HomeActivity home = start(HomeActivity.class);
		View view = fragment(home, SettingCenterFragment.class).getView();
		assertEquals("李明", ((TextView) view.findViewById(R.id.name)).getText().toString());
		// rows and screens are parallel arrays, so the i-th row's click must open the i-th screen;
		// for example, the avatar (icon) opens the message history.
		int[] rows = {R.id.icon, R.id.modify_profile_item, R.id.system_config_item, R.id.haen_find, R.id.about_item};
		Class<?>[] screens = {MyHistoryMsgActivity.class, ProfileEditActivity.class, SystemConfigActivity.class,
				FindSquareActivity.class, AboutActivity.class};
		for (int i = 0; i < rows.length; i++) {
			view.findViewById(rows[i]).performClick();
			// getNextStartedActivity consumes the intent, so each pass sees only the screen that
			// its own click started.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		view.findViewById(R.id.logoutButton).performClick();
		// Logout must both clear the stored current user and finish the home activity.
		assertNull(UserDBManager.getManager().getCurrentUser());
		assertTrue(home.isFinishing());
	}

	@Test
	public void settingsCentreUploadsThePickedHeader() throws Exception {
		User user = serverUser("10001", User.class);
		// bgpic is cleared, so the BG_10001 assertion at the end can pass only through the upload
		// done here.
		user.bgpic = null;
		UserDBManager.getManager().update(user);
		HomeActivity home = start(HomeActivity.class);
		View header = fragment(home, SettingCenterFragment.class).getView().findViewById(R.id.iv_profile_header);
		ShadowActivity shadow = shadowOf(home);
		// the profile screen renames the user, and the settings come back to the front
		fragment(home, SettingCenterFragment.class).getView().findViewById(R.id.modify_profile_item).performClick();
		// Consumes the profile request, so the later getNextStartedActivityForResult calls see
		// only the picker and crop requests.
		shadow.getNextStartedActivityForResult();
		// Home is sent to the background by hand; the later start().resume() replays coming back
		// from the profile screen.
		started.get(0).pause().stop();
		ProfileEditActivity profile = start(ProfileEditActivity.class);
		((EditText) profile.findViewById(R.id.name)).setText("王五");
		profile.findViewById(R.id.TOP_RIGHT_BUTTON).performClick();
		// The profile screen finishes only after its save, so this wait also waits for the rename.
		waitFor(profile::isFinishing);
		// On resume the fragment must reread the stored user, which the name assertion checks.
		started.get(0).start().resume();
		assertEquals("王五", ((TextView) fragment(home, SettingCenterFragment.class).getView().findViewById(R.id.name)).getText().toString());
		header.performClick();
		// Item 1 of the header's choice dialog is the one that starts a picker for result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A cancelled pick must start nothing more, and in particular no crop, as the null
		// assertion after it proves.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivityForResult());
		header.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadow.getNextStartedActivityForResult();
		File picked = new File(home.getExternalFilesDir(null), "picked.png");
		png(picked, 30, 20);
		// A real 30×20 PNG in the app's external files directory is returned as a file Uri, the
		// form a picker result takes.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadow.getNextStartedActivityForResult();
		// The crop request names its output file in the "output" extra, and the test writes the
		// crop's result there itself.
		File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
		assertTrue(cropped.getName().endsWith(".png"));
		// png returns the bytes it wrote; these are compared later with what the server stored.
		byte[] bytes = png(cropped, 70, 40);
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
		// The upload shows a ProgressDialog, and its dismissal is the sign that the upload has
		// finished.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitFor(() -> !progress.isShowing());
		assertArrayEquals(bytes, serverFile("BG_10001"));
		assertEquals("BG_10001", UserDBManager.getManager().getCurrentUser().bgpic);
		// The background update must keep the name that was changed earlier in this same test.
		assertEquals("王五", UserDBManager.getManager().getCurrentUser().name);
	}

	/**
	 * Native graphics mode, so the cropped PNG is really decoded and the icon's bitmap has the
	 * file's 40-pixel width.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profileSaveIgnoresABlankNameThenSendsAll() throws Exception {
		ProfileEditActivity activity = start(ProfileEditActivity.class);
		EditText name = activity.findViewById(R.id.name);
		name.setText("   ");
		// A name of spaces only counts as blank: saving does nothing, and not even a progress
		// dialog has been shown.
		activity.findViewById(R.id.TOP_RIGHT_BUTTON).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		activity.findViewById(R.id.iconSwicth).performClick();
		ShadowActivity shadow = shadowOf(activity);
		IntentForResult pick = shadow.getNextStartedActivityForResult();
		// A content Uri is given rather than a file, so the crop must be requested for either kind
		// of answer.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadow.getNextStartedActivityForResult();
		// A 40×40 PNG is written to the crop's output path; its bytes must match the uploaded
		// icon.
		byte[] bytes = png(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()), 40, 40);
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
		ImageView icon = activity.findViewById(R.id.icon);
		assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		activity.findViewById(R.id.radioGirl).performClick();
		// The surrounding spaces must be trimmed before sending, since both the server and the
		// local copy expect the bare name.
		name.setText(" 王五 ");
		activity.findViewById(R.id.TOP_RIGHT_BUTTON).performClick();
		waitFor(activity::isFinishing);
		// Reading the server's record again shows what the save sent.
		User sent = serverUser("10001", User.class);
		assertEquals("王五", sent.name);
		// The girl radio button is sent and stored as this sex value.
		assertEquals("女", sent.sex);
		// sent.icon is the key under which the server stored the uploaded icon.
		assertArrayEquals(bytes, serverFile(sent.icon));
		User stored = UserDBManager.getManager().getCurrentUser();
		assertEquals("王五", stored.name);
		assertEquals("女", stored.sex);
	}

	@Test
	public void systemConfigAndSoundSetting() throws Exception {
		SystemConfigActivity activity = start(SystemConfigActivity.class);
		// A fresh install defaults to sound on with the classic sound type.
		assertTrue(((CheckBox) activity.findViewById(R.id.soundSwitch)).isChecked());
		assertEquals("(经典)", ((TextView) activity.findViewById(R.id.tv_sound_type)).getText().toString());
		activity.findViewById(R.id.soundSwitch).performClick();
		// Both toggles are saved right away, so the second instance below reads them back instead
		// of the defaults.
		activity.findViewById(R.id.swbt_photo).performClick();

		activity = start(SystemConfigActivity.class);
		CheckBox sound = activity.findViewById(R.id.soundSwitch);
		assertFalse(sound.isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.swbt_photo)).isChecked());
		activity.findViewById(R.id.layout_sound_setting).performClick();
		ShadowActivity shadow = shadowOf(activity);
		IntentForResult next = shadow.getNextStartedActivityForResult();
		// The choice screen is built from the very intent that the config screen asked with.
		SoundSettingActivity choice = Robolectric.buildActivity(SoundSettingActivity.class, next.intent).setup().get();
		assertEquals(View.VISIBLE, choice.findViewById(R.id.classicSoundMark).getVisibility());
		// One click marks the new sound, unmarks the old one, saves type "2" and finishes the
		// screen.
		choice.findViewById(R.id.dingdongSoundSwitch).performClick();
		assertEquals(View.VISIBLE, choice.findViewById(R.id.dingdongSoundMark).getVisibility());
		assertEquals(View.GONE, choice.findViewById(R.id.classicSoundMark).getVisibility());
		assertTrue(choice.isFinishing());
		assertEquals("2", ConfigDBManager.getManager().queryConfigs().get("message_sound_type"));
		// The result is delivered by hand, with the choice screen's own result code and intent, as
		// the framework would deliver it.
		shadow.receiveResult(next.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		assertEquals("(叮咚)", ((TextView) activity.findViewById(R.id.tv_sound_type)).getText().toString());
		// Choosing a sound also turns the sound switch back on and saves sound_switch as "1".
		assertTrue(sound.isChecked());
		assertEquals("1", ConfigDBManager.getManager().queryConfigs().get("sound_switch"));

		CheckBox hide = activity.findViewById(R.id.cb_no_location);
		assertFalse(hide.isChecked());
		hide.performClick();
		// Polls the local user until the change is stored, then checks that the server's copy
		// agrees.
		waitFor(() -> "1".equals(UserDBManager.getManager().getCurrentUser().visiable));
		assertEquals("1", serverUser("10001", User.class).visiable);
		assertEquals(activity.getString(R.string.hide_location_succ), ShadowToast.getTextOfLatestToast());
		System.setProperty("ichat.server", server.url() + "/down"); // the next change fails
		hide.performClick();
		// Captured at once, because this progress dialog closes when the failing request returns.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		// A failed change leaves the box checked, as it was before the click, and shows the
		// failure toast.
		assertTrue(hide.isChecked());
		assertEquals(activity.getString(R.string.hide_location_faild), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteChatRecordsAfterOk() throws Exception {
		Message message = new Message();
		message.gid = "m1";
		message.sender = "10002";
		// A single message from 10002 is stored directly, so the delete can be seen as a drop in
		// count from 1 to 0.
		MessageDBManager.getManager().saveMessage(message);
		SystemConfigActivity activity = start(SystemConfigActivity.class);

		activity.findViewById(R.id.rl_delete_cache).performClick();
		// The negative button cancels, so the message must still be there.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Running the main looper lets any work posted by the click finish before the count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, MessageDBManager.getManager().queryMessage("10002").size());
		activity.findViewById(R.id.rl_delete_cache).performClick();
		// Only the positive button deletes the chat records.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, MessageDBManager.getManager().queryMessage("10002").size());
	}
}
