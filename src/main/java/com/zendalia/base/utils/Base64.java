/*
 * Wraps android.util.Base64: decode takes input with the default flags, and encode produces one
 * unbroken line, turned into a String with the given charset.
 */
package com.zendalia.base.utils;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编解码（标准字母表，不换行）
 */
public class Base64 {

	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}

	public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
		return new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP), charset);
	}
}
