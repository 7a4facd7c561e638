/*
 * Per-download callbacks, each passed the item; HjDownloadTask calls onStart, then onProcessing,
 * then onFinish or onStop.
 */
package com.zendalia.base.download;

/**
 * 单个下载任务的进度回调
 */
public interface HjDownloadListener {

	void onStart(HjDownloadItem item);

	void onProcessing(HjDownloadItem item);

	void onFinish(HjDownloadItem item);

	void onStop(HjDownloadItem item);

	void onError(HjDownloadItem item, int errorCode, String errorMsg);
}
