/*
 * Writes to the log under one tag; d is dropped unless the app is debuggable, while w, e and log
 * always write.
 */
package com.cn21.flowcon.utils;

import android.content.Context;
import android.util.Log;

/**
 * 日志工具，调试包才输出调试日志
 */
public class LogUtil {

	private static final String TAG = "FlowCon";

	/**
	 * Stays true until setContext reads the debuggable flag, so d logs before that call.
	 */
	private static boolean debug = true;

	public static void setContext(Context context) {
		debug = AppUtil.isApkDebuggable(context);
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void log(Throwable t) {
		Log.w(TAG, t);
	}
}
