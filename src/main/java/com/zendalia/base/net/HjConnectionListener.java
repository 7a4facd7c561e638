/*
 * Receives a connection's response code together with its result as a string.
 */
package com.zendalia.base.net;

/**
 * 连接返回的回调
 */
public interface HjConnectionListener {

	void onRecive(int responseCode, String result);
}
