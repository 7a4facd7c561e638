/*
 * Classifies the active connection into the NET_ constants, ordered Wi-Fi 1, 4G 2, 3G 3, 2G 4,
 * unknown 5 and none 6, for comparison against accepted levels such as HJ_ACCEPT_NET_LEVEL.
 * isNetworkConnected answers only whether a connection exists or is being set up.
 */
package com.zendalia.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态管理
 */
public class NetworkManager {

	/**无网络*/
	public static final int NET_NONE = 6;
	/**wifi*/
	public static final int NET_WIFI = 1;
	/**移动或联通4g*/
	public static final int NET_4G = 2;
	/**移动或联通3g*/
	public static final int NET_3G = 3;
	/**移动或联通2g*/
	public static final int NET_2G = 4;
	/**未知网络*/
	public static final int NET_UNKNOWN = 5;

	/**服务器允许连接的网络等级*/
	public static final int HJ_ACCEPT_NET_LEVEL = NET_NONE;
	/**允许下载应用的网络等级*/
	public static int HJ_ACCEPT_DOWNLOAD_NET_LEVEL = NET_NONE;
	
	
	public static int getNetworkType(Context mContext) {
		ConnectivityManager connectivityService = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityService.getActiveNetworkInfo();
		// No active network maps to NET_NONE, the highest value.
		if (networkInfo == null) {
			return NET_NONE;
		}
		// Types other than mobile and Wi-Fi, such as Ethernet, keep 0, which is below every
		// constant and so passes any level check.
		int netType = 0;
		switch (networkInfo.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			netType = getMobileNetClass(networkInfo.getSubtype());
			break;
		case ConnectivityManager.TYPE_WIFI:
			netType = NET_WIFI;
			break;
		}
		return netType;
	}

	/**
	 * 是否已连接上了网络
	 * @param context
	 *            应用上下文环境
	 * @return <ul>
	 *         <li>返回true,已经联网</li>
	 *         <li>返回false,没有联网</li>
	 *         </ul>
	 */
	public static boolean isNetworkConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// A connection still being established already counts as connected.
		return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
	}

	/**
	 * Maps a TelephonyManager subtype to a generation. LTE returns NET_4G (2), and any subtype not
	 * listed, including newer ones, returns NET_UNKNOWN (5).
	 */
	private static int getMobileNetClass(int networkType) {
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NET_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return NET_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NET_4G;
		default:
			return NET_UNKNOWN;
		}
	}
}
