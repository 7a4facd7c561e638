/*
 * Stand-in for the Umeng share SDK's UMShareAPI (com.umeng.socialize). Nothing shares here, so
 * no share is ever waiting for an activity result; results handed to it are dropped. Called
 * members only.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

	public static UMShareAPI get(Context context) {
		return new UMShareAPI();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
