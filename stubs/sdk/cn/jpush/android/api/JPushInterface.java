/*
 * Stand-in for the JPush push SDK's JPushInterface (cn.jpush.android.api), which the app starts
 * and gives its notification style. There is no push service here: nothing is received, so the
 * stand-in only keeps the settings it is given. Called members only.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class JPushInterface {

	private static final String TAG = "JPushInterface";
	private static boolean debugMode;
	private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		if (debugMode) {
			Log.d(TAG, "init " + context.getPackageName() + " (stand-in, no push service)");
		}
	}

	/** Keeps the style that notifications of builder id {@code id} would use. */
	public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
		builders.put(id, builder);
	}
}
