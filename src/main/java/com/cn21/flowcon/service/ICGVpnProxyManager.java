/*
 * Runs a per-app VPN proxy. A single process-wide manager holds the API client settings, the
 * snapshot of orders and apps, and a shared state observable, and turns service state changes and
 * system events into a coarse stage that it reports through local broadcasts. Public
 * configuration-dependent methods throw IllegalArgumentException until init has run. The VPN
 * service registers as an observer, after which the manager keeps a soft reference to it and a
 * cached thread pool exists. Tunnel code maps each TCP or UDP flow to an app uid, then to a
 * RequestState of app and order monitors used for credentials and usage results.
 */
package com.cn21.flowcon.service;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cn21.flowcon.api.ApiClient;
import com.cn21.flowcon.api.ApiResponse;
import com.cn21.flowcon.api.Pair;
import com.cn21.flowcon.utils.AppUtil;
import com.cn21.flowcon.utils.LogUtil;
import com.cn21.flowcon.utils.Md5Hex;

import java.lang.ref.SoftReference;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements Observer so that it receives changes of its own stateMonitor in update, alongside any
 * observers added through registerObserver.
 */
public final class ICGVpnProxyManager implements Observer {

	/*VPN服务状态，系统环境发生变化通知，监听这个广播*/
	public static final String ACTION_VPN_STAGE = "com.cn21.flowcon.vpn.state.action";

	/*VPN服务授权广播，监听这个广播*/
	public static final String ACTION_VPN_AUTHORIZE = "com.cn21.flowcon.vpn.authorize.action";

	/*流量使用广播，监听这个广播*/
	public static final String ACTION_VPN_FLOW = "com.cn21.flowcon.vpn.flow.action";

	/*VPN服务异常广播，监听这个广播*/
	public static final String ACTION_VPN_EXCEPTION = "com.cn21.flowcon.vpn.exception.action";

	/*订单异常广播，监听这个广播*/
	public static final String ACTION_VPN_ORDER = "com.cn21.flowcon.vpn.order.action";

	/*用于判断手机号是否是本机号码*/
	public static final int MOBILE_FALSE = 0;/*不是对应的手机号*/
	/**
	 * Return values of checkLocalMobile.
	 */
	public static final int MOBILE_TRUE = 1;/*是对应的手机号*/
	public static final int MOBILE_UNKNOWN = 2;/*无法判断是否是对应的手机号*/

	/**
	 * Stage values computed by refreshManagerStage and sent under DATA_VPN_STAGE in
	 * ACTION_VPN_STAGE broadcasts.
	 */
	public static final int FC_STAGE_OPEN = 5;/*VPN服务已开启*/
	public static final int FC_STAGE_CLOSE = 6;/*VPN服务用户已关闭*/
	public static final int FC_STAGE_NO_ORDER = 3;/*本地无订单*/
	public static final int FC_STAGE_NO_NET = 1;/*本地无可用网络*/
	public static final int FC_STAGE_WIFI = 4;/*当前网络是WIFI网络，关闭当前系统的WIFI才能启用代理*/

	/**
	 * Bundle extra keys for the broadcasts above; the order broadcast carries the order id, order
	 * status, app package, app name and exception reason.
	 */
	public static final String DATA_VPN_ORDER_ID = "vpn_data_order_id";
	public static final String DATA_VPN_ORDER_STATUS = "vpn_data_order_status";
	public static final String DATA_VPN_MONTH_REMAIN = "vpn_data_month_remain";
	public static final String DATA_VPN_DAY_USED = "vpn_data_day_used";
	public static final String DATA_VPN_APP_PACKAGE = "vpn_data_app_package";
	public static final String DATA_VPN_APP_NAME = "vpn_data_app_name";
	public static final String DATA_VPN_FLOW_LIST = "vpn_data_flow_list";
	public static final String DATA_VPN_AUTH_INTENT = "vpn_data_auth_intent";
	public static final String DATA_VPN_STAGE = "vpn_data_stage";
	public static final String DATA_VPN_MESSAGE = "vpn_data_message";
	public static final String DATA_VPN_EXCEPTION = "vpn_data_exception";

	public static final String ENCODING = "UTF-8";
	/**
	 * Created lazily by getInstance and never replaced afterwards.
	 */
	private static ICGVpnProxyManager instance = null;

	/**
	 * VPN连接异常代码--未知
	 */
	public static final String EXCEPTION_CODE_UNKNOWN = "10000";

	/**
	 * VPN连接异常代码--连接准备过程中发生异常
	 */
	public static final String EXCEPTION_CODE_PREPARE = "10001";

	/**
	 * VPN连接异常代码--连接建立过程中发生异常
	 */
	public static final String EXCEPTION_CODE_ESTABLISH = "10002";

	/**
	 * VPN连接异常代码--连接被保护过程中发生异常
	 */
	public static final String EXCEPTION_CODE_PROTECT = "10003";

	/**
	 * VPN连接异常代码--本地连接转发异常
	 */
	public static final String EXCEPTION_CODE_CONNECT = "10004";

	/**
	 * VPN连接异常代码--其它过程中发生异常
	 */
	public static final String EXCEPTION_CODE_OTHER = "10005";

	/**
	 * VPN连接异常代码--订单探测过程中发生异常
	 */
	public static final String EXCEPTION_CODE_ORDER = "10006";

	/**
	 * VPN连接异常代码--订单冻结探测失败
	 */
	public static final String EXCEPTION_CODE_FROZEN = "10007";

	/**
	 * VPN连接异常代码--订单流量不足，无权源
	 */
	public static final String EXCEPTION_CODE_OCCUPANCY = "10008";

	/**
	 * VPN连接异常代码--子账号会话过期
	 */
	public static final String EXCEPTION_CODE_USER = "10009";

	/**
	 * VPN连接异常代码--其它地方导致VPN无权源
	 */
	public static final String EXCEPTION_CODE_REMOVED = "10010";

	/**
	 * VPN连接异常代码--代理组件启动失败
	 */
	public static final String EXCEPTION_CODE_FAIL = "10011";

	/**
	 * Synchronized so that concurrent first calls share one instance; the instance has no context
	 * yet, so init must follow before the guarded methods are used.
	 */
	public static synchronized ICGVpnProxyManager getInstance() {
		if (instance == null) {
			instance = new ICGVpnProxyManager();
		}
		return instance;
	}

	/**
	 * Resolves a local port to a uid string; its debug mode follows proxyConfig's debug flag, set
	 * in init.
	 */
	private ProcNetUidFinder uidFinder = new ProcNetUidFinder();
	/**
	 * Stays null until init, and that null check is how the public methods detect a missing init.
	 */
	private ApiClient proxyConfig;
	/**
	 * Shared state read by every stage, task and broadcast decision here; values used are 0
	 * closed, 1 close requested, 2 service registered, 3 and 4 exception.
	 */
	private ObservableState stateMonitor;
	/**
	 * Created when state 2 is observed and shut down on state 0; executeTask uses it only while it
	 * is non-null and the state is 2 or 3.
	 */
	private ExecutorService executor;

	private Context context;
	private String packageName;
	/**
	 * Cached FC_STAGE_* value; it is recomputed only in states 0, 2 and 3, so it keeps its last
	 * value during states 1 and 4.
	 */
	private int managerStage;
	private SystemEventReceiver connectivityReceiver;
	private SystemEventReceiver packageReceiver;
	private Handler handler = new ManagerHandler(this);
	/**
	 * Records that the user wants the VPN on, so restartVpnIfNeeded can start it again once the
	 * stage becomes FC_STAGE_CLOSE.
	 */
	private boolean vpnWanted;
	/**
	 * Volatile because tunnel threads read it while order requests replace or refresh it; it is
	 * null until the first successful order request.
	 */
	private volatile ProxyManager monitorSnapshot;

	/**
	 * Set when the service registers and cleared on state 0; being soft, it can also read back as
	 * null while the service is still alive.
	 */
	private SoftReference<ICGVpnService> serviceRef;

	/**
	 * The manager observes its own state first, and starts in FC_STAGE_NO_ORDER because no order
	 * snapshot exists yet.
	 */
	private ICGVpnProxyManager() {
		stateMonitor = new ObservableState();
		stateMonitor.addObserver(this);
		managerStage = FC_STAGE_NO_ORDER;
	}

	/**
	 * Same as the six-argument init with Wi-Fi mode off.
	 */
	public void init(Context context, String appId, String appSecret, String vpnName, int broadcastDelay) {
		this.init(context, appId, appSecret, vpnName, broadcastDelay, false);
	}

	public void init(Context context, String appId, String appSecret, String vpnName, int broadcastDelay, boolean isWifiMode) {
		// Validation happens before any field changes, so a failed call leaves earlier settings
		// intact; the message mentions only context although empty credentials also throw.
		if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
			throw new IllegalArgumentException("init ICGVpnProxyManager error, context is null");
		}
		// Keeping only the application context stops the long-lived singleton from holding an
		// Activity.
		if (context instanceof Application) {
			this.context = context;
		} else {
			this.context = context.getApplicationContext();
		}
		packageName = context.getPackageName();

		// Credentials and Wi-Fi mode are fixed by the first init; later calls keep them but still
		// update the VPN name, delay and debug flag.
		if (proxyConfig == null) {
			proxyConfig = new ApiClient(appId, appSecret);
			proxyConfig.setWifiMode(isWifiMode);
		}

		/*VPN接口名*/
		proxyConfig.setVpnName(vpnName);

		/*用于统计流量的广播上报间隔*/
		if (broadcastDelay > 0) {
			// Non-positive delays keep the current value; a delay of zero or less makes
			// applyOrderUsage broadcast flow on every usage record.
			proxyConfig.setBroadcastDelay(broadcastDelay);
		}

		/*判断当前应用是否可调试*/
		proxyConfig.setDebug(AppUtil.isApkDebuggable(context));

		uidFinder.setDebugMode(proxyConfig.isDebug());

		LogUtil.setContext(context);
		// Each receiver field is checked before registering, so calling init again does not
		// register twice.
		registerReceivers(this.context);
	}

	/**
	 * The given IPs go to proxyConfig's IP list; findTcpMonitorGroup and findUdpMonitorGroup
	 * return no group for them, so they are not proxied.
	 */
	public void addBlackList(String... ip) {
		if (proxyConfig == null) {
			throw new IllegalArgumentException("ICGVpnProxyManager not init");
		}
		proxyConfig.addIpWhitelist(ip);
	}

	/**
	 * Blocks until OrderKeyTask finishes and returns its raw JSON whatever the parse result, so
	 * callers can inspect it themselves.
	 */
	public String requestOrdersData(String accessToken) {
		if (proxyConfig == null) {
			throw new IllegalArgumentException("ICGVpnProxyManager not init");
		}
		proxyConfig.setAccessToken(accessToken);
		OrderKeyTask task = new OrderKeyTask(getContext(), this, null);
		task.executeAndWait();
		String keyJson = task.getOrderKey();
		ApiResponse response = new ApiResponse(keyJson, false);
		// On an expired session the VPN is stopped and the snapshot is left unchanged.
		if (response.isSessionExpired()) {
			stopAgentVpn();
		} else if (!response.isParseFailed()) {
			// A new snapshot counts as active, so a running service is asked to close after the
			// first load; on a refresh the result of refreshOrders decides.
			boolean wasActive = true;
			if (monitorSnapshot == null) {
				monitorSnapshot = new ProxyManager(getContext(), response.getDetailArray());
			} else {
				wasActive = monitorSnapshot.refreshOrders(getContext(), response.getDetailArray(), null);
			}
			// Order presence may have changed, for example turning FC_STAGE_NO_ORDER into
			// FC_STAGE_CLOSE, so the stage is recomputed before it is tested.
			refreshManagerStage();
			if (managerStage == FC_STAGE_OPEN && wasActive) {
				/*状态1：请求关闭当前VPN服务*/
				this.stateMonitor.setState(1);
			}
		}
		return keyJson;
	}

	/**
	 * Does nothing when the service has not registered or its soft reference was cleared.
	 */
	public void startForeground(int id, Notification notification) {
		LogUtil.d("设置vpn服务为前台模式：" + id);
		ICGVpnService service = serviceRef == null ? null : serviceRef.get();
		if (service != null) {
			service.startForeground(id, notification);
		}
	}

	public int getManagerStage() {
		return managerStage;
	}

	public boolean isWifiMode() {
		return proxyConfig != null && proxyConfig.isWifiMode();
	}

	public boolean isDebugMode() {
		// Reports debug as true before init.
		return proxyConfig == null ? true : proxyConfig.isDebug();
	}

	public String getVpnName() {
		return proxyConfig != null ? proxyConfig.getVpnName() : null;
	}

	/**
	 * Only FC_STAGE_CLOSE actually starts the service; the other stages only record or clear the
	 * wish to run.
	 */
	public void beginAgentVpn() {
		if (proxyConfig == null) {
			throw new IllegalArgumentException("ICGVpnProxyManager not init");
		}
		if (managerStage == FC_STAGE_OPEN) {
			LogUtil.d("当前vpn服务已经是开启中，不做任何处理");
		} else if (managerStage == FC_STAGE_CLOSE) {
			// vpnWanted becomes false when authorization had to be requested or the start failed.
			setVpnWanted(startVpnService());
		} else if (managerStage == FC_STAGE_NO_NET || managerStage == FC_STAGE_WIFI) {
			LogUtil.d("尝试打开vpn，当前网络状态不支持");
			// The wish is kept so that a later message 100 restarts the VPN once the stage becomes
			// FC_STAGE_CLOSE.
			setVpnWanted(true);
		} else if (managerStage == FC_STAGE_NO_ORDER) {
			setVpnWanted(false);
		}
	}

	/**
	 * The wish is cleared before closing so that the state 0 that follows does not restart the
	 * service in restartVpnIfNeeded.
	 */
	public void stopAgentVpn() {
		if (proxyConfig == null) {
			throw new IllegalArgumentException("ICGVpnProxyManager not init");
		}
		setVpnWanted(false);
		if (managerStage == FC_STAGE_OPEN) {
			this.stateMonitor.setState(1);
		}
	}

	public int checkLocalMobile(String mobileNumber) {
		if (proxyConfig == null) {
			throw new IllegalArgumentException("ICGVpnProxyManager not init");
		}
		// Null or empty local number gives MOBILE_UNKNOWN; otherwise the strings must match
		// exactly, so the same number written in another format gives MOBILE_FALSE.
		String localNumber = proxyConfig.checkLocalNumber();
		if (TextUtils.isEmpty(localNumber)) {
			return MOBILE_UNKNOWN;
		} else if (TextUtils.equals(localNumber, mobileNumber)) {
			return MOBILE_TRUE;
		} else {
			return MOBILE_FALSE;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// The stage is refreshed before any branch so each broadcast carries the stage for the new
		// state.
		if (observable instanceof ObservableState) {
			refreshManagerStage();
			int newState = ((ObservableState) observable).getState();
			LogUtil.d("代理管理类当前主题状态更改：" + newState);
			if (newState == 2) {
				if (executor == null) {
					executor = Executors.newCachedThreadPool();
				}
			} else if (newState == 3) {
				this.broadcastStage(managerStage, null);
			} else if (newState == 0) {
				/*状态0：VPN服务已关闭*/
				serviceRef = null;
				if (executor != null) {
					executor.shutdownNow();
					executor = null;
				}
				// When the restart succeeds, the closed stage is not broadcast.
				if (!restartVpnIfNeeded()) {
					this.broadcastStage(managerStage, data == null ? null : data.toString());
				}
			} else if (newState == 4) {
				/*状态4：发生异常*/
				setVpnWanted(false);
				// Without a live service nothing else moves the state to closed, so it goes
				// straight to 0 instead of 1.
				if (serviceRef == null || serviceRef.get() == null) {
					/*因为VPN服务还没开启就发生异常，所以直接设置为关闭状态*/
					LogUtil.d("因为VPN服务还没开启就发生异常，所以直接设置为关闭状态");
					stateMonitor.setStateAndNotify(0, data);
				} else {
					this.stateMonitor.setStateAndNotify(1, data);
				}
				// A null code is reported as EXCEPTION_CODE_UNKNOWN, and the broadcast is posted
				// to the main thread after the state change.
				this.broadcastException(data == null ? EXCEPTION_CODE_UNKNOWN : data.toString());
			}
		}
	}

	ApiClient getProxyConfig() {
		return proxyConfig;
	}

	/**
	 * Any observer is added, but only the VPN service becomes the service reference and moves the
	 * state to 2, which update uses to create the executor and configureTunnel requires.
	 */
	void registerObserver(Observer observer) {
		if (observer != null) {
			stateMonitor.addObserver(observer);
			if (observer instanceof ICGVpnService) {
				ICGVpnService service = (ICGVpnService) observer;
				this.serviceRef = new SoftReference<ICGVpnService>(service);
				/*状态2：VPN服务已注册*/
				stateMonitor.setState(2);
			}
		}
	}

	void unregisterObserver(Observer observer) {
		if (stateMonitor != null && observer != null) {
			stateMonitor.deleteObserver(observer);
		}
	}

	/*注册广播接收器*/
	void registerReceivers(Context context) {
		// Registered on the context passed in, which init supplies as the application context.
		if (connectivityReceiver == null) {
			connectivityReceiver = new SystemEventReceiver(handler);
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			context.registerReceiver(connectivityReceiver, filter);
		}
		if (packageReceiver == null) {
			packageReceiver = new SystemEventReceiver(handler);
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			// The package scheme is needed for package-added broadcasts to match this filter.
			filter.addDataScheme("package");
			context.registerReceiver(packageReceiver, filter);
		}
	}

	/*看系统是否有订单*/
	private boolean hasOrders() {
		// False until requestOrdersData has built a snapshot.
		return monitorSnapshot != null && monitorSnapshot.hasOrders();
	}

	/*是否需要重新启动VPN*/
	private boolean restartVpnIfNeeded() {
		boolean retval = false;
		// Restarts only from FC_STAGE_CLOSE, meaning orders exist, the network is up and its type
		// is allowed.
		if (managerStage == FC_STAGE_CLOSE && isVpnWanted()) {
			retval = startVpnService();
			// A start that needs authorization returns false and clears the wish, so the
			// authorization broadcast is not repeated on each connectivity message.
			setVpnWanted(retval);
		}
		return retval;
	}

	private boolean isVpnWanted() {
		return vpnWanted;
	}

	private void setVpnWanted(boolean vpnWanted) {
		this.vpnWanted = vpnWanted;
	}

	/*根据服务状态和网络环境刷新代理状态*/
	private void refreshManagerStage() {
		// Checks run in order: orders, active network, network type. For example, with orders, an
		// active Wi-Fi network and Wi-Fi mode off, the stage becomes FC_STAGE_WIFI.
		if (stateMonitor.getState() == 0) {
			if (!hasOrders()) {
				managerStage = FC_STAGE_NO_ORDER;
			} else if (!AppUtil.isNetworkActive(getContext())) {
				managerStage = FC_STAGE_NO_NET;
			} else if (isNetworkDisallowed(getContext())) {
				managerStage = FC_STAGE_WIFI;
			} else {
				managerStage = FC_STAGE_CLOSE;
			}
		} else if (stateMonitor.getState() == 3
				|| stateMonitor.getState() == 2) {
			managerStage = FC_STAGE_OPEN;
		}
		LogUtil.d("代理管理类当前代理状态更改：" + managerStage);
	}

	/*向平台请求更新订单信息*/
	boolean requestOrderUpdate(RequestState monitorGroup) {
		// Returns true when an update is already running or a request was made, and false when the
		// group is incomplete or consumeRetry refuses.
		boolean retval = true;
		if (monitorGroup != null && monitorGroup.monitorSnapshot != null
				&& monitorGroup.orderMonitor != null) {
			LogUtil.d("代理管理类向平台请求更新订单：" + monitorGroup.orderId + "的代理信息");
			if (monitorGroup.orderMonitor.isUpdating()) {
				return retval;
			}
			if (monitorGroup.consumeRetry()) {
				// Marked before the blocking task so that concurrent callers return early at the
				// isUpdating check.
				monitorGroup.orderMonitor.markUpdating();
				OrderKeyTask task = new OrderKeyTask(getContext(), this, monitorGroup.orderId);
				task.executeAndWait();
				String keyJson = task.getOrderKey();
				ApiResponse response = new ApiResponse(keyJson, false);
				// On an expired session the updating mark is cleared here. Otherwise refreshOrders
				// receives the new details for this order id.
				if (response.isSessionExpired()) {
					reportExceptionCode(ICGVpnProxyManager.EXCEPTION_CODE_USER);
					monitorGroup.orderMonitor.finishUpdate();
				} else {
					monitorGroup.monitorSnapshot.refreshOrders(getContext(), response.getDetailArray(), monitorGroup.orderId);
				}
			} else {
				retval = false;
			}
		} else {
			retval = false;
		}
		return retval;
	}

	/**
	 * VpnService.protect keeps the socket's traffic outside the tunnel; without a live service the
	 * socket is left unprotected and false is returned.
	 */
	boolean protectSocket(Socket so) {
		ICGVpnService service = (serviceRef == null) ? null : serviceRef.get();
		if (service != null) {
			return service.protect(so);
		} else {
			return false;
		}
	}

	boolean protectDatagramSocket(DatagramSocket so) {
		ICGVpnService service = (serviceRef == null) ? null : serviceRef.get();
		if (service != null) {
			return service.protect(so);
		} else {
			return false;
		}
	}

	boolean isOwnApiConnection(String appPackage, String destHost) {
		// True only for this app's own package and a destination that proxyConfig whitelists as the
		// platform API, which is then reached directly.
		return TextUtils.equals(packageName, appPackage)
				&& proxyConfig != null && proxyConfig.isApiWhitelisted(destHost);
	}

	/*根据请求的监听组合生成对应的认证信息*/
	Pair<String, String> buildProxyCredential(RequestState monitorGroup, String destIP, int destPort) {
		Pair<String, String> auth = null;
		if (monitorGroup != null && monitorGroup.appMonitor != null && monitorGroup.orderMonitor != null
				&& monitorGroup.orderMonitor.waitForUpdate()) {
			/*用户名为订单号和包名，密码为订单号、密钥和目标地址的摘要*/
			auth = new Pair<String, String>();
			auth.first = monitorGroup.orderId + "|" + monitorGroup.appMonitor.getPackageName();
			String digest = monitorGroup.orderId + "|" + monitorGroup.orderMonitor.getKey() + "|" + destIP;
			auth.second = Md5Hex.md5(digest);
		}
		return auth;
	}

	/*根据传输层连接查找这个连接的监听组合信息*/
	RequestState findTcpMonitorGroup(int tun2SocksPort, String destIP, int destPort) {
		RequestState monitorGroup = null;
		// Listed destinations return null with no lookup, and a null proxyConfig means no
		// destination is listed.
		if ((proxyConfig == null) || (!proxyConfig.isIpWhitelisted(destIP))) {
			String log = "TCP->需要访问的目标地址：" + destIP + "，" + destPort + "，tun2socks转发端口：" + tun2SocksPort;
			// Maps the tun2socks port back to the app's local source port, whose uid is then
			// looked up.
			String localPort = ICGVpnLibHelper.findTunByLocalPort(Integer.toString(tun2SocksPort));
			if (localPort != null) {
				String uid = uidFinder.findUidTcp(localPort);
				if (uid != null) {
					LogUtil.d(log + "，源端口：" + localPort + "，uid:" + uid);
					monitorGroup = findMonitorGroup(uid);
				} else {
					LogUtil.d(log + "，查到映射的源端口：" + localPort + "，但是查找不到uid");
				}
			} else {
				LogUtil.d(log + "，查不到映射的源端口");
			}
		} else {
			LogUtil.d("TCP->" + destIP + "在黑名单中，不走代理");
		}
		return monitorGroup;
	}

	/*根据传输层连接查找这个连接的监听组合信息*/
	RequestState findUdpMonitorGroup(int tun2SocksPort, String destIP, int destPort) {
		RequestState monitorGroup = null;
		if ((proxyConfig == null) || (!proxyConfig.isIpWhitelisted(destIP))) {
			String log = "UDP->需要访问的目标地址：" + destIP + "，" + destPort + "，tun2socks封装的连接的connid：" + tun2SocksPort;
			// For UDP the tun2socks value is a connection id, not a port, so a different lookup is
			// used.
			String localPort = ICGVpnLibHelper.findTunByUdpId(Integer.toString(tun2SocksPort));
			if (localPort != null) {
				String uid = uidFinder.findUidUdp(localPort);
				if (uid != null) {
					monitorGroup = findMonitorGroup(uid);
				} else {
					LogUtil.d(log + "，查到映射的源端口：" + localPort + "，但是查找不到uid");
				}
			} else {
				LogUtil.d(log + "，查不到映射的源端口");
			}
		} else {
			LogUtil.d("UDP->" + destIP + "在黑名单中，不走代理");
		}
		return monitorGroup;
	}

	private RequestState findMonitorGroup(String uid) {
		RequestState monitorGroup = null;
		if (monitorSnapshot != null) {
			ProxyManager.AppMonitor appMonitor = monitorSnapshot.getAppMonitor(uid);
			if (appMonitor != null) {
				ProxyManager.OrderMonitor orderMonitor = monitorSnapshot.getOrderMonitor(appMonitor.getOrderId());
				// Only orders with status 3 get a group.
				if (orderMonitor != null && orderMonitor.getStatus() == 3) {
					// Each lookup builds a new group bound to the snapshot current at that moment,
					// which later refreshes and status updates then use.
					monitorGroup = new RequestState();
					monitorGroup.appUid = uid;
					monitorGroup.orderId = appMonitor.getOrderId();
					monitorGroup.monitorSnapshot = monitorSnapshot;
					monitorGroup.appMonitor = appMonitor;
					monitorGroup.orderMonitor = orderMonitor;
				} else {
					LogUtil.d("找不到对应的订单监控组合：" + uid);
				}
			} else {
				LogUtil.d("找不到对应的应用监控组合：" + uid);
			}
		}
		return (monitorGroup);
	}

	/*主机发生异常*/
	void reportExceptionCode(String exceptionCode) {
		// Errors are escalated to state 4 only while the service is registered or running;
		// otherwise they are dropped.
		if (stateMonitor.getState() == 3
				|| stateMonitor.getState() == 2) {
			stateMonitor.setStateAndNotify(4, exceptionCode);
		} else {
			/*当前服务正在关闭或已关闭，所以不需要处理意外错误*/
			LogUtil.d("代理管理类当前正在关闭或已关闭，所以不需要处理意外错误");
		}
	}

	/*订单使用异常，广播通知应用*/
	void postExceptionBroadcast(final RequestState monitorGroup, final String reason) {
		// An empty reason does nothing at all.
		if (!TextUtils.isEmpty(reason)) {
			/*清除订单的代理信息*/
			if (monitorGroup != null && monitorGroup.orderMonitor != null) {
				// Proxy info is cleared at once on the calling thread, keeping the status, while
				// the broadcast itself is posted to the main thread.
				monitorGroup.orderMonitor.setProxyInfo(monitorGroup.orderMonitor
						.getStatus(), null, null, null);
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						Context context = getContext();
						if (context != null && monitorGroup != null) {
							if (monitorGroup.appMonitor != null && monitorGroup.orderMonitor != null) {
								/*没有广播过的话，提醒应用订单异常*/
								if (!monitorGroup.appMonitor.isNotified()) {
									LogUtil.d(monitorGroup.appMonitor.getAppName() + "专属流量使用异常：" + reason);
									Bundle extras = new Bundle();
									extras.putString(DATA_VPN_ORDER_ID, monitorGroup.orderId);
									extras.putInt(DATA_VPN_ORDER_STATUS, monitorGroup.orderMonitor.getStatus());
									extras.putString(DATA_VPN_APP_PACKAGE, monitorGroup.appMonitor.getPackageName());
									extras.putString(DATA_VPN_APP_NAME, monitorGroup.appMonitor.getAppName());
									extras.putString(ICGVpnProxyManager.DATA_VPN_EXCEPTION, reason);
									broadcastAction(ICGVpnProxyManager.ACTION_VPN_ORDER, extras);
									monitorGroup.appMonitor.setNotified(true);
								} else {
									LogUtil.d(monitorGroup.appMonitor.getAppName() + "专属流量已经广播过异常信息");
								}
							}
						}
					} catch (Exception e) {
						LogUtil.log(e);
					}
				}
			});
		}
	}

	/**
	 * Adds the allowed apps only in state 2, returning false otherwise so the caller can tell the
	 * builder was left unconfigured.
	 */
	boolean configureTunnel(VpnService.Builder builder) {
		boolean configured = false;
		if (monitorSnapshot != null && stateMonitor.getState() == 2) {
			monitorSnapshot.allowVpnApps(builder);
			configured = true;
		}
		return (configured);
	}

	/**
	 * Sends only when exportUsedApps returns true; failures are logged, not thrown.
	 */
	void broadcastFlowStats() {
		/*准备广播用的数据*/
		try {
			Bundle bundle = new Bundle();
			if (monitorSnapshot != null
					&& monitorSnapshot.exportUsedApps(bundle, DATA_VPN_FLOW_LIST)) {
				broadcastAction(ICGVpnProxyManager.ACTION_VPN_FLOW, bundle);
			}
		} catch (Exception ex) {
			LogUtil.e("本地流量统计广播失败", ex);
		}
	}

	void applyOrderUsage(ProxyManager.OrderMonitor monitorInfo, ProxyManager.AppMonitor appMonitor, String appKey) {
		if (monitorSnapshot != null) {
			/*一级监听器里记录流量的使用信息*/
			monitorSnapshot.recordUsedApp(monitorInfo, appMonitor, appKey);
			// With a delay of zero or less, flow is broadcast after every usage record; otherwise
			// it is not sent from here.
			if (proxyConfig != null && proxyConfig.getBroadcastDelay() <= 0) {
				broadcastFlowStats();
			}
		}
	}

	void applyOrderResult(RequestState monitorGroup, SocksUtil.OrderResult usedStat) {
		if (monitorGroup != null && monitorGroup.orderMonitor != null &&
				usedStat != null && usedStat.flowStatus >= 0) {
			LogUtil.d("应用uid（" + monitorGroup.appUid + ")对应的订单(" + monitorGroup.orderId + "）" +
					"->日使用量：" + usedStat.remainFlow + "，订单剩余量：" + usedStat.usedFlow + "，公司剩余流量:" + usedStat.totalFlow
					+ "，订单状态：" + usedStat.flowStatus);
			monitorGroup.orderMonitor.setUsedFlow(usedStat.remainFlow);
			monitorGroup.orderMonitor.setRemainFlow(usedStat.usedFlow);
			if (monitorGroup.monitorSnapshot != null) {
				// The status goes through the group's snapshot, and usage is then recorded on the
				// current snapshot.
				monitorGroup.monitorSnapshot.updateOrderStatus(monitorGroup.orderId, usedStat.flowStatus);
			}
			applyOrderUsage(monitorGroup.orderMonitor, monitorGroup.appMonitor, monitorGroup.appUid);
		}
	}

	/**
	 * Returns false when the service is not registered or running, the executor is null, or
	 * execute throws.
	 */
	boolean executeTask(Runnable task) {
		try {
			/*VPN服务开启中才执行任务*/
			if ((stateMonitor.getState() == 3 || stateMonitor.getState() == 2)
					&& executor != null) {
				executor.execute(task);
				return true;
			}
		} catch (Exception e) {
			LogUtil.e("代理管理类线程池运行任务失败：", e);
		}
		return false;
	}

	/**
	 * A null code sends nothing; the broadcast is posted to the main-thread handler.
	 */
	private void broadcastException(final String exception) {
		if (exception != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Bundle bundle = new Bundle();
					bundle.putString(DATA_VPN_EXCEPTION, exception);
					ICGVpnProxyManager.this.broadcastAction(ACTION_VPN_EXCEPTION, bundle);
				}
			});

		}
	}

	private boolean startVpnService() {
		try {
			Context context = getContext();
			// VpnService.prepare returns null once the user has authorized this app; otherwise its
			// intent is broadcast for the app to launch, and false is returned.
			Intent prepare = ICGVpnService.prepare(context);
			if (prepare == null) {
				/*已经授权的话直接拉起VPN服务*/
				context.startService(new Intent(context, ICGVpnService.class));
				return (true);
			} else {
				LogUtil.d("开启VPN服务需要用户授权");
				Bundle data = new Bundle();
				data.putParcelable(DATA_VPN_AUTH_INTENT, prepare);
				broadcastAction(ACTION_VPN_AUTHORIZE, data);
			}
		} catch (Exception e) {
			LogUtil.e("打开VPN服务失败", e);
			// A failure to prepare or start is reported as state 4 with EXCEPTION_CODE_PREPARE.
			stateMonitor.setStateAndNotify(4,
					EXCEPTION_CODE_PREPARE);
		}
		return (false);
	}

	private Context getContext() {
		return context;
	}

	/*广播当前最新代理信息*/
	private void broadcastStage(int stage, String message) {
		/*准备广播用的数据*/
		Bundle bundle = new Bundle();
		bundle.putInt(DATA_VPN_STAGE, stage);
		// The message may be null, for example for stage broadcasts from system events.
		bundle.putString(DATA_VPN_MESSAGE, message);
		/*发送广播*/
		broadcastAction(ICGVpnProxyManager.ACTION_VPN_STAGE, bundle);
	}

	/*发送广播*/
	private void broadcastAction(String action, Bundle data) {
		Context context = getContext();
		if (context != null) {
			Intent intent = new Intent(action);
			if (data != null) {
				intent.putExtras(data);
			}
			// Local broadcasts reach only receivers in this process, and nothing is sent before
			// init sets the context.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/*处理广播接收器转发的系统事件*/
	private void dispatchMessage(Message message) {
		LogUtil.d("代理管理类接收到消息：" + message.what);
		// Codes come from SystemEventReceiver through the handler. Code 100 tries a restart when
		// not open, 101 and 102 request a close when open, and 106 rebinds one app.
		switch (message.what) {
		case 100:
			refreshManagerStage();
			if (managerStage != FC_STAGE_OPEN && !restartVpnIfNeeded()) {
				broadcastStage(managerStage, null);
			}
			break;
		case 101:
		case 102:
			refreshManagerStage();
			if (managerStage == FC_STAGE_OPEN) {
				// While open, the service is asked to close; otherwise the new stage is broadcast.
				this.stateMonitor.setState(1);
			} else {
				this.broadcastStage(managerStage, null);
			}
			break;
		case 106:
			if (monitorSnapshot != null) {
				// The message object must be the app key string, or the cast throws.
				String appKey = (String) message.obj;
				boolean bindingChanged = monitorSnapshot.updateAppBinding(getContext(), appKey);
				if (managerStage == FC_STAGE_OPEN && bindingChanged) {
					this.stateMonitor.setState(1);
				}
			}
			break;
		default:
			break;
		}
	}

	private boolean isNetworkDisallowed(Context context) {
		// Normal mode disallows Wi-Fi networks, while Wi-Fi mode disallows mobile networks.
		if (!isWifiMode()) {
			return AppUtil.isWifiNet(context);
		} else {
			return AppUtil.isMobileNet(context);
		}
	}

	/**
	 * Static, with a soft reference, so the main-looper handler does not hold the manager
	 * strongly.
	 */
	private static class ManagerHandler extends Handler {

		private SoftReference<ICGVpnProxyManager> manager;

		ManagerHandler(ICGVpnProxyManager manager) {
			super(Looper.getMainLooper());
			this.manager = new SoftReference<ICGVpnProxyManager>(manager);
		}

		@Override
		public void handleMessage(Message msg) {
			ICGVpnProxyManager mgr = manager.get();
			// Messages that arrive after the manager was collected are dropped.
			if (mgr != null) {
				mgr.dispatchMessage(msg);
			}
		}
	}
}
