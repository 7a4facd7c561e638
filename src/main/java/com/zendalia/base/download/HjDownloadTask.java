/*
 * Downloads an HjDownloadItem's URL into its save path with a GET and continues a partial file.
 * onAddHeaders requests only the missing range. dealWithDownLoad checks the status, appends the
 * body and reports start, progress and then finish or stop to the HjDownloadListener. The item's
 * state field is the stop signal other threads can set, and onExcute marks the item paused when
 * the connection fails.
 */
package com.zendalia.base.download;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.LaunchMode;
import com.zendalia.base.ReqType;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.base.net.HjConnectionManager;
import com.zendalia.base.net.NetworkManager;
import com.zendalia.base.utils.FileUtils;
import com.zendalia.base.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * 下载任务，支持断点续传：已有部分文件时从文件末尾续传。
 * 状态变为 3（暂停）或 7（取消）时停止。
 */
public class HjDownloadTask extends AbstractNetTask {

	/** 两次进度回调的最小间隔 */
	private static final long PROGRESS_INTERVAL = 500;

	private HjDownloadItem mItem;

	private HjDownloadListener mDownloadListener;

	public HjDownloadTask(Context context, HjDownloadItem item, HjDownloadListener listener) {
		super(context, false);
		this.mItem = item;
		this.mDownloadListener = listener;
		netLevel = NetworkManager.HJ_ACCEPT_DOWNLOAD_NET_LEVEL;
	}

	@Override
	protected void onExcute() {
		try {
			HjConnectionManager manager = new HjConnectionManager(getReqType(), getURL());
			// 安装包地址不追加公共参数，也不要求压缩传输（否则保存的是压缩数据）
			manager.setGzipRequest(false);
			manager.dealWithHttpDownLoad(this);
		} catch (Exception e) {
			// 出错后可从通知继续下载
			mItem.setCurrentState(3);
			mListener.onError(ERROR_CONNECT_EXCEPTION, Utils.readExceptionInfo(e));
		}
	}

	@Override
	public void onAddHeaders(HttpURLConnection connection) {
		long localSize = mItem.getLocalFileSize();
		if (localSize > 0) {
			// With 1000 bytes on disk this asks for bytes=1000-; If-Range makes the server send
			// the whole file instead when the stored ETag no longer matches.
			connection.setRequestProperty("Range", "bytes=" + localSize + "-");
			if (!TextUtils.isEmpty(mItem.geteTag())) {
				connection.setRequestProperty("If-Range", mItem.geteTag());
			}
		}
	}

	@Override
	public void getEntity(OutputStream outputStream) {
	}

	public void dealWithDownLoad(HttpURLConnection connection) throws Exception {
		File file = new File(mItem.getSavePath());
		InputStream in = null;
		RandomAccessFile out = null;
		try {
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// 服务器返回整个文件，从头下载
				file.delete();
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				// Any other status throws before the file is touched or onStart is called.
				throw new IOException("HTTP " + code);
			}
			FileUtils.createFile(file);
			int length = connection.getContentLength();
			if (length > 0) {
				// After a 200 the old file was deleted, so the total is the Content-Length alone;
				// without a length (-1) the old total stays.
				mItem.setCurrentFileSize(file.length() + length);
			}
			mItem.seteTag(connection.getHeaderField("ETag"));
			mItem.setCurrentState(1);
			mDownloadListener.onStart(mItem);

			in = connection.getInputStream();
			out = new RandomAccessFile(file, "rw");
			out.seek(file.length());
			byte[] buffer = new byte[8192];
			long last = 0;
			int count;
			// read returns -1 at the end of the stream; a state change made elsewhere ends the
			// loop after the buffer in hand is written.
			while (mItem.getCurrentState() == 1 && (count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				// last starts at 0, so the first buffer always reports; after that there is at
				// most one report per 500 ms.
				if (System.currentTimeMillis() - last > PROGRESS_INTERVAL) {
					last = System.currentTimeMillis();
					mDownloadListener.onProcessing(mItem);
				}
			}
		} finally {
			FileUtils.close(out);
			FileUtils.close(in);
			connection.disconnect();
		}
		// Reached only when nothing was thrown; a cancel (7) ends with no callback here.
		if (mItem.getCurrentState() == 1) {
			mItem.setCurrentState(5);
			mDownloadListener.onFinish(mItem);
		} else if (mItem.getCurrentState() == 3) {
			mDownloadListener.onStop(mItem);
		}
	}

	@Override
	protected ReqType getReqType() {
		return ReqType.Get;
	}

	@Override
	protected String getURL() {
		return mItem.getDownLoadUrl();
	}

	@Override
	public LaunchMode getLaunchMode() {
		return LaunchMode.addnew;
	}

	@Override
	public String getName() {
		return "HjDownloadTask";
	}
}
