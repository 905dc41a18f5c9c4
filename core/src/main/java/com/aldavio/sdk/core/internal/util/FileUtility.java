/*
 * File shortcuts that pass the work to DataHelper, IOHelper and StorageUtil, so stream handling
 * stays in one place.
 */
package com.aldavio.sdk.core.internal.util;

import com.aldavio.sdk.core.internal.helpers.DataHelper;
import com.aldavio.sdk.core.internal.helpers.IOHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtility {

	public static void closeStream(Closeable stream) {
		IOHelper.close(stream);
	}

	public static void deleteRecursive(File file) {
		StorageUtil.recursiveFileDelete(file);
	}

	/**
	 * Copies the file's content to the target, replacing what the target held.
	 */
	public static void copyFile(File source, File target) throws IOException {
		// The copy closes both streams, and the target is truncated before it is written.
		DataHelper.copyFromStreamToStream(new FileInputStream(source), new FileOutputStream(target), true, true);
	}

	/**
	 * @return the file's text, or null when it can't be read
	 */
	public static String readFileAsString(String path) {
		try {
			// A missing file throws FileNotFoundException, which lands in this catch. Read errors
			// already return null inside getTextFromStream.
			return DataHelper.getTextFromStream(new FileInputStream(path));
		} catch (IOException e) {
			return null;
		}
	}
}
