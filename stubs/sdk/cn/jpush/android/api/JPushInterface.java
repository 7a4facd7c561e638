/*
 * Stand-in for the JPush push SDK's JPushInterface (cn.jpush.android.api), which the app starts
 * and gives its notification style. There is no push service here: nothing is received, so no
 * notification is ever built and the style goes unused. Called members only.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

	private static final String TAG = "JPushInterface";
	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		if (debugMode) {
			Log.d(TAG, "init " + context.getPackageName() + " (stand-in, no push service)");
		}
	}

	public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
	}
}
