/*
 * Builds paths under the external storage root and creates, checks and deletes files and
 * directories there. SDPATH is read once per instance and prefixed to the names given to
 * creatSDFile, creatSDDir and isFileExist, while the other methods take paths exactly as given.
 * write2SDFromInput calls creatSDDir and then creatSDFile before it copies a stream into the new
 * file. The delete methods recurse through deleteFolder and deleteDirectory.
 */
package com.quamerex.cwacer.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public class SdcardUtils {
	/**
	 * Ends with "/" so that names passed to the methods below can be appended without adding a
	 * separator.
	 */
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";

	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 检查是否存在SDCard
	 */
	public static boolean existSdcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File creatSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// The result of createNewFile is ignored, so an existing file is returned unchanged; an
		// IOException is thrown if the parent directory does not exist.
		file.createNewFile();
		return file;

	}

	/**
	 * 在SD卡上创建目录
	 */

	public File creatSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdir creates only the last level, and its result is ignored, so the File is returned
		// even when nothing was created.
		dir.mkdir();
		return dir;
	}

	/**
	 * 创建新的文件夹
	 * 
	 * @param root
	 *            根目录
	 * @param child
	 *            文件夹目录
	 */
	public File creatFileDir(String root, String child) {
		// Unlike creatSDDir, root is used as given and is not prefixed with SDPATH.
		File file = new File(root + "/" + child);
		if (!file.exists()) {
			file.mkdir();
		}
		return file;
	}

	/**
	 * 判断文件是否存在
	 */
	public boolean fileExists(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * 判断SD卡上的文件是否存在
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File write2SDFromInput(String path, String fileName,
			InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			creatSDDir(path);
			// fileName is joined to path with no separator, so path needs a trailing "/" for the
			// file to end up inside the directory created just above.
			file = creatSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4096];
			int len;

			// Copies in 4096-byte chunks until read returns -1; input is not closed here, so the
			// caller still owns it.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();

		} catch (Exception e) {
			// Errors are only printed, so the caller gets the file back, or null if creating it
			// failed, with no other sign of failure.
			e.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * 删除单个文件
	 * 
	 * @param filePath
	 *            被删除文件的文件名
	 * @return 文件删除成功返回true,否则返回false
	 */
	public static boolean deleteFile(String filePath) {
		boolean flag = false;
		File file = new File(filePath);
		// isFile is false for missing paths and for directories, so both cases return false
		// without deleting anything.
		if (file.isFile() && file.exists()) {
			flag = file.delete();
		}
		return flag;
	}

	public static boolean deleteDirectory(String filePath) {
		boolean flag = false;
		// 如果filePath不以文件分隔符结尾，自动添加文件分隔符
		if (!filePath.endsWith(File.separator)) {
			filePath = filePath + File.separator;
		}

		File dirFile = new File(filePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		// Starts as true so that an empty directory is still deleted. Children are removed depth
		// first, and the first failure ends the loop and keeps the directory. For example, with
		// files a and b where a cannot be deleted, b is never tried and the method returns false.
		flag = true;
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			} else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag) {
					break;
				}
			}
		}

		if (!flag) {
			return false;
		}
		// Reached only after every child has been removed.
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean deleteFolder(String filePath) {
		// Returns false for a missing path; otherwise deletes either a single file or a whole
		// directory tree.
		File file = new File(filePath);
		if (!file.exists()) {
			return false;
		} else {
			if (file.isFile()) {
				return deleteFile(filePath);
			} else {
				return deleteDirectory(filePath);
			}
		}
	}
}
