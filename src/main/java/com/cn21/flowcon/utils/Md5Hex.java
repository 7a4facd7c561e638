/*
 * Computes MD5 digests, renders bytes as lowercase hex and parses hex back into bytes. md5()
 * chains the string's bytes, digest() and toHex(), and any failure along the way is logged and
 * gives null.
 */
package com.cn21.flowcon.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public class Md5Hex {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * MD5 摘要，失败时返回 null
	 */
	public static byte[] digest(byte[] src) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(src);
		} catch (Exception e) {
			LogUtil.e("MD5加密失败", e);
		}
		return digest;
	}

	/**
	 * MD5 摘要的十六进制字符串，失败时返回 null
	 */
	public static String md5(String src) {
		String digest = null;
		try {
			// A null src throws here and is caught, so md5 returns null.
			digest = Md5Hex.toHex(Md5Hex.digest(src.getBytes()));
		} catch (Exception e) {
			LogUtil.e("MD5加密失败", e);
		}
		return digest;
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		return toHex(bytes, 0, bytes.length);
	}

	public static String toHex(byte[] bytes, int offset, int len) {
		if (bytes == null) {
			return null;
		}
		try {
			StringBuilder hex = new StringBuilder(len + len);
			for (int i = offset; i < offset + len; i++) {
				// Masking after the shift drops sign extension: byte 0xAB (-85) gives (-85>>4)&0xF
				// = 10 → 'a', then -85&0xF = 11 → 'b'.
				hex
						.append(HEX_DIGITS[(0xF & bytes[i] >> 4)])
						.append(HEX_DIGITS[(0xF & bytes[i])]);
			}
			return hex.toString();
		} catch (Exception e) {
			LogUtil.e("转换成十六进制字符串失败", e);
		}
		return "";
	}

	public static byte[] hexToBytes(String str) {
		byte[] bytes = null;
		if (!TextUtils.isEmpty(str)) {
			char[] strChars = str.toCharArray();
			// Each byte takes two chars, so an odd trailing char is dropped; null or empty input
			// returns null.
			int len = strChars.length / 2;
			bytes = new byte[len];
			for (int i = 0; i < len; i++) {
				int high = Character.digit(strChars[i * 2], 16);
				int low = Character.digit(strChars[i * 2 + 1], 16);
				bytes[i] = (byte) ((high << 4 | low) & 0xFF);
			}
		}
		return bytes;
	}
}
