/*
 * Holds per-request state: app uid, order id, monitor references and a bounded retry counter.
 */
package com.cn21.flowcon.service;

/**
 * 请求状态管理
 */
public final class RequestState {
	public String appUid;
	public String orderId;
	public ProxyManager monitorSnapshot;
	public ProxyManager.AppMonitor appMonitor;
	public ProxyManager.OrderMonitor orderMonitor;
	// 最大重试次数
	private final int maxRetries = 3;
	// 当前重试次数
	private int retryCount;

	// 消耗一次重试机会
	public boolean consumeRetry() {
		// Allows three retries: calls one to three return true, and the fourth and later return
		// false.
		if (retryCount >= maxRetries) {
			return false;
		}
		retryCount++;
		return true;
	}
}
