package com.cn21.flowcon.service;

/**
 * 请求状态管理
 */
public final class RequestState {
	public String primaryUrl;
	public String backupUrl;
	public ProxyManager primaryResult;
	public ProxyManager.AppMonitor primaryInfo;
	public ProxyManager.OrderMonitor backupInfo;
	// 最大重试次数
	private final int maxRetries = 3;
	// 当前重试次数
	private int retryCount;

	// 消耗一次重试机会
	public boolean consumeRetry() {
		if (retryCount >= maxRetries) {
			return false;
		}
		retryCount++;
		return true;
	}
}
