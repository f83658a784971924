/*
 * Checks two FileUtil helpers against fixed inputs: the text for a byte count, and a path's
 * extension.
 */
package com.selnovio.ichat.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void sizeNamesUseTheLargestUnitBelowTheSize() {
		assertEquals("0B", FileUtil.getSizeName(0));
		assertEquals("1023B", FileUtil.getSizeName(1023));
		assertEquals("1.0KB", FileUtil.getSizeName(1024));
		assertEquals("1.5KB", FileUtil.getSizeName(1536));
		assertEquals("5.0MB", FileUtil.getSizeName(5L * 1024 * 1024));
		assertEquals("3.0GB", FileUtil.getSizeName(3L << 30));
		// 2L << 40 is 2 × 1024⁴ bytes, and GB is the largest unit used, so it reads 2048.0GB.
		assertEquals("2048.0GB", FileUtil.getSizeName(2L << 40));
	}

	@Test
	public void fileFormatIsTheNamesExtension() {
		assertEquals("png", FileUtil.getFileFormat("/sdcard/a.b/photo.png"));
		assertEquals("gz", FileUtil.getFileFormat("backup.tar.gz"));
		// A dot in a folder name does not count, so a name with no dot gives an empty string, as
		// does a null path.
		assertEquals("", FileUtil.getFileFormat("/sdcard/a.b/photo"));
		assertEquals("", FileUtil.getFileFormat(null));
	}
}
