package com.selnovio.ichat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.selnovio.ichat.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppTools {

	/** The day of a time, e.g. "2014-03-05": two times with the same text fall on one day. */
	public static final SimpleDateFormat DataFormatENYYMMDD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** Month, day and time of day, e.g. "03-05 14:07", shown above a day's chat messages. */
	public static final SimpleDateFormat DateFormatMMDDF = new SimpleDateFormat("MM-dd HH:mm", Locale.US);

	/**
	 * The power of two (or, above 8, the multiple of 8) to decode a picture of the options' size
	 * with, so that its shorter side keeps at least minSideLength pixels and it holds at most
	 * maxNumOfPixels pixels; -1 leaves that bound out.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = minSideLength == -1 ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int initialSize;
		if (upperBound < lowerBound) {
			initialSize = lowerBound;
		} else if (minSideLength == -1) {
			initialSize = maxNumOfPixels == -1 ? 1 : lowerBound;
		} else {
			initialSize = upperBound;
		}
		if (initialSize > 8) {
			return (initialSize + 7) / 8 * 8;
		}
		int roundedSize = 1;
		while (roundedSize < initialSize) {
			roundedSize <<= 1;
		}
		return roundedSize;
	}

	/** Whether the event lies within loc: left, top, right and bottom in window coordinates. */
	public static boolean contains(int[] loc, MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		return x >= loc[0] && x <= loc[2] && y >= loc[1] && y <= loc[3];
	}

	/** Opens the gallery to pick a picture; the pick comes back under the request code. */
	public static void jumpToDCIM(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.info_set_gallery)), requestCode);
	}

	/** Crops the picture to a 640 x 480 header; the cropped bitmap comes back as "data" under 11. */
	public static void startPhotoZoom(Fragment fragment, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", 640);
		intent.putExtra("outputY", 480);
		intent.putExtra("return-data", true);
		fragment.startActivityForResult(intent, 11);
	}

	public static boolean netWorkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The distance between two points given in degrees (longitude, latitude), along the earth's
	 * surface: "350m" below a kilometre, else kilometres with one decimal, e.g. "12.4km".
	 */
	public static String transformDistance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double meters = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		if (meters < 1000) {
			return Math.round(meters) + "m";
		}
		return String.format(Locale.US, "%.1fkm", meters / 1000);
	}

	/** How long ago a time was: now (under a minute), else whole minutes, hours or days. */
	public static String howTimeAgo(Context context, long time) {
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) {
			return context.getString(R.string.at_now);
		}
		if (minutes < 60) {
			return context.getString(R.string.minuteago, minutes);
		}
		if (minutes < 24 * 60) {
			return context.getString(R.string.hourago, minutes / 60);
		}
		return context.getString(R.string.dayago, minutes / (24 * 60));
	}

	/** The month of a time, 1 to 12. */
	public static int getMonth(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.MONTH) + 1;
	}

	/** The day of the month of a time, two digits: "05". */
	public static String getDay(long time) {
		return new SimpleDateFormat("dd", Locale.US).format(new Date(time));
	}

	/** A message time: "14:07" on the same day, else "03-05". */
	public static String getTimeString(long time) {
		Date date = new Date(time);
		if (DataFormatENYYMMDD.format(date).equals(DataFormatENYYMMDD.format(new Date()))) {
			return new SimpleDateFormat("HH:mm", Locale.US).format(date);
		}
		return new SimpleDateFormat("MM-dd", Locale.US).format(date);
	}

	/** A new name for a camera picture, by the time: "IMG_20140305140702.png". */
	public static String getCameraFilePngName() {
		return "IMG_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".png";
	}
}
