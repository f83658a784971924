/*
 * Extends PhotoView with loading through Universal Image Loader, caching downloads on disk but not
 * in memory. loadAliyunOss shows the given placeholder, resolves the key with
 * StringUtils.getOSSFileURI and reports the outcome to an ImageLoadedCallback.
 */
package com.selnovio.ichat.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.selnovio.ichat.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoView;

public class WebPhotoView extends PhotoView {
	DisplayImageOptions options;
	Context _context;

	public WebPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		_context = context;
		init();
	}
	public void init() {
		options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.cacheInMemory(false)
				.considerExifParams(true)
				.build();
	}

	public void loadAliyunOss(String key, Drawable drawable, final ImageLoadedCallback back) {
		setImageDrawable(drawable);
		ImageLoader.getInstance().displayImage(StringUtils.getOSSFileURI(key), this, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						back.imageLoaded(loadedImage, imageUri);
					}

					// A failed load still calls back, with a null bitmap, so callers can end their
					// waiting state. A cancelled load calls neither method, since the base
					// listener ignores cancellation.
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						back.imageLoaded(null, imageUri);
					}
				});
	}
	public  interface  ImageLoadedCallback {
		public void imageLoaded(Bitmap img, String imageUri);
	}
}
