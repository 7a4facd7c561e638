/*
 * Stand-in for the JPush push SDK's BasicPushNotificationBuilder (cn.jpush.android.api): the
 * look of push notifications (icon, flags, defaults), handed to JPushInterface. Called members
 * only.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
