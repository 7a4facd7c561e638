/*
 * Static helpers for stack-trace text, response decompression, stream-to-string reading, MD5 hex
 * digests and loading asset properties. toMd5 and getProperties log failures and return an empty
 * result instead of throwing.
 */
package com.zendalia.base.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * 通用工具类
 */
public class Utils {

	private static final String TAG = "Utils";

	/**
	 * 异常的堆栈信息
	 */
	public static String readExceptionInfo(Exception e) {
		StringWriter writer = new StringWriter();
		// The whole stack trace, causes included, becomes the string.
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * 按 Content-Encoding 解压返回的数据
	 */
	public static InputStream decodeInputStream(InputStream in, String contentEncoding) throws IOException {
		// Matching ignores case, and a null or unknown encoding falls through and returns the
		// stream unwrapped.
		if ("gzip".equalsIgnoreCase(contentEncoding)) {
			return new GZIPInputStream(in);
		} else if ("deflate".equalsIgnoreCase(contentEncoding)) {
			return new InflaterInputStream(in);
		}
		return in;
	}

	/**
	 * 读出全部数据，按 UTF-8 转为字符串
	 */
	public static String parseInputString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Reads until the end of the stream; in is not closed here.
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		// The bytes are decoded only after all have been read, so a multi-byte character split
		// across two reads stays whole.
		return out.toString("UTF-8");
	}

	public static String getMD5String(String str) {
		return toMd5(str.getBytes(StandardCharsets.UTF_8), false);
	}

	/**
	 * MD5 的十六进制字符串
	 *
	 * @param upperCase 是否大写
	 */
	public static String toMd5(byte[] data, boolean upperCase) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(data), upperCase);
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			return "";
		}
	}

	public static String toHex(byte[] data, boolean upperCase) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff maps a negative byte into 0 to 255, so -1 prints as ff, and %02
			// pads 10 to 0a.
			sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 读取 assets 中的配置文件，没有时返回空的配置
	 */
	public static Properties getProperties(Context context, String name) {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			properties.load(in);
		} catch (Exception e) {
			// A failure while opening or while loading is logged under the same message.
			LogUtils.d(TAG, name + " not found");
		} finally {
			FileUtils.close(in);
		}
		return properties;
	}
}
