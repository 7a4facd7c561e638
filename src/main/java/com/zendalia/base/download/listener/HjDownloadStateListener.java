/*
 * Callbacks for a download manager covering an item's whole course, from start through
 * downloading, stop or error to install and open, plus a tracker URL to report.
 */
package com.zendalia.base.download.listener;

import com.zendalia.base.download.HjDownloadItem;

/**
 * 下载管理器的状态回调
 */
public interface HjDownloadStateListener {

	void onDownloadStart(HjDownloadItem item);

	void onDownloading(HjDownloadItem item);

	void onDownloaded(HjDownloadItem item);

	void onDownloadStop(HjDownloadItem item);

	void onDownloadError(HjDownloadItem item, int errorCode, String errorMsg);

	void onInstalled(HjDownloadItem item);

	void onOpened(HjDownloadItem item);

	/**
	 * @param trackerUrl 需要上报的跟踪链接
	 */
	void onDownloadState(String trackerUrl);
}
