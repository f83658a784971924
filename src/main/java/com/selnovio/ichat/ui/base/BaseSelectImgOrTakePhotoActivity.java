package com.selnovio.ichat.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selnovio.ichat.app.Constant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A screen that has a picked picture cropped into a file of its own.
 */
public class BaseSelectImgOrTakePhotoActivity extends CommonBaseActivity {

	/** The file the crop writes, and its path; both set when a crop starts. */
	protected File protraitFile;
	protected String mImgResultPath;

	/** Crops the picture to a 200 x 200 square in a new file; the result comes back under 11. */
	public void startPhotoZoom(Activity activity, Uri uri) {
		mImgResultPath = Constant.CACHE_DIR + "/crop_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".jpg";
		protraitFile = new File(mImgResultPath);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("output", Uri.fromFile(protraitFile));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		activity.startActivityForResult(intent, 11);
	}
}
