package com.selnovio.ichat.app;

import android.os.Environment;

public class Constant {

	/** Where the app keeps photos, voice files and downloaded images. */
	public static final String CACHE_DIR = Environment.getExternalStorageDirectory() + "/ichat/cache";

	/**
	 * The server's base URL. The code names its server's fixed address; the system property
	 * "ichat.server" (for example http://127.0.0.1:8080) points every request, upload and image
	 * URL at another server instead.
	 */
	public static String serverUrl() {
		return System.getProperty("ichat.server", "http://203.0.113.1:8080");
	}

	/** The given API URL with its scheme, host and port replaced by {@link #serverUrl()}. */
	public static String toServer(String url) {
		return url.replaceFirst("^https?://[^/]+", serverUrl());
	}

	/** The URL of a stored file, by its key. */
	public static String fileUrl(String key) {
		return serverUrl() + "/ichat/file/" + key;
	}

	public static class BuildIconUrl {

		public static String geIconUrl(String key) {
			return fileUrl(key);
		}

		public static String getBgPicUrl(String key) {
			return fileUrl(key);
		}

		public static String getBgPicUrlByID(String key) {
			return fileUrl(key);
		}

		public static String getUserIconUrlByAccount(String account) {
			return fileUrl("UI_" + account);
		}
	}
}
