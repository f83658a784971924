package com.selnovio.ichat.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.selnovio.ichat.app.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {

	/** The longest side of a chat picture's thumbnail, in pixels. */
	static final int THUMBNAIL_SIZE = 200;

	/**
	 * Scales the bitmap down so that its longer side is at most maxSize pixels, writes it to the
	 * file as a JPEG and returns the scaled bitmap.
	 */
	public static Bitmap compressionAndSavePhoto(int maxSize, Bitmap bitmap, File file) {
		Bitmap result = scaleDown(bitmap, maxSize);
		save(result, file);
		return result;
	}

	/**
	 * A thumbnail of the bitmap, written to CACHE_DIR under the given name; a bitmap already no
	 * larger than a thumbnail is returned itself, and nothing is written.
	 */
	public static Bitmap getThumbnail(Bitmap bitmap, String fileName) {
		Bitmap thumbnail = scaleDown(bitmap, THUMBNAIL_SIZE);
		if (thumbnail != bitmap) {
			save(thumbnail, new File(Constant.CACHE_DIR, fileName));
		}
		return thumbnail;
	}

	/** Decodes a picture file; sampled, it is decoded at most 800 x 600 pixels large. */
	public static Bitmap getNativeImage(String path, boolean sampled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (sampled) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = AppTools.computeSampleSize(opts, -1, 800 * 600);
			opts.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(path, opts);
	}

	/** The path of a file URI; null for any other URI. */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		return "file".equals(uri.getScheme()) ? uri.getPath() : null;
	}

	/** The file path the media store holds for a content URI, or null. */
	public static String getAbsoluteImagePath(Activity activity, Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA};
		try (Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			return null;
		}
	}

	private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= maxSize) {
			return bitmap;
		}
		float scale = (float) maxSize / longer;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	private static void save(Bitmap bitmap, File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
