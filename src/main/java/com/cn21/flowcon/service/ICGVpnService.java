/*
 * Android VPN service that submits a setup task to the proxy manager's executor when started. The
 * task picks a private address and a free SOCKS port, establishes the tun interface, then starts a
 * SocksListener and the native tunnel through ICGVpnLibHelper. The service observes the manager's
 * ObservableState: state 1 tears the tunnel down and stops the service, and onDestroy sets state
 * 0. When broadcastDelay is positive, a HandlerThread broadcasts flow stats every broadcastDelay
 * seconds. A partial wake lock is held from onCreate until onDestroy.
 */
package com.cn21.flowcon.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.cn21.flowcon.api.ApiClient;
import com.cn21.flowcon.utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Observable;
import java.util.Observer;

/**
 * VPN服务本身，该类由Android直接管理
 */
public class ICGVpnService extends VpnService implements Observer {
	private NetworkAddressUtil.PrivateAddressCandidate vpnAddress;
	private ApiClient apiConfig;
	private SocksListener socksServer;
	private ParcelFileDescriptor tunFd;
	private VpnSetupTask setupTask;
	private ObservableState stateMonitor;
	private ICGVpnProxyManager proxyManager;
	private HandlerThread workerThread;
	private Handler workerHandler;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Runs on the proxy manager's executor, and every failure inside it is reported through
	 * reportExceptionCode instead of being thrown.
	 */
	private class VpnSetupTask implements Runnable {
		@Override
		public void run() {
			try {
				// 选取本地VPN地址
				vpnAddress = NetworkAddressUtil.selectPrivateAddress();
				LogUtil.d("VPN服务创建中，本地端口地址：" + vpnAddress.ipAddress);
				// 再检测是否有可用的SOCKS端口
				int socksServerPort = NetworkAddressUtil.findAvailablePort(1080, 10);
				if (socksServerPort == 0) {
					throw new Exception("获取本地合适端口失败");
				}
				// 设置VPN服务
				VpnService.Builder vpnServiceBuilder = new VpnService.Builder();
				vpnServiceBuilder
						.setSession(proxyManager.getVpnName() == null ?
								ICGVpnService.this.getPackageName() : proxyManager.getVpnName())
						.setMtu(1500)
						.addAddress(vpnAddress.ipAddress, vpnAddress.prefixLength)
						.addRoute("0.0.0.0", 0);
				// The tunnel is established only if the manager accepts the builder configuration,
				// and a null descriptor from establish counts as a failure.
				if (proxyManager.configureTunnel(vpnServiceBuilder)) {
					tunFd = vpnServiceBuilder.establish();
					if (tunFd == null) {
						throw new Exception("");
					}
					startVpnTunnel(vpnAddress, socksServerPort);
				}
				else {
					throw new Exception("配置可代理应用失败");
				}
			} catch (Exception ex) {
				LogUtil.e("VPN服务初始配置过程发生异常", ex);
				proxyManager.reportExceptionCode("");
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d("");
		// 先注册广播接收
		proxyManager = ICGVpnProxyManager.getInstance();
		// Receivers are registered before observing state, and the config read here decides how
		// onStartCommand behaves.
		proxyManager.registerReceivers(this);
		// 注册为状态观察者：状态2，管理类建线程池
		proxyManager.registerObserver(this);
		apiConfig = proxyManager.getProxyConfig();
		acquireWakeLock();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d("");
		// Without a config, no setup runs and START_NOT_STICKY keeps the system from restarting
		// the service.
		int result = Service.START_STICKY;
		if (apiConfig != null) {
			// Repeated start commands do not resubmit setup while a task reference is kept.
			registerSetupTask();
			if ( apiConfig.getBroadcastDelay() > 0 ) {
				startWorker();
			}
		}
		else {
			result = Service.START_NOT_STICKY;
		}

		return result;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d("");
		// Teardown order: close the tun descriptor, stop the heartbeat, send one last stats
		// broadcast, stop observing, then mark state 0.
		socksServer = null;
		setupTask = null;
		closeTunFd();
		stopWorker();
		proxyManager.broadcastFlowStats();
		proxyManager.unregisterObserver(this);
		// stateMonitor is only set after the first update callback, so before that no terminal
		// state is published.
		if (stateMonitor != null) {
			// 0: 已终止
			stateMonitor.setState(0);
			stateMonitor = null;
		}
		releaseWakeLock();
	}
	@Override
	public void onTaskRemoved (Intent rootIntent) {
		LogUtil.d("VPN服务onTaskRemoved");
		proxyManager.reportExceptionCode("");
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * 解除绑定后不调用onRebind
	 */
	@Override
	public boolean onUnbind (Intent intent) {
		LogUtil.d("VPN服务unbind");
		// Returning false means onRebind is not called for later binds.
		return false;
	}
	@Override
	public void onRevoke() {
		LogUtil.d("");
		proxyManager.reportExceptionCode("");
	}
	
	/**
	 * 观察状态更新
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof ObservableState) {
			// The first ObservableState seen is cached and used by startVpnTunnel and onDestroy.
			if (stateMonitor == null) {
				stateMonitor = (ObservableState) observable;
			}
			// 1: 停止中
			if (stateMonitor.getState() == 1) {
				// State 1 stops the tunnel first, then stopSelf leads on to onDestroy.
				LogUtil.d("");
				stopTunnel();
				stopSelf();
			}
		}
	}
	
	// 获取wakelock，保持cpu工作
	@SuppressLint("Wakelock")
	private void acquireWakeLock() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			if (!wakeLock.isHeld()) {
				LogUtil.d("vpn wake lock acquire");
				wakeLock.acquire();
			}
		} catch (Exception e) {
			LogUtil.e("", e);
		}
	}

	/**
	 * stopForeground(true) also removes any foreground notification.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		stopForeground(true);
	}

	// 提交VPN配置任务
	private void registerSetupTask() {
		// setupTask is cleared in stopTunnel and onDestroy, which allows a new setup after a stop.
		if (setupTask == null) {
			setupTask = new VpnSetupTask();
			proxyManager.executeTask(setupTask);
		}
	}
	/**
	 * 停止隧道
	 */
	private void stopTunnel() {
		if (socksServer != null) {
			socksServer.stop();
			socksServer = null;
		}
		setupTask = null;
		ICGVpnLibHelper.stop();
	}
	
	private void startWorker() {
		if (workerThread == null) {
			workerThread = new HandlerThread(getPackageName());
			workerThread.start();
			workerHandler = new Handler(workerThread.getLooper());
			// A delay of 0 sends the first stats broadcast at once, and each run then schedules
			// the next one.
			scheduleHeartbeat(0);
		}
	}
	
	private void stopWorker() {
		if (workerThread != null) {
			// Pending heartbeats are removed before quitting, so none runs after stop.
			workerHandler.removeCallbacksAndMessages(null);
			workerThread.quit();
			workerThread = null;
			workerHandler = null;
		}
	}
	
	private void scheduleHeartbeat(int delay) {
		// The handler is null after stopWorker, so rescheduling ends there. The delay is re-read
		// from apiConfig each cycle, so a value of 5 posts after 5000 ms.
		if (workerHandler != null) {
			workerHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					proxyManager.broadcastFlowStats();
					scheduleHeartbeat(apiConfig.getBroadcastDelay());
				}
			}, delay * 1000);
		}
	}
	
	/**
	 * 关闭当前的VPN描述符文件
	 */
	void closeTunFd() {
		// Idempotent, because the field is nulled after closing, and a close error is only logged.
		if (tunFd != null) {
			try {
				tunFd.close();
			} catch (IOException e) {
				LogUtil.e("", e);
			}
			tunFd = null;
		}
	}
	
	/**
	 * 启动SOCKS的VPN隧道服务
	 * @param privateIpAddress
	 * @param localServerPort
	 * @throws Exception
	 */
	private void startVpnTunnel(
			NetworkAddressUtil.PrivateAddressCandidate privateIpAddress,
			int localServerPort) throws Exception {
		// 2: 启动中
		if (stateMonitor != null && stateMonitor.getState() == 2) {
			// 1、启动SOCKS代理隧道
			if (socksServer == null) {
				// This only runs in state 2, and otherwise the established tun descriptor is left
				// unused. Next the state becomes 3 and the native tunnel starts on its own thread
				// with MTU 1500, matching the builder, and the SOCKS port passed as a string.
				LogUtil.d("");
				socksServer = new SocksListener(proxyManager, new InetSocketAddress(localServerPort));
				proxyManager.registerObserver(socksServer);
			}
			// 修改为运行状态
			stateMonitor.setState(3);
			
			// 2、启动Native的VPN隧道代理，虚拟路由重定向到这个隧道
			ICGVpnLibHelper.start(
					proxyManager,
					tunFd,
					1500,
					privateIpAddress.router,
					"",
					"" + localServerPort,
					"",
					true);
		}
	}
}
