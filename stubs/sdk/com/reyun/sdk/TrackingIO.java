/*
 * Stand-in for the Reyun TrackingIO analytics SDK (com.reyun.sdk.TrackingIO). There is no
 * analytics server here: the stand-in writes each call to the log. Called members only.
 */
package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TrackingIO {

	private static final String TAG = "TrackingIO";

	public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
		Log.d(TAG, "init channel " + channelId);
	}

	public static void setEvent(String eventName, Map<String, Object> extra) {
		Log.d(TAG, "event " + eventName + (extra == null ? "" : " " + extra));
	}

	public static void setLoginSuccessBusiness(String accountId) {
		Log.d(TAG, "login " + accountId);
	}

	public static void exitSdk() {
		Log.d(TAG, "exit");
	}
}
