/*
 * Builds one HjDownloadTask from its item and the listener it holds at that time. finish ignores
 * results, and onError forwards the code and message to that listener together with the item.
 */
package com.zendalia.base.download;

import android.content.Context;

import com.zendalia.base.AbstractProcessor;

/**
 * 下载一个文件。进度和结果由 HjDownloadTask 直接回调 HjDownloadListener，
 * 网络检查和连接的错误经 onError 转给它。
 */
public class HjDownloadProcessor extends AbstractProcessor<HjDownloadTask, Object> {

	private HjDownloadItem mItem;

	private HjDownloadListener mListener;

	public HjDownloadProcessor(Context context, HjDownloadItem item) {
		this.mContext = context;
		this.mItem = item;
	}

	public void setListener(HjDownloadListener listener) {
		this.mListener = listener;
	}

	@Override
	protected HjDownloadTask createTask() {
		return new HjDownloadTask(mContext, mItem, mListener);
	}

	@Override
	public void finish(int code, Object result) {
	}

	@Override
	public void onError(int code, String msg) {
		// Without a listener the error is dropped.
		if (mListener != null) {
			mListener.onError(mItem, code, msg);
		}
	}
}
