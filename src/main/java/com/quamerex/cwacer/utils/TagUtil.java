package com.quamerex.cwacer.utils;

/**
 * 获取日志tag
 */
public class TagUtil {

	/**
	 * 获取类对应的tag
	 * 
	 * @param cls
	 *            tag的来源类
	 */
	public static String getTag(Class<?> cls) {
		// Example: getTag(CouponActivity.class) returns "Quamerex.CouponActivity".
		return "Quamerex." + cls.getSimpleName();
	}
}
