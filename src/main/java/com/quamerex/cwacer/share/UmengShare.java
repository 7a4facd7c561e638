package com.quamerex.cwacer.share;

import com.umeng.socialize.PlatformConfig;

/**
 * 友盟分享
 */
public class UmengShare {

	/**
	 * Sets the keys of the share platforms at app start. Weibo is the one the app has a callback
	 * page for (WBShareActivity).
	 */
	public static void applationEntryInit() {
		PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");
	}
}
