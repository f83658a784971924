package com.selnovio.ichat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in shared preferences.
 */
public class SettingsManager {

	private static SettingsManager instance;

	private final Context context;
	private final SharedPreferences preferences;

	private SettingsManager(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static SettingsManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new SettingsManager(app);
		}
		return instance;
	}

	/** True while the no-photo mode is on: the circle lists then load no pictures. */
	public boolean isNoPhotoReading() {
		return preferences.getBoolean("no_photo_reading", false);
	}

	public void setNoPhotoReading(boolean noPhoto) {
		preferences.edit().putBoolean("no_photo_reading", noPhoto).apply();
	}
}
