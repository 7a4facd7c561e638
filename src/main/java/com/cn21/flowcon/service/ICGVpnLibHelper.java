package com.cn21.flowcon.service;

import android.os.ParcelFileDescriptor;

import com.cn21.flowcon.utils.LogUtil;

import java.util.HashMap;

/**
 * VPN的Native代码的辅助类
 */
public final class ICGVpnLibHelper {
	// native代码
	static {
		System.loadLibrary("");
	}
	/**
	 * 启动并运行VPN隧道
	 * @param nativeFileDescriptor native文件描述符
	 * @param mtu MTU
	 * @param vpnIpAddress VPN网络的IP地址
	 * @param vpnNetMask VPN网络的网络掩码
	 * @param socksServerAddress SOCKS服务器地址
	 * @param udpServerAddress UDP服务器地址
	 * @param udpTransparentDNS 是否使用UDP透明DNS（1是，0否）
	 */
	private native static int runVpn(int nativeFileDescriptor, int mtu, String vpnIpAddress, String vpnNetMask, String socksServerAddress, String udpServerAddress, int udpTransparentDNS);
	// 停止VPN隧道
	private native static void stopVpn();
	
	private static volatile boolean vpnRunning = false;
	private static Thread vpnThread = null;
	private static HashMap<String, String> socksPortMap = null;
	private static HashMap<String, String> udpIdMap = null;

	/**
	 * 当前VPN是否正在运行中
	 */
	public static boolean isRunning() {
		return vpnRunning;
	}
	
	/**
	 * 运行VPN隧道的启动代码
	 * @param vpnManager VPN代理管理器
	 * @param vpnInterfaceFileDescriptor VPN接口的文件描述符
	 * @param vpnInterfaceMTU MTU
	 * @param vpnIpAddress VPN网络的IP地址
	 * @param vpnNetMask VPN网络的网络掩码
	 * @param socksServerAddress SOCKS服务器地址
	 * @param udpServerAddress UDP服务器地址
	 * @param udpTransparentDNS 是否使用UDP透明DNS
	 */
	public static synchronized void start(final ICGVpnProxyManager vpnManager, final ParcelFileDescriptor vpnInterfaceFileDescriptor, final int vpnInterfaceMTU, final String vpnIpAddress, final String vpnNetMask, final String socksServerAddress, final String udpServerAddress, final boolean udpTransparentDNS) {
		if (vpnRunning) {
			LogUtil.d("");
		}
		else {
			if (socksPortMap ==  null) {
				socksPortMap = new HashMap<String, String>();
			}
			if (udpIdMap ==  null) {
				udpIdMap = new HashMap<String, String>();
			}
			
			vpnRunning = true;
			vpnThread = new Thread(new Runnable() {
				@Override
				public void run() {
					LogUtil.d("");
					try {
						if (vpnInterfaceFileDescriptor != null) {
							runVpn(
									vpnInterfaceFileDescriptor.detachFd(),
									vpnInterfaceMTU,
									vpnIpAddress,
									vpnNetMask,
									socksServerAddress,
									udpServerAddress,
									udpTransparentDNS ? 1 : 0);
						}
					} catch (Exception ex) {
						LogUtil.e("", ex);
						if (vpnManager != null) {
							vpnManager.reportExceptionCode(ICGVpnProxyManager.EXCEPTION_CODE_UNKNOWN);
						}
					}
					finally {
						synchronized (ICGVpnLibHelper.class) {
							vpnRunning = false;
							socksPortMap.clear();
							udpIdMap.clear();
						}
					}
				}
			});
			vpnThread.setDaemon(true);
			vpnThread.start();
		}
	}
	
	/**
	 * 停止VPN隧道
	 */
	public static synchronized void stop() {
		if (vpnRunning) {
			LogUtil.d("");
			stopVpn();
			vpnThread = null;
		}
	}
	/**
	 * 将SOCKS客户端的访问映射到目的端口
	 * @param visitorPort
	 * @param serverPort
	 */
	public static synchronized void recordTunVisitPort(int visitorPort, int serverPort) {
		if (visitorPort <= 0) {
			socksPortMap.remove(Integer.toString(serverPort));
		}
		else {
			socksPortMap.put(Integer.toString(serverPort), Integer.toString(visitorPort));
		}
	}
	/**
	 * 将特定UDP指向目的端口
	 * @param visitorPort 指向的源端口
	 * @param udpId UDP的ID
	 */
	public static synchronized void recordTunUdpID(int visitorPort, int udpId) {
		if (visitorPort <= 0) {
			udpIdMap.remove(Integer.toString(udpId));
		}
		else {
			LogUtil.d("添加指定udp的ID与源端口的映射：" + visitorPort + "-" + udpId);
			udpIdMap.put(Integer.toString(udpId), Integer.toString(visitorPort));
		}
	}
	/**
	 * 根据本地SOCKS端口查找对应的TUN虚拟网络端口
	 * @param serverPort
	 */
	public static synchronized String findTunByLocalPort(String serverPort) {
		return socksPortMap != null ? socksPortMap.get(serverPort) : null;
	}
	/**
	 * 根据本地UDP的ID查找对应的TUN虚拟端口
	 * @param udpId UDP的ID
	 */
	public static synchronized String findTunByUdpId(String udpId) {
		return udpIdMap != null ? udpIdMap.get(udpId) : null;
	}
	/**
	 * 输出来自于VPN的native代码日志
	 * @param level 日志级别
	 * @param logger 日志输出者
	 * @param logMessage 日志消息
	 */
	public static void logVpn(String level, String logger, String logMessage) {
		LogUtil.w(level + "(" + logger + "): " + logMessage);
	}
}
