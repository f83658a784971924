/*
 * Shows one remote image full screen in a zoomable view, with back and save buttons in a footer
 * that starts hidden and is toggled by tapping the photo. setImage shows a progress indicator and
 * hides it when the load callback fires. Saving writes what the view draws into the system image
 * gallery and reports the outcome with a toast.
 */
package com.selnovio.ichat.component;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selnovio.ichat.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SinglePhotoViewDialog extends Dialog implements  View.OnClickListener {
	WebPhotoView photoView;
	RelativeLayout footerView;
	View progress;

	public SinglePhotoViewDialog(Context context) {
		// Content and view lookups happen in the constructor, so setImage can be called straight
		// after construction.
		super(context, R.style.theme_dialog_fullscreen);
		setContentView(R.layout.dialog_single_photoview);
		photoView = (WebPhotoView) findViewById(R.id.image);
		progress = findViewById(R.id.progress);
		footerView = (RelativeLayout) findViewById(R.id.rl_photo_footer);
		footerView.setVisibility(View.GONE);

		photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				if(footerView.getVisibility() == View.VISIBLE) footerView.setVisibility(View.GONE);
				else footerView.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

	}
	public void setImage(String url, Drawable placeholder) {
		progress.setVisibility(View.VISIBLE);
		photoView.loadAliyunOss(url, placeholder, new WebPhotoView.ImageLoadedCallback() {

			@Override
			public void imageLoaded(Bitmap img, String imageUri) {
				// WebPhotoView calls this on success and on failure alike, with a null bitmap on
				// failure, so the indicator goes away in both cases.
				progress.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case  R.id.image:
				if(footerView.getVisibility() == View.VISIBLE) footerView.setVisibility(View.GONE);
				else footerView.setVisibility(View.VISIBLE);
				break;
			case R.id.back:
				this.dismiss();
				break;
			case R.id.save:
				// Saves what the view currently draws, through the drawing cache, not the
				// downloaded file.
				// The cache is turned off only after saving, as that recycles its bitmap.
				photoView.setDrawingCacheEnabled(true);
				Bitmap b = photoView.getDrawingCache();
				savePhoto(b);
				photoView.setDrawingCacheEnabled(false);
				break;
		}
	}
	private void savePhoto(Bitmap b){
		// This stays false unless the insert succeeds, so unmounted storage, a null bitmap or a
		// failed insert each end in the failure toast.
		boolean r=false;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			if(b!=null){
				ContentResolver cr = getContext().getContentResolver();
				// insertImage gives null when the image could not be stored.
				r = MediaStore.Images.Media.insertImage(cr, b, System.currentTimeMillis()+"", "from ichat") != null;
				if (r) Toast.makeText(getContext(), R.string.save_ok, Toast.LENGTH_SHORT).show();
			}
		}
		if(!r){
			Toast.makeText(getContext(), R.string.save_fail, Toast.LENGTH_SHORT).show();
		}
	}
}
