/*
 * Static helpers over Android system services and one HTTP client: reading the debuggable flag,
 * testing the active network and its type, looking up an installed package, and posting a form
 * body synchronously. The three network checks share getActiveNetwork, and each tests for null
 * before asking about the connection.
 */
package com.cn21.flowcon.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 应用、网络和HTTP请求相关的工具
 */
public class AppUtil {

	/**
	 * One client serves every requestJson call, so connections and threads are pooled across
	 * calls.
	 */
	private static final OkHttpClient HTTP = new OkHttpClient();

	public static boolean isApkDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isNetworkActive(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiNet(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileNet(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * 已安装应用的信息，未安装时返回null
	 */
	public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra metadata; an unknown package throws and the catch turns
			// that into null.
			return context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 以表单POST参数串，返回响应内容
	 */
	public static String requestJson(String url, String params) throws Exception {
		Request request = new Request.Builder().url(url)
				.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), params)).build();
		// execute blocks until the reply arrives, so callers run this off the main thread; the
		// status code is not checked, so an error reply's text is returned as well.
		try (Response response = HTTP.newCall(request).execute()) {
			return response.body().string();
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
