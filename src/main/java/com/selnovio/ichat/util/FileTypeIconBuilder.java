/*
 * Maps a file name to a drawable id. Directories get the folder icon, and names with no dot, or
 * ending in one, get the plain file icon. Otherwise the text after the last dot is compared,
 * ignoring case, with each resource array in TYPES in table order.
 */
package com.selnovio.ichat.util;

import android.content.Context;

import com.selnovio.ichat.R;

/**
 * 
 * @title FileTypeIconBuilder.java
 * @description 按文件名的扩展名选择文件类型图标（扩展名列表见 R.array.fileTypesOf*）
 */
public class FileTypeIconBuilder {

	/** 每种类型的扩展名列表和它的图标 */
	private static final int[][] TYPES = {
			{ R.array.fileTypesOfAPK, R.drawable.file_icon_apk },
			{ R.array.fileTypesOfDoc, R.drawable.file_icon_doc },
			{ R.array.fileTypesOfExcel, R.drawable.file_icon_xls },
			{ R.array.fileTypesOfHtml, R.drawable.file_icon_html },
			{ R.array.fileTypesOfImage, R.drawable.file_icon_jpg },
			{ R.array.fileTypesOfPDF, R.drawable.file_icon_pdf },
			{ R.array.fileTypesOfPPT, R.drawable.file_icon_ppt },
			{ R.array.fileTypesOfText, R.drawable.file_icon_txt },
			{ R.array.fileTypesOfVideo, R.drawable.file_icon_video },
			{ R.array.fileTypesOfVoice, R.drawable.file_icon_mp3 },
			{ R.array.fileTypesOfZIP, R.drawable.file_icon_zip } };

	/** 上下文 */
	protected Context context;

	private FileTypeIconBuilder(Context c) {
		context = c;
	}

	public static FileTypeIconBuilder create(Context c) {
		return new FileTypeIconBuilder(c);
	}

	/**
	 * @param name 文件名
	 * @param isDirectory 是否文件夹
	 * @return 图标的 drawable id：文件夹、已知类型、无扩展名的文件，或未知类型
	 */
	public int getFileIcon(String name, boolean isDirectory) {
		if (isDirectory) {
			return R.drawable.file_icon_folder;
		}
		int dot = name.lastIndexOf('.');
		// For example, "notes" and "notes." both land here, while ".bashrc" has its dot at 0 and
		// is looked up with the extension "bashrc".
		if (dot < 0 || dot == name.length() - 1) {
			return R.drawable.file_icon_file;
		}
		String ext = name.substring(dot + 1);
		// The arrays are read from resources on every call, and the first row listing the
		// extension wins, so an extension in two arrays takes the earlier row's icon.
		for (int[] type : TYPES) {
			for (String e : context.getResources().getStringArray(type[0])) {
				if (e.equalsIgnoreCase(ext)) {
					return type[1];
				}
			}
		}
		return R.drawable.file_icon_unknow;
	}
}
