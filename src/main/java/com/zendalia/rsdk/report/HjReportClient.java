/*
 * Wraps a process-wide reporting client. The first getInstance call registers the download and
 * package-install broadcast receivers and a crash handler. initWithAppIdAndChannelId stores the
 * app credentials, and init then asks DexManager to run its tasks and build the HjSDKInterface
 * proxy. Each report, download and recommend-list method checks its arguments and the proxy, then
 * forwards to the proxy, so calls made before init or after release do nothing. release tears down
 * the proxy and install receiver and clears the singleton and the shared map, so a later
 * getInstance builds a fresh client.
 */
package com.zendalia.rsdk.report;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zendalia.base.download.receiver.HjDownloadReceiver;
import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.crashreport.CrashHandler;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.inner.AbstractDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.raw.listener.IHjRequestRecommendListListener;
import com.zendalia.rsdk.report.raw.receiver.ReportInstallReceiver;
import com.zendalia.rsdk.sdkdexloader.HjSDKInterface;
import com.zendalia.rsdk.sdkdexloader.manager.DexManager;
import com.zendalia.rsdk.sdkutils.ReportVersionInfo;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class HjReportClient {

	private static final String TAG = "HjReportClient";
	private static HjReportClient sHjReportClient = null;
	/**
	 * Static and shared by the whole process: each constructor run replaces it with an empty map
	 * and release sets it to null, so code reading it after release must handle null.
	 */
	public static ConcurrentHashMap<String, String> map = null;
	/**
	 * Process-wide environment value, 2 until changeEnvironment overwrites it; it is not tied to
	 * any one instance.
	 */
	public static int ENVIRONMENT = 2;
	// 上下文
	private Context mContext = null;
	// 本地 SDK 容器的客户端接口
	private HjSDKInterface mContentTransactionProxy = null;
	// 安装完成上报的广播接收器
	private ReportInstallReceiver mInstallReceiver = new ReportInstallReceiver();

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	private HjReportClient(Context context) {
		// 初始化成员变量
		mContext = context.getApplicationContext();
		// 初始化 Map
		map = new ConcurrentHashMap<String, String>();
		// 注册下载相关的广播接收器
		HjDownloadReceiver.registerReceiver(mContext);
		// ACTION_PACKAGE_ADDED broadcasts carry a package: URI, so without the "package" data
		// scheme the filter would match none of them.
		IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		installFilter.addDataScheme("package");
		// Registered on the application context so it lives with the process rather than an
		// Activity; release unregisters this same receiver object.
		mContext.registerReceiver(mInstallReceiver, installFilter);
		CrashHandler.install(mContext);
		LogUtils.d(TAG, "Nimbus Data SDK Version:1.1.1");
	}

	/**
	 * 获取实例
	 * 
	 * @param context
	 * @return
	 */
	public static HjReportClient getInstance(Context context) {
		// The lock is taken only while no instance exists, and the second check inside it stops
		// two racing threads from each building a client and registering the receivers twice. The
		// context matters only on the call that creates the instance; later calls ignore it.
		if (sHjReportClient == null) {
			synchronized (HjReportClient.class) {
				if (sHjReportClient == null) {
					sHjReportClient = new HjReportClient(context);
				}
			}
		}
		return sHjReportClient;
	}

	/**
	 * 
	 * 启动数据分析sdk
	 * 
	 */
	private void init() {
		// runTasks runs on every init, but the proxy is built only once, so a second
		// initWithAppIdAndChannelId call reruns the tasks and keeps the existing proxy.
		LogUtils.d(TAG, "===========HjReportClient init=============");
		// 启动任务
		DexManager.getInstance(mContext).runTasks();
		// 初始化客户端接口
		if (mContentTransactionProxy == null) {
			mContentTransactionProxy = DexManager.getInstance(mContext)
					.createSdkInterface();
			mContentTransactionProxy.init(mContext);
		}
	}

	/**
	 * Unlike init, this builds and initialises a new proxy even when one already exists, and runs
	 * no DexManager tasks.
	 */
	public void setProxy() {
		mContentTransactionProxy = DexManager.getInstance(mContext)
				.createSdkInterface();
		mContentTransactionProxy.init(mContext);
	}

	/**
	 * 
	 * 关闭数据分析sdk
	 * 
	 */
	public void release() {
		// The proxy is released and nulled first so the forwarding methods on this instance stop
		// reaching it.
		if (mContentTransactionProxy != null) {
			mContentTransactionProxy.onRelase();
			mContentTransactionProxy = null;
		}
		mContext.unregisterReceiver(mInstallReceiver);
		// Clearing the singleton lets the next getInstance run the constructor again, which
		// re-registers the receivers and creates a new map.
		releaseStaticSingleInstance();
		map = null;
		LogUtils.d(TAG, "==========HjReportClient close==========");
	}

	/**
	 * 清空内存单例
	 */
	private static void releaseStaticSingleInstance() {
		sHjReportClient = null;
	}

	/**
	 * 
	 * 开启数据分析sdk
	 * 
	 * @param appId
	 *            分配的appId
	 * @param channelId
	 *            渠道id
	 * @param secret
	 *            分配的秘钥
	 */
	public void initWithAppIdAndChannelId(String appId, String channelId,
			String secret) {
		// appId and channelId must be non-empty, but an empty secret is accepted and only null is
		// rejected. On rejection nothing is stored and init does not run, so the report methods
		// remain no-ops.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channelId)
				|| secret == null) {
			return;
		}
		ReportVersionInfo.APP_ID = appId;
		ReportVersionInfo.CHANNEL_ID = channelId;
		SdkUtils.SECRET = secret;

		init();
	}

	/**
	 * 切换环境
	 * 
	 * @param environment
	 *            环境
	 */
	public void changeEnvironment(int environment) {
		ENVIRONMENT = environment;
	}

	/**
	 * 曝光上报
	 * 
	 * @param set
	 *            包名
	 * @param listener
	 *            数据上报回调接口
	 */
	public void reportExposure(HashSet<String> set,
			IHjReportListener listener) {
		// An empty set is treated the same as a missing one.
		if (set == null || set.size() <= 0 || mContentTransactionProxy == null
				|| listener == null)
			return;
		mContentTransactionProxy.reportExposure(set, listener);
	}

	/**
	 * 数据上报
	 * 
	 * @param bean
	 *            数据bean
	 * @param listener
	 *            数据上报回调接口
	 */
	public void reportDownloadStart(HjDownloadBean bean,
			final IHjDownloadListener listener) {
		if (bean == null || mContentTransactionProxy == null
				|| listener == null)
			return;

		mContentTransactionProxy.reportDownloadStart(bean, listener);
	}

	/**
	 * 下载完成上报
	 * 
	 * @param packageName
	 *            apk包名
	 * @param listener
	 *            上报监听
	 */
	public void reportDownloadSuccess(String packageName,
			IHjReportSuccessListener listener) {
		if (TextUtils.isEmpty(packageName) || mContentTransactionProxy == null
				|| listener == null)
			return;

		mContentTransactionProxy.reportDownloadSuccess(packageName, listener);
	}

	/**
	 * 上报安装成功
	 * 
	 * @param packageName
	 * @param listener
	 */
	public void reportInstall(String packageName,
			IHjReportSuccessListener listener) {
		if (TextUtils.isEmpty(packageName) || mContentTransactionProxy == null
				|| listener == null)
			return;

		mContentTransactionProxy.reportInstall(packageName, listener);
	}

	/**
	 * 下载应用
	 * 
	 * @param bean
	 *            数据bean
	 * @param downloadListener
	 *            下载回调接口
	 */
	public void downloadItemWithShow(HjDownloadBean bean,
			AbstractDownloadListener downloadListener) {
		// The download listener may be null here, unlike the report methods, which return early
		// without a listener.
		if (bean == null || mContentTransactionProxy == null)
			return;

		mContentTransactionProxy.downloadItemWithShow(bean, downloadListener);
	}

	/**
	 * 请求推荐列表
	 * 
	 * @param pageNumber
	 *            页码
	 */
	public void requestRecommendList(int pageNumber,
			IHjRequestRecommendListListener listener) {
		// pageNumber is passed through to the proxy without any range check.
		if (listener == null || mContentTransactionProxy == null)
			return;

		mContentTransactionProxy.requestRecommendList(pageNumber, listener);
	}
}
