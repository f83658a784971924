package com.selnovio.ichat.network;

import com.selnovio.ichat.app.Constant;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stores a file on the file server under a key, where {@link Constant#fileUrl(String)} serves it.
 * Synchronous: call it off the main thread.
 */
public class FileUploader {

	public static void upload(String key, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(Constant.fileUrl(key)).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			out.write(FileUtils.readFileToByteArray(file));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " storing " + key);
			}
		} finally {
			conn.disconnect();
		}
	}
}
