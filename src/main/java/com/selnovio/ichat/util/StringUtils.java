package com.selnovio.ichat.util;

import com.selnovio.ichat.app.Constant;

import java.util.UUID;

public class StringUtils {

	/** True for null and for "". */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	/** A random UUID without dashes: 32 hex digits, used as a file name. */
	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The URI the image loader reads a file from: a URI is kept as it is, a local path becomes a
	 * file URI, and any other value is the key of a file on the server.
	 */
	public static String getOSSFileURI(String key) {
		if (key == null || key.contains("://")) {
			return key;
		}
		if (key.startsWith("/")) {
			return "file://" + key;
		}
		return Constant.fileUrl(key);
	}
}
