/*
 * Stand-in for the Umeng share SDK's PlatformConfig (com.umeng.socialize): the app keys of the
 * share platforms, set once at start (UmengShare). Nothing shares here, so the keys go unused.
 * Called members only.
 */
package com.umeng.socialize;

public class PlatformConfig {

	public static void setSinaWeibo(String key, String secret) {
	}
}
