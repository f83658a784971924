/*
 * Robolectric tests of custom views. WebImageView loads from the stub server, with a placeholder
 * first and a given picture on failure. SinglePhotoViewDialog toggles its footer on taps inside
 * the photo and saves the photo through the media store. SimpleInputPanelView sends text and
 * inserts emoticons. width and tap are shared helpers. Only the image test starts the stub server,
 * and it stops it in finally.
 */
package com.selnovio.ichat.component;

import static com.selnovio.ichat.TestSession.png;
import static com.selnovio.ichat.TestSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.selnovio.ichat.R;
import com.selnovio.ichat.TestSession;
import com.selnovio.ichat.app.Constant;
import com.selnovio.ichat.network.FileUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

	static int width(View view) {
		// The cast expects a WebImageView holding a BitmapDrawable, which the placeholder and
		// failure pictures are here.
		return ((BitmapDrawable) ((WebImageView) view).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void webImageViewShowsThePlaceholderThenTheImage() throws Exception {
		StubServer server = TestSession.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			File file = new File(activity.getCacheDir(), "pic.png");
			png(file, 30, 20);
			// The file is uploaded under the key PIC so that fileUrl("PIC") resolves. NONE is
			// never uploaded, so that load fails.
			FileUploader.upload("PIC", file);
			// The resource bitmaps' widths are what the shown drawables are compared against.
			int placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_bad_pic).getWidth();
			int failure = BitmapFactory.decodeResource(activity.getResources(), R.drawable.profile_cover_background).getWidth();
			WebImageView loaded = new WebImageView(activity, null);
			WebImageView missing = new WebImageView(activity, null);
			loaded.load(Constant.fileUrl("PIC"), R.drawable.default_bad_pic);
			missing.load(Constant.fileUrl("NONE"), R.drawable.profile_cover_background);
			// Right after load, before the looper runs, the placeholder is shown.
			assertEquals(placeholder, width(loaded));
			// a loaded picture is shown rounded; a failed one shows the picture given to load
			waitFor(() -> loaded.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable
					&& width(missing) == failure);
		} finally {
			TestSession.stop(server);
		}
	}

	static void tap(View view, float x, float y) {
		// A down and an up at the same point, 50 ms apart, make one tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoDialogTogglesItsFooterAndSaves() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SinglePhotoViewDialog dialog = new SinglePhotoViewDialog(activity);
		dialog.show();
		WebPhotoView photo = dialog.findViewById(R.id.image);
		// The 100×50 bitmap is wider than tall.
		photo.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		// Idling lets the dialog lay out and place the bitmap before any tap.
		shadowOf(Looper.getMainLooper()).idle();
		View footer = dialog.findViewById(R.id.rl_photo_footer);
		assertEquals(View.GONE, footer.getVisibility());
		float middle = photo.getWidth() / 2f;
		// the wide photo is fitted to the width and centred, so the top strip lies outside it
		tap(photo, middle, 2);
		assertEquals(View.GONE, footer.getVisibility());
		tap(photo, middle, photo.getHeight() / 2f);
		assertEquals(View.VISIBLE, footer.getVisibility());

		dialog.findViewById(R.id.save).performClick();
		// The first save fails while external storage is not reported as mounted.
		assertEquals(activity.getString(R.string.save_fail), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowContentResolver store = shadowOf(activity.getContentResolver());
		ByteArrayOutputStream saved = new ByteArrayOutputStream(); // the store numbers its rows from 1
		// Row 1's stream is captured, so the bytes of the first inserted image can be checked.
		store.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
		dialog.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
		List<ShadowContentResolver.InsertStatement> inserts = store.getInsertStatements();
		assertEquals(1, inserts.size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		assertTrue(saved.size() > 0);
		// a store that refuses the image
		store.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), () -> {
			throw new SecurityException("no storage permission");
		});
		dialog.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.save_fail), ShadowToast.getTextOfLatestToast());

		// A second tap inside the photo hides the footer again.
		tap(photo, middle, photo.getHeight() / 2f);
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void inputPanelSendsTextAndInsertsEmoticons() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SimpleInputPanelView panel = (SimpleInputPanelView) LayoutInflater.from(activity).inflate(R.layout.simple_input_panel, null);
		List<String> sent = new ArrayList<>();
		panel.setOnOperationListener(sent::add);
		// Sending with an empty field adds nothing to sent, as the one-element list below shows.
		panel.findViewById(R.id.sendMessageButton).performClick();
		EditText text = panel.findViewById(R.id.messageEditText);
		text.setText("hi ");
		// With the cursor after "hi ", the emoticon is inserted at the end.
		text.setSelection(3);
		((EmoticoPanelView) panel.findViewById(R.id.emoticoPanelView)).performItemClick(null, 1, 1);
		panel.findViewById(R.id.sendMessageButton).performClick();
		// The sent text carries the emoticon's key string, not the image.
		assertEquals(Arrays.asList("hi " + activity.getResources().getStringArray(R.array.emoticoKeys)[1]), sent);
		// After sending, the field still holds one ImageSpan for the emoticon.
		assertEquals(1, text.getText().getSpans(0, text.length(), ImageSpan.class).length);
	}
}
