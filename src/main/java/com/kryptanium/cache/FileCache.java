package com.kryptanium.cache;

import com.kryptanium.util.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files downloaded by URL, kept on disk under the app's cache directory (java.io.tmpdir, which
 * Android points at it), one file per URL, so they outlast the process.
 */
public class FileCache {

	private static File fileFor(String url) {
		// The file name is the URL's MD5 as 32 hex digits. The same URL always maps to the same
		// file, and any URL gives a name the file system accepts.
		return new File(new File(System.getProperty("java.io.tmpdir"), "kt_file_cache"), HashUtils.digest(url));
	}

	/**
	 * The absolute path of the file kept for the URL, or null when there is none.
	 */
	public static String getCachedPath(String url) {
		if (url == null) {
			return null;
		}
		File file = fileFor(url);
		return file.isFile() ? file.getAbsolutePath() : null;
	}

	/**
	 * Keeps the bytes for the URL and returns the file's path. The file appears whole or not at
	 * all, since it is written aside and then renamed.
	 */
	public static String put(String url, byte[] data) throws IOException {
		File file = fileFor(url);
		// When the directory cannot be made, opening the part file below throws IOException.
		file.getParentFile().mkdirs();
		// The thread id in the name keeps two threads caching the same URL from writing into one
		// part file.
		File part = new File(file.getPath() + ".part" + Thread.currentThread().getId());
		FileOutputStream out = new FileOutputStream(part);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		// When the rename fails, the part file is deleted, so nothing half-kept is left behind.
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("cannot write " + file);
		}
		return file.getAbsolutePath();
	}
}
