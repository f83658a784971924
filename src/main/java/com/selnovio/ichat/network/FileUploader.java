package com.selnovio.ichat.network;

import com.selnovio.ichat.app.Constant;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Stores a file on the file server under a key, where {@link Constant#fileUrl(String)} serves it.
 * Synchronous: call it off the main thread.
 */
public class FileUploader {

	public static void upload(String key, File file) throws IOException {
		HttpAPIRequester.post(Constant.fileUrl(key), "application/octet-stream", FileUtils.readFileToByteArray(file));
	}
}
