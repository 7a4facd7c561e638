/*
 * Turns system broadcasts into handler messages with numeric codes. A connected wifi or mobile
 * network gives 100 or 101 depending on wifi mode, and no network gives 102. Screen off, screen
 * on, unlock and package install give 104, 103, 105 and 106, with the package name in obj for 106.
 */
package com.cn21.flowcon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.cn21.flowcon.utils.LogUtil;

/**
 * 监听系统事件
 */
public class SystemEventReceiver extends BroadcastReceiver {
	private Handler handler;
	public SystemEventReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// An action not matched below still sends code 0 with a null obj.
			int whatMessage = 0;
			String dataString = null;
			NetworkInfo networkInfo;
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					int type = networkInfo.getType();
					// Wifi mode swaps the mapping: normally mobile gives 100 and wifi 101, while
					// in wifi mode wifi gives 100 and mobile 101.
					if (type == ConnectivityManager.TYPE_WIFI) {
						if (ICGVpnProxyManager.getInstance().isWifiMode()) {
							whatMessage = 100;
						}
						else {
							whatMessage = 101;
						}
					}
					else if (type == ConnectivityManager.TYPE_MOBILE) {
						if (ICGVpnProxyManager.getInstance().isWifiMode()) {
							whatMessage = 101;
						}
						else {
							whatMessage = 100;
						}
					}
					else {
						// Other connected network types send no message at all.
						return;
					}
				}
				else {
					LogUtil.d("监测到无网络");
					whatMessage = 102;
				}
			}
			else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				LogUtil.d("监听到屏幕关闭");
				whatMessage = 104;
			}
			else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				LogUtil.d("监听到屏幕亮起");
				whatMessage = 103;
			}
			else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				LogUtil.d("监听到用户解锁");
				whatMessage = 105;
			}
			else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				LogUtil.d("监听到应用安装：" + intent.getDataString());
				whatMessage = 106;
				// Strips the scheme prefix, so "package:a.b.c" becomes "a.b.c".
				dataString = intent.getDataString().replace("package:", "");
			}
			// With a null handler the event is dropped, and any exception is only logged.
			if (handler != null) {
				Message message = handler.obtainMessage(whatMessage);
				message.obj = dataString;
				message.sendToTarget();
			}
		}
		catch(Exception ex) {
			LogUtil.e("", ex);
		}
	}
}
