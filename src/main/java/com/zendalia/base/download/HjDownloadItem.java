/*
 * Carries one download's settings and progress between the download classes: URL, save path,
 * display text, package name, network type, state code, total size, expiry, ETag, tracker URLs and
 * a notification builder. HjDownloadTask reads the URL, path and ETag and writes back the state,
 * total size and ETag. The bytes already saved are measured from the file itself rather than
 * stored. equals and hashCode use the URL alone, so items with the same URL collapse into one in
 * sets and maps.
 */
package com.zendalia.base.download;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.File;

/**
 * 下载项。下载地址是它的标识（数据库主键），equals 只比较下载地址。
 * 状态：1 下载中，2 等待下载，3 暂停，4 准备下载，5 下载完成，6 已安装，7 已取消
 */
public class HjDownloadItem {

	/** 默认有效期 60 分钟 */
	private static final long DEFAULT_EXPIRATION_TIME = 60 * 60 * 1000;

	private String downLoadUrl;
	private String savePath;
	private String name;
	private String description;
	private String packageName;
	private int netType;
	/**
	 * HjDownloadTask reads this before every buffer it copies, so setting 3 or 7 from elsewhere
	 * stops a running download.
	 */
	private int currentState;
	/**
	 * HjDownloadTask sets this to the bytes on disk plus the response's Content-Length, e.g. 300 +
	 * 700 = 1000.
	 */
	private long currentFileSize;
	private long expirationTime = DEFAULT_EXPIRATION_TIME;
	/**
	 * Stored from each response and sent back as If-Range on resume; null when the server sent no
	 * ETag.
	 */
	private String eTag;
	private String clickTracker;
	private String downloadedTracker;
	private String installedTracker;
	private String openTracker;
	private Notification.Builder builder;

	public String getDownLoadUrl() {
		return downLoadUrl;
	}

	public void setDownLoadUrl(String downLoadUrl) {
		this.downLoadUrl = downLoadUrl;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 没有记录包名时（如从数据库恢复的下载项）从已下载的安装包中读取
	 */
	public String getPackageName(Context context) {
		// The archive is parsed only while no name is held. A name that is found is cached, while
		// an unreadable archive leaves the field empty, so the next call tries again.
		if (TextUtils.isEmpty(packageName)) {
			PackageInfo info = context.getPackageManager().getPackageArchiveInfo(savePath, 0);
			if (info != null) {
				packageName = info.packageName;
			}
		}
		return packageName;
	}

	public int getNetType() {
		return netType;
	}

	public void setNetType(int netType) {
		this.netType = netType;
	}

	public int getCurrentState() {
		return currentState;
	}

	public void setCurrentState(int currentState) {
		this.currentState = currentState;
	}

	/** 文件总大小 */
	public long getCurrentFileSize() {
		return currentFileSize;
	}

	public void setCurrentFileSize(long currentFileSize) {
		this.currentFileSize = currentFileSize;
	}

	/** 已下载到本地的大小 */
	public long getLocalFileSize() {
		// A missing file also reports length 0.
		return TextUtils.isEmpty(savePath) ? 0 : new File(savePath).length();
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public String getClickTracker() {
		return clickTracker;
	}

	public void setClickTracker(String clickTracker) {
		this.clickTracker = clickTracker;
	}

	public String getDownloadedTracker() {
		return downloadedTracker;
	}

	public void setDownloadedTracker(String downloadedTracker) {
		this.downloadedTracker = downloadedTracker;
	}

	public String getInstalledTracker() {
		return installedTracker;
	}

	public void setInstalledTracker(String installedTracker) {
		this.installedTracker = installedTracker;
	}

	public String getOpenTracker() {
		return openTracker;
	}

	public void setOpenTracker(String openTracker) {
		this.openTracker = openTracker;
	}

	public Notification.Builder getBuilder() {
		return builder;
	}

	public void setBuilder(Notification.Builder builder) {
		this.builder = builder;
	}

	@Override
	public boolean equals(Object o) {
		// TextUtils.equals treats two null URLs as equal, which matches hashCode giving 0 for
		// null.
		return o instanceof HjDownloadItem && TextUtils.equals(downLoadUrl, ((HjDownloadItem) o).downLoadUrl);
	}

	@Override
	public int hashCode() {
		return downLoadUrl == null ? 0 : downLoadUrl.hashCode();
	}
}
