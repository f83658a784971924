/*
 * Extends ImageView to fetch images by URL through the Universal Image Loader singleton, with
 * memory and disk caching and a fallback drawable for empty or failed loads. Options are built at
 * construction and rebuilt by each load call with the caller's placeholder. Later calls to
 * loadLocale reuse whatever placeholder the last load set. displayAtBackground loads an image as
 * the view's background instead of its content.
 */
package com.selnovio.ichat.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selnovio.ichat.R;
import com.selnovio.ichat.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class WebImageView extends ImageView {
	protected DisplayImageOptions options;
    private String url;
    private Context mContext;
	public WebImageView(Context context) {
		super(context);
        mContext = context;
		init();
	}
    public WebImageView(Context context, AttributeSet attr) {
        super(context, attr, 0);
        mContext = context;
        init();
    }
	public void init() {
		options = getDisplayImageOptions();
	}
	public DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageForEmptyUri(R.drawable.default_bad_pic);
		builder.showImageOnFail(R.drawable.default_bad_pic);
		builder.cacheInMemory(true);
		builder.cacheOnDisc(true);
        // The builder keeps only the last displayer set, so the rounded displayer with a 1-pixel
        // corner radius replaces both fade-in displayers.
        builder.displayer(new FadeInBitmapDisplayer(100));
        builder.considerExifParams(true);
        // RGB_565 takes two bytes per pixel and has no alpha, and IN_SAMPLE_INT decodes the image
        // scaled down by a whole-number factor.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.displayer(new FadeInBitmapDisplayer(100));
        builder.displayer(new RoundedBitmapDisplayer(1));
		options = builder.build();
		return  options;
	}
	public int getRounded() {
		return 0;
	}
    public String getUrl() {
        return url;
    }
    public void load(String url, int rid) {
        this.options = new DisplayImageOptions.Builder().cloneFrom(this.options).showImageForEmptyUri(rid)
                .showImageOnFail(rid).build();
        // The placeholder shows at once, before the asynchronous load completes.
        setImageResource(rid);
        // A URL ending in "null" counts as no image: only the placeholder shows, and the stored
        // url keeps its previous value.
        if (url.endsWith("null")) {
            setImageResource(rid);
        } else {
            this.url = url;
            ImageLoader.getInstance().displayImage(url, this, options);
        }
    }

	public void load(String url) {
		load(url, R.drawable.icon_head_default);
	}
    @SuppressLint("NewApi")
	public void displayAtBackground(String url) {
        if (!url.endsWith("null")) {
			ImageLoader.getInstance().loadImage(url,new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// setBackground exists from API 16 on; older versions use
					// setBackgroundDrawable.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						WebImageView.this.setBackground(new BitmapDrawable(mContext.getResources(), loadedImage));
					else
						WebImageView.this.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), loadedImage));

				}
			});
        }
    }
	/**
	 * The string passes through StringUtils.getOSSFileURI and is displayed with the current
	 * options, including the last load's placeholder.
	 */
	public void loadLocale(String url) {
		ImageLoader.getInstance().displayImage(StringUtils.getOSSFileURI(url), this, options);
	}
}
