/*
 * Fetches an order key from the platform on a background daemon thread while the caller blocks.
 * executeAndWait sets running, starts a thread on run(), and waits on this object until finishTask
 * clears running and notifies. run checks the network, whitelists the resolved API addresses,
 * signs an accessToken and optional orderId query, and posts it. The reply is kept in
 * orderKeyResult, which stays null on any failure.
 */
package com.cn21.flowcon.service;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.flowcon.api.ApiClient;
import com.cn21.flowcon.utils.AppUtil;
import com.cn21.flowcon.utils.LogUtil;

import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * 获取订单KEY
 */
public final class OrderKeyTask implements Runnable {
	private Context context;
	private ICGVpnProxyManager vpnManager;
	private String orderKeyResult;
	private String orderId;
	private volatile boolean running = false;
	private String[] apiIps;
	OrderKeyTask(Context context, ICGVpnProxyManager vpnManager, String orderId) {
		this.context = context;
		this.vpnManager = vpnManager;
		this.orderId = orderId;
	}
	String getOrderKey() {
		return this.orderKeyResult;
	}
	@Override
	public void run() {
		// With no active network, a SocketTimeoutException skips straight to the catch block, so
		// no request is made.
		try {
			// 0、检测网络
			if (!AppUtil.isNetworkActive(context)) {
				// 主动抛出网络访问超时异常，让调用者了解访问异常信息
				throw new SocketTimeoutException();
			}
			// 1、DNS解析综合平台API的IP组成白名单
			resolveApiIps();
			// 2、构造参数发送请求
			ApiClient config = vpnManager.getProxyConfig();
			// apiIps stays null if resolution failed, and addApiWhitelist ignores a null array.
			config.addApiWhitelist(apiIps);
			StringBuilder params = new StringBuilder()
					.append("accessToken=")
					.append(config.getAccessToken());
			// orderId is appended only when it is non-empty.
			if (!TextUtils.isEmpty(orderId)) {
				params.append("&orderId=")
						.append(orderId);
			}
			// 平台地址可由设置cw.flowcon.server指定
			String orderKeyUrl = System.getProperty("cw.flowcon.server", vpnManager.isDebugMode() ?
					"http://203.0.113.10:8185/api/v1/0/" :
					"https://api.example/api/v1/0/") + "getOrderKey.do";
			// The system property cw.flowcon.server overrides the base URL. Otherwise the debug
			// flag picks the base, and "getOrderKey.do" is appended.
			orderKeyResult = AppUtil.requestJson(orderKeyUrl, config.buildSignedQuery(params.toString()));
			LogUtil.d("" + orderKeyResult);
		} catch (Exception ex) {
			LogUtil.e("", ex);
		}
		finally {
			// finally guarantees the blocked caller is released even after an exception.
			finishTask();
		}
	}
	private void resolveApiIps() {
		// Outside debug mode, every resolved address is whitelisted. In debug mode a single fixed
		// entry is used instead.
		if (!vpnManager.isDebugMode()) {
			try {
				InetAddress[] ips = InetAddress.getAllByName("");
				if (ips != null) {
					apiIps = new String[ips.length];
					LogUtil.d("DNS解析出综合平台api的IP地址是：");
					for (int i = 0; i < apiIps.length; i++) {
						apiIps[i] = ips[i].getHostAddress();
						LogUtil.d("->" + apiIps[i]);
					}
				}
			}
			catch (Exception ex) {
				LogUtil.e("", ex);
			}
		}
		else {
			apiIps = new String[1];
			apiIps[0] = "";
			LogUtil.d("DNS解析出综合平台api的IP地址是：" + apiIps[0]);
		}
	}
	synchronized void executeAndWait() {
		running = true;
		// 1、将当前线程置为后台守护进程启动
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		// The caller keeps this object's lock until wait() releases it, so finishTask cannot
		// notify before waiting starts. The loop also guards against spurious wakeups, and an
		// interrupt ends the wait early.
		thread.start();
		// 2、当前线程处于阻塞等待获取相关信息
		while (running) {
			try {
				this.wait();
			} catch (Exception ie) {
				LogUtil.log(ie);
				running = false;
			}
		}
	}
	private synchronized void finishTask() {
		running = false;
		notifyAll();
	}
}
