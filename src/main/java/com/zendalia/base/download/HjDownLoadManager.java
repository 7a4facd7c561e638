/*
 * Keeps one shared list of download items, loaded from the download database, and restarts each
 * item when the singleton is first built. Each download runs through an HjDownloadProcessor on one
 * shared HjTaskManager. The processor's callbacks write to the database, refresh one system
 * notification per URL and pass events to an optional state listener. When a download finishes,
 * the manager opens the app if its package is installed, or else starts the package installer.
 * installedApp and openApp then report tracker URLs, and openApp drops the item from the list and
 * database once the app is launched.
 */
package com.zendalia.base.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zendalia.base.HjTaskManager;
import com.zendalia.base.download.database.DownloadDBHelper;
import com.zendalia.base.download.database.DownloadDBManager;
import com.zendalia.base.download.listener.HjDownloadStateListener;
import com.zendalia.base.download.receiver.HjDownloadReceiver;
import com.zendalia.base.utils.FileUtils;
import com.zendalia.base.utils.LogUtils;
import com.zendalia.base.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理器
 */
public class HjDownLoadManager {
	private static final String TAG = "HjDownLoadManager";
	/**
	 * The value formatted is already an int, so the pattern gives a whole-number string that
	 * setNotificationBuilder parses back to an int.
	 */
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.##");
	/**
	 * Holds the same rows as the database and is replaced in init by the query result; apart from
	 * init, it is read and changed only inside synchronized methods.
	 */
	private ArrayList<HjDownloadItem> mItems = new ArrayList<HjDownloadItem>();
	private HjDownloadStateListener mDownloadStateListener;
	/**
	 * getInstance overwrites this on every call, so the manager uses the context passed last.
	 */
	private static Context mContext;
	private static HjTaskManager downloadTaskManager;
	/**
	 * init reads mContext, so getInstance must store the context before this runs.
	 */
	private HjDownLoadManager() {
		init();
	}

	private static HjDownLoadManager manager;

	public static HjDownLoadManager getInstance(Context context) {
		// Set before the null check so that the constructor's init can reach the database on first
		// creation.
		mContext = context;
		if (manager == null) {
			synchronized (HjDownLoadManager.class) {
				if (manager == null) {
					manager = new HjDownLoadManager();
				}
			}
		}
		return manager;
	}

	private void init() {
		// Building the singleton can therefore restart downloads and post notifications for every
		// saved item, depending on each item's state.
		mItems = DownloadDBManager.getInstance(mContext).query();
		for (HjDownloadItem item : mItems) {
			start(item);
		}
	}

	/**
	 * 不显示通知直接下载
	 *
	 * @param downLoadUrl
	 *            下载地址
	 * @param savePath
	 *            文件存储路径
	 * @param fileName
	 *            保存文件名
	 * @param descritption
	 *            描述
	 * @param hjDownloadListener
	 *            下载进度监听
	 */
	public void downloadWithOutShow(String downLoadUrl, String savePath,
			String fileName, String descritption, HjDownloadListener hjDownloadListener) {
		// This item is never added to mItems or the database, so it is not restarted by init, and
		// the manager posts no notification for it; progress goes only to the caller's listener.
		HjDownloadItem item = getDownItem(downLoadUrl, savePath, fileName, descritption);
		if (item != null) {
			HjDownloadProcessor processor = new HjDownloadProcessor(mContext, item);
			processor.setTaskManager(getDownloadTaskManager());
			processor.setListener(hjDownloadListener);
			processor.process();
		}
	}

	/**
	 * Returns null when the URL is empty. Otherwise it falls back to the default download
	 * directory and an MD5-of-URL file name, creates the directory and joins the two parts, e.g.
	 * savePath "/sdcard/dl" and fileName "a.apk" give "/sdcard/dl/a.apk".
	 */
	private HjDownloadItem getDownItem(String downLoadUrl, String savePath, String fileName,
			String descritption) {
		if (TextUtils.isEmpty(downLoadUrl)) {
			LogUtils.e(TAG, "downLoadUrl is Empty");
			return null;
		}
		// 如果为空使用默认地址
		if (TextUtils.isEmpty(savePath)) {
			savePath = FileUtils.getDownloadDir();
		}
		// 生成文件夹
		FileUtils.createDirs(savePath);
		// 文件名为空
		if (TextUtils.isEmpty(fileName)) {
			// 使用MD5 文件名
			fileName = Utils.getMD5String(downLoadUrl);
		}

		savePath = savePath + File.separator + fileName;
		HjDownloadItem item = new HjDownloadItem();
		item.setDownLoadUrl(downLoadUrl);
		item.setSavePath(savePath);
		item.setDescription(descritption);
		// 设置为普通下载
		item.setNetType(4);
		return item;
	}

	/**
	 * 创建下载任务管理器
	 */
	private HjTaskManager getDownloadTaskManager() {
		// One task manager, created on first use in normal mode, is shared by every processor
		// started from this class.
		if (downloadTaskManager == null) {
			synchronized (HjDownLoadManager.class) {
				if (downloadTaskManager == null) {
					downloadTaskManager = new HjTaskManager(mContext, HjTaskManager.MOD_NORMAL);
				}
			}
		}
		return downloadTaskManager;
	}

	// =========================下载=================================

	/**
	 * 在线程中进行下载
	 *
	 * @param item
	 *            下载Item
	 */
	public void downloadWithShow(final HjDownloadItem item) {
		// Each call gets a new thread, so the caller does not wait on the synchronized
		// asyncDownload or its database write.
		new Thread(new Runnable() {
			@Override
			public void run() {
				asyncDownload(item);
			}
		}).start();
	}

	/**
	 * 异步下载文件
	 *
	 * @param itemParam
	 *            下载文件
	 */
	public synchronized void asyncDownload(HjDownloadItem itemParam) {
		HjDownloadItem item = itemParam;
		if (item == null || TextUtils.isEmpty(item.getDownLoadUrl())) {
			LogUtils.e(TAG, "downLoadUrl is Empty");
			return;
		}
		// 设置文件路径
		String savePath = FileUtils.getDownloadDir();
		// Any save path set by the caller is replaced: the file is always the download directory
		// plus the MD5 of the URL plus ".apk".
		item.setSavePath(
				savePath + File.separator + Utils.getMD5String(item.getDownLoadUrl()) + ".apk");
		// 生成文件夹
		FileUtils.createDirs(savePath);
		// 判断当前表是否有该下载数据
		int postion = mItems.indexOf(item);
		// 已有该数据
		if (postion != -1) {
			// 取出原有数据
			HjDownloadItem info = mItems.get(postion);
			// 设置点击上报
			info.setClickTracker(item.getClickTracker());
			// 设置下载完成上报
			info.setDownloadedTracker(item.getDownloadedTracker());
			// 设置安装完成上报上报
			info.setInstalledTracker(item.getInstalledTracker());
			// 设置启动上报
			info.setOpenTracker(item.getOpenTracker());
			// 设置网络
			info.setNetType(item.getNetType());
			// The stored item keeps its own state, save path, progress and notification builder;
			// only the trackers and net type come from the new request.
			item = info;
		} else {
			// 插入新的数据
			mItems.add(item);
		}
		try {
			// The item is written for both new and existing entries; a database error is only
			// printed, and the download still starts.
			DownloadDBManager.getInstance(mContext).add(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 下载文件
		start(item);
	}

	/**
	 * 下载任务，包含断点续传和重新下载
	 */
	private void start(HjDownloadItem item) {
		// States 1 and 2 are already running or queued and are left alone. State 5 re-downloads
		// only if the file is gone. State 6 only shows its notification. Any other state, e.g. 3
		// after a pause, goes to download.
		switch (item.getCurrentState()) {
			case 1:
			case 2:
				// 下载中，无操作
				break;
			case 5:
				File file = new File(item.getSavePath());
				if (file.exists()) {
					// 文件已下载，设置为下载完成
					setNotificationBuilder(item);
				} else {
					download(item);
				}
				break;
			case 6:
				setNotificationBuilder(item);
				break;
			default:
				// 直接下载
				download(item);
				break;
		}
	}

	public void download(HjDownloadItem item) {
		// The state is set to 2 and a "waiting" notification is posted before the processor
		// starts, so a second start call for this item does nothing.
		if (item != null) {
			// 设置为等待下载
			item.setCurrentState(2);
			// 更新通知
			setNotificationBuilder(item);
			// 创建下载处理
			HjDownloadProcessor processor = new HjDownloadProcessor(mContext, item);
			// 设置管理器
			processor.setTaskManager(getDownloadTaskManager());
			// 设置下载进度监听
			processor.setListener(new HjDownloadListener() {
				@Override
				public void onStart(HjDownloadItem hjDownItem) {
					// 更新数据库信息
					DownloadDBManager.getInstance(mContext).update(hjDownItem);
					// 设置通知
					setNotificationBuilder(hjDownItem);
					// 回调函数
					if (mDownloadStateListener != null) {
						// The order is database update, notification, listener, then the click
						// tracker report.
						mDownloadStateListener.onDownloadStart(hjDownItem);
					}
					// 开始下载
					onDownloadState(hjDownItem, DownloadDBHelper.CLICK_TRACKER);
				}

				@Override
				public void onProcessing(HjDownloadItem hjDownItem) {
					// 设置下载进度
					setNotificationBuilder(hjDownItem);
					// 设置回调
					if (mDownloadStateListener != null) {
						mDownloadStateListener.onDownloading(hjDownItem);
					}
				}

				@Override
				public void onFinish(HjDownloadItem hjDownItem) {
					setNotificationBuilder(hjDownItem);
					if (mDownloadStateListener != null) {
						mDownloadStateListener.onDownloaded(hjDownItem);
					}
					// If the package is already installed, openApp runs and, on success, deletes
					// the item from the database and list before the update below.
					if (isAppInstalled(hjDownItem.getPackageName(mContext))) {
						// 安装过App自动打开
						openApp(hjDownItem);
					} else {
						// 自动安装App
						installApp(hjDownItem);
					}
					DownloadDBManager.getInstance(mContext).update(hjDownItem);
					onDownloadState(hjDownItem, DownloadDBHelper.DOWNLOADED_TRACKER);
				}

				@Override
				public void onStop(HjDownloadItem hjDownloadItem) {
					setNotificationBuilder(hjDownloadItem);
					if (mDownloadStateListener != null) {
						mDownloadStateListener.onDownloadStop(hjDownloadItem);
					}
					// The stopped state is saved so that init can restart the item on the next
					// launch.
					DownloadDBManager.getInstance(mContext).update(hjDownloadItem);
				}

				@Override
				public void onError(HjDownloadItem hjDownItem, int errorCode, String faieldMsg) {
					if (mDownloadStateListener != null) {
						mDownloadStateListener.onDownloadError(hjDownItem, errorCode, faieldMsg);
					}
					setNotificationBuilder(hjDownItem);
				}
			});
			// 处理下载
			processor.process();
		}
	}

	// ============================公用方法===========================================

	public synchronized HjDownloadItem getDownloadItem(String downloadUrl) {
		// Linear search; the first item with an equal URL wins, and an empty URL or no match gives
		// null.
		if (!TextUtils.isEmpty(downloadUrl)) {
			for (HjDownloadItem item : mItems) {
				if (downloadUrl.equals(item.getDownLoadUrl())) {
					return item;
				}
			}
		}
		return null;
	}

	public synchronized void setNotificationBuilder(HjDownloadItem item) {
		try {
			// Notification.Builder.build needs API 16 (Jelly Bean), so older devices get no
			// notification.
			if (item == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				return;
			}
			Intent downloadIntent = new Intent();
			Intent cancelIntent = new Intent();
			String contentInfo = "";
			String contentText = "";
			String tick = "";
			int max = 0;
			// Uses double division, so a zero total size does not throw. 0/0 casts to 0 and a
			// positive size over 0 casts to Integer.MAX_VALUE. Example: 2,500,000 of 10,000,000
			// gives 25.0, then 25, then "25", then 25.
			int progress = Integer.parseInt(fileDecimalFormat.format((int) (100.0
					* ((double) item.getLocalFileSize() / item.getCurrentFileSize()))));
			// Each state picks the text, ticker and broadcast action a tap sends. Any state
			// outside 1 to 6, such as 7 after cancelDownload, posts nothing.
			switch (item.getCurrentState()) {
				case 2:
					contentText = "等待下载中";
					tick = contentText;
					downloadIntent.setAction(HjDownloadReceiver.ACTION_DOWNLOAD_PUSE);
					break;
				case 1:
					contentText = "点击暂停下载";
					tick = "正在下载";
					// Only the downloading state shows a progress bar; elsewhere max stays 0,
					// which with indeterminate false shows no bar.
					max = 100;
					// Only this text is clamped to 0..100; the bar gets the raw value.
					contentInfo = ((progress > 100) ? 100 : ((progress < 0) ? 0 : progress)) + "%";
					downloadIntent.setAction(HjDownloadReceiver.ACTION_DOWNLOAD_PUSE);
					// Only the downloading state puts an action on the delete (swipe-away) intent;
					// in other states the intent carries just the URL.
					cancelIntent.setAction(HjDownloadReceiver.ACTION_CANCEL_DOWNLOAD);
					break;
				case 3:
					contentText = "点击继续下载";
					tick = "暂停下载";
					downloadIntent.setAction(HjDownloadReceiver.ACTION_DOWNLOAD_CONTINUE);
					break;
				case 4:
					contentText = "点击开始下载";
					tick = "准备开始下载";
					downloadIntent.setAction(HjDownloadReceiver.ACTION_DOWNLOAD_CONTINUE);
					break;
				case 5:
					contentText = "点击安装";
					tick = "下载完成";
					downloadIntent.setAction(HjDownloadReceiver.ACTION_DOWNLOAD_INSTALL);
					break;
				case 6:
					contentText = "点击打开应用";
					tick = "应用安装完成";
					downloadIntent.setAction(HjDownloadReceiver.ACTION_DOWNLOAD_OPEN);
					break;
				default:
					return;
			}
			// The URL is the only identifying value carried by either intent.
			downloadIntent.putExtra(HjDownloadReceiver.DOWNLOAD_URL, item.getDownLoadUrl());
			cancelIntent.putExtra(HjDownloadReceiver.DOWNLOAD_URL, item.getDownLoadUrl());
			// The URL's hashCode is both the request code and, below, the notification id, so each
			// URL has a single notification that every call replaces. FLAG_UPDATE_CURRENT
			// refreshes the extras of an existing matching PendingIntent.
			PendingIntent downloadPendingIntent = PendingIntent.getBroadcast(mContext,
					item.getDownLoadUrl().hashCode(), downloadIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(mContext,
					item.getDownLoadUrl().hashCode(), cancelIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The builder is cached on the item. The icon and the "when" time are set only on
			// first creation; later calls change just the fields that vary by state.
			if (item.getBuilder() == null) {
				item.setBuilder(new Notification.Builder(mContext));
				item.getBuilder().setTicker(tick).setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setWhen(System.currentTimeMillis()).setContentTitle(item.getName())
						.setContentText(contentText).setContentInfo(contentInfo)
						.setDefaults(32)
						.setProgress(max, progress, false)
						.setContentIntent(downloadPendingIntent)
						.setDeleteIntent(cancelPendingIntent);
			} else {
				item.getBuilder().setProgress(max, progress, false)
						.setTicker(tick).setContentText(contentText)
						.setContentIntent(downloadPendingIntent)
						.setDeleteIntent(cancelPendingIntent)
						.setDefaults(32)
						.setContentInfo(contentInfo)
						.setContentTitle(item.getName());
			}
			Notification notification;

			notification = item.getBuilder().build();// 由Builder构造

			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(item.getDownLoadUrl().hashCode(), notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAppInstalled(String packageName) {
		boolean isAppInstalled = false;
		// An empty name gives false without querying; otherwise every installed application is
		// scanned.
		if (!TextUtils.isEmpty(packageName)) {
			final PackageManager packageManager = mContext.getPackageManager();
			List<ApplicationInfo> pinfo = packageManager.getInstalledApplications(0);
			for (ApplicationInfo p : pinfo) {
				if (p.packageName.equals(packageName)) {
					isAppInstalled = true;
					break;
				}
			}
		}
		return isAppInstalled;
	}

	public void puseDownload(HjDownloadItem item) {
		if (item != null) {
			// Only the state changes here; there is no database write or notification update.
			item.setCurrentState(3);
		}
	}

	public void installApp(HjDownloadItem item) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Points a view intent at the saved file with the APK MIME type; if the activity
			// cannot start, the failure is only logged.
			intent.setDataAndType(Uri.parse("file://" + item.getSavePath()),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);
		} catch (Exception e) {
			LogUtils.e(TAG, "自动调起安装界面失败");
			e.printStackTrace();
		}
	}

	public synchronized HjDownloadItem getDownloadItemByPackName(String packName) {
		for (HjDownloadItem item : mItems) {
			if (packName.equals(item.getPackageName(mContext))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * On a match, the item moves to state 6, gets the "installed" notification, notifies the
	 * listener, reports the install tracker, then openApp launches the app and removes the item.
	 */
	public void installedApp(String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			HjDownloadItem item = getDownloadItemByPackName(packageName);
			if (item != null) {
				item.setCurrentState(6);
				// 更新数据
				HjDownLoadManager.getInstance(mContext).setNotificationBuilder(item);
				if (mDownloadStateListener != null) {
					mDownloadStateListener.onInstalled(item);
				}
				onDownloadState(item, DownloadDBHelper.INSTALLED_TRACKER);
				// 打开应用
				HjDownLoadManager.getInstance(mContext).openApp(item);
			} else {
				LogUtils.d(TAG, "用户安装其他应用，或由于安装时间较长等原因导致超过了60分钟");
			}
		}
	}

	public synchronized void openApp(HjDownloadItem item) {
		if (item == null) {
			return;
		}
		try {
			String packName = item.getPackageName(mContext);
			PackageManager packageManager = mContext.getPackageManager();
			// If the package has no launch intent, the first launcher activity found for it is
			// used instead. An empty result makes next() throw, which is caught below, and the
			// item stays tracked.
			Intent intent = packageManager.getLaunchIntentForPackage(packName);
			if (intent == null) {
				Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
				resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				resolveIntent.setPackage(packName);
				List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);
				ResolveInfo ri = apps.iterator().next();
				if (ri != null) {
					packName = ri.activityInfo.packageName;
					String className = ri.activityInfo.name;
					intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(new ComponentName(packName, className));
				}
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			if (mDownloadStateListener != null) {
				mDownloadStateListener.onOpened(item);
			}
			// The open tracker is reported before the row is deleted, so its deleteTracker call
			// runs while the row still exists.
			onDownloadState(item, DownloadDBHelper.OPEN_TRACKER);
			DownloadDBManager.getInstance(mContext).delete(item);
			// After a successful launch the item is no longer tracked in memory or in the
			// database.
			mItems.remove(item);
		} catch (Exception e) {
			LogUtils.d(TAG, "应用启动失败");
			e.printStackTrace();
		}
	}

	public synchronized void cancelDownload(HjDownloadItem item) {
		if (item != null) {
			// State 7 falls into the default branches of start and setNotificationBuilder. The
			// database row and list entry are removed here.
			item.setCurrentState(7);
			// 删除数据库数据
			DownloadDBManager.getInstance(mContext).delete(item);
			mItems.remove(item);
		}
	}

	public void setListener(HjDownloadStateListener listener) {
		this.mDownloadStateListener = listener;
	}

	/**
	 * 回传下载状态
	 */
	public void onDownloadState(HjDownloadItem item, String key) {
		// Nothing is reported while no state listener is set.
		if (item != null && mDownloadStateListener != null) {
			String url = "";
			// An unknown key leaves url empty, so nothing is reported.
			switch (key) {
				// 下载完成接口上报
				case DownloadDBHelper.DOWNLOADED_TRACKER:
					url = item.getDownloadedTracker();
					break;
				// 安装完成接口上报
				case DownloadDBHelper.INSTALLED_TRACKER:
					url = item.getInstalledTracker();
					break;
				// 开始下载接口上报
				case DownloadDBHelper.CLICK_TRACKER:
					url = item.getClickTracker();
					break;
				// 启动接口上报
				case DownloadDBHelper.OPEN_TRACKER:
					url = item.getOpenTracker();
					break;
				default:
					break;
			}
			if (!TextUtils.isEmpty(url)) {
				// After handing the URL to the listener, the tracker is deleted from the database
				// for this item.
				mDownloadStateListener.onDownloadState(url);
				DownloadDBManager.getInstance(mContext).deleteTracker(item,
						key);
			}
		}
	}
}
