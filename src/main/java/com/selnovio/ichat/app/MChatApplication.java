package com.selnovio.ichat.app;

import android.app.Application;
import android.content.res.TypedArray;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.selnovio.ichat.R;
import com.selnovio.ichat.util.MD5;

import java.io.File;
import java.util.HashMap;

public class MChatApplication extends Application {

	private static MChatApplication instance;

	/** Each emoticon key (R.array.emoticoKeys) to its drawable (R.array.emoticos, same order). */
	public static HashMap<String, Integer> emoticonsIdMap;

	public static MChatApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		String[] keys = getResources().getStringArray(R.array.emoticoKeys);
		TypedArray icons = getResources().obtainTypedArray(R.array.emoticos);
		emoticonsIdMap = new HashMap<String, Integer>();
		for (int i = 0; i < keys.length; i++) {
			emoticonsIdMap.put(keys[i], icons.getResourceId(i, 0));
		}
		icons.recycle();

		// The screens write recordings, photos and crops into CACHE_DIR, which a fresh install lacks.
		new File(Constant.CACHE_DIR).mkdirs();

		// Pictures are cached on disk in CACHE_DIR under the MD5 of their URL, the name under
		// which the screens put a picture they have just uploaded.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(new File(Constant.CACHE_DIR), null, new FileNameGenerator() {
					@Override
					public String generate(String imageUri) {
						return MD5.getMD5(imageUri);
					}
				}))
				.build();
		// One loader serves the process: an application created anew in it (as on a test host)
		// binds the loader to itself.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ImageLoader.getInstance().init(config);
	}
}
