/*
 * Builds paths under a fixed folder on external storage, creates directories and files, writes or
 * copies bytes onto the end of a file, and reads one key from a properties file in that folder.
 * Every method that opens a stream releases it through close, which logs a failure instead of
 * throwing it. Failures in writeFile and readProperties are logged through LogUtils and come back
 * as false or as the default value. When storage is not mounted, getExternalStoragePath returns an
 * empty string, and the other path methods build on that result.
 */
package com.zendalia.base.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * 文件操作类
 *
 */
public class FileUtils {

	protected static final String TAG = "FileUtils";
	private static final String ROOT_DIR = "zendalia";
	private static final String DOWNLOAD_DIR = "download";
	private static final String WANKA_PROPERTIES = "wanka_properties";

	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static String getExternalStoragePath() {
		// An unmounted card gives an empty string rather than null, so readProperties can test the
		// path with a trim and no null check.
		if (!isSDCardAvailable()) {
			return "";
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + ROOT_DIR;
	}



	/**
	 * With no storage mounted, the base path is empty, so the result is only the separator and the
	 * folder name, "/download".
	 */
	public static String getDownloadDir() {
		StringBuffer sb = new StringBuffer();
		sb.append(getExternalStoragePath());
		sb.append(File.separator);
		sb.append(DOWNLOAD_DIR);
		return sb.toString();
	}



	/**
	 * An existing directory counts as success; mkdirs returns false if the path is a plain file or
	 * can't be made.
	 */
	public static boolean createDirs(String dirPath) {
		File file = new File(dirPath);
		if (file.exists() && file.isDirectory()) {
			return true;
		}
		return file.mkdirs();
	}


	public static boolean createFile(File file) throws IOException {
		if (file.exists() && !file.isDirectory())
			return true;
		// Parent directories are made first, so createNewFile does not fail for a missing parent.
		if (createDirs(file.getParent()))
			return file.createNewFile();
		else
			return false;
	}



	public static boolean writeFile(byte[] content, File file, boolean append) {
		boolean result = false;
		RandomAccessFile raf = null;
		try {
			if (file.exists()) {
				// Without append, the old file is recreated empty, so the seek to its length below
				// lands at offset zero; with append, new bytes follow the old ones.
				if (!append) {
					file.delete();
					file.createNewFile();
				}
			} else if (!file.createNewFile()) {
				return false;
			}

			if (file.canWrite()) {
				// Mode "rws" makes every write reach the storage device, both content and
				// metadata, before returning.
				raf = new RandomAccessFile(file, "rws");
				raf.seek(raf.length());
				raf.write(content);
				result = true;
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage());
		} finally {
			close(raf);
		}
		return result;
	}



	public static boolean copyFile(InputStream ins, File destFile)
			throws IOException {
		boolean result = false;
		if (ins != null) {
			RandomAccessFile out = null;
			try {
				out = new RandomAccessFile(destFile, "rw");
				// Writing starts at the destination's current length, so copying onto an existing
				// file appends to it.
				out.seek(destFile.length());
				byte[] buffer = new byte[1024];
				int count = 0;
				while ((count = ins.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				result = true;
			} finally {
				// Both streams are closed even when reading or writing throws; the exception still
				// reaches the caller.
				close(out);
				close(ins);
			}
		}
		return result;
	}



	public static String readProperties(String key, String defaultValue) {
		String value = defaultValue;
		InputStream is = null;
		try {
			String path = getExternalStoragePath();
			if (TextUtils.isEmpty(path.trim())) {
				return value;
			}
			File file = new File(path, WANKA_PROPERTIES);
			is = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(is);
			// A missing file makes FileInputStream throw; that is logged as a warning and the
			// default is returned.
			value = prop.getProperty(key, defaultValue);
		} catch (Exception e) {
			LogUtils.w(TAG, e.getMessage());
		} finally {
			close(is);
		}
		return value;
	}

	/**
	 * Always returns true; a failed close is only logged.
	 */
	public static boolean close(Closeable io) {
		if (io != null) {
			try {
				io.close();
			} catch (IOException e) {
				LogUtils.e(TAG, e.getMessage());
			}
		}
		return true;
	}


	/**
	 * Null, blank text and "null" in any case after trimming, such as " NULL ", all count as
	 * empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || "".equalsIgnoreCase(str.trim())
				|| "null".equalsIgnoreCase(str.trim());
	}

}
