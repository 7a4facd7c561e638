package com.quamerex.cwacer.utils;

/**
 * 字符串校验
 */
public class StringUtil {

	/**
	 * A mainland mobile number: 11 digits starting with 1, e.g. "13800138000".
	 */
	public static boolean isPhone(String mobile) {
		return mobile.matches("1\\d{10}");
	}
}
