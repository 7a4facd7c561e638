/*
 * Stand-in for the Umeng share SDK's PlatformConfig (com.umeng.socialize): the app keys of the
 * share platforms, set once at start (UmengShare). Called members only.
 */
package com.umeng.socialize;

public class PlatformConfig {

	public static String sinaWeiboKey;
	public static String sinaWeiboSecret;

	public static void setSinaWeibo(String key, String secret) {
		sinaWeiboKey = key;
		sinaWeiboSecret = secret;
	}
}
