/*
 * Stand-in for the Umeng share SDK's WBShareCallBackActivity (com.umeng.socialize.media), the
 * page the Weibo client returns to after a share. No Weibo client answers here, so the page has
 * nothing to hand on and closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
