/*
 * Runs the download-success report. createTask builds a DownloadSuccessTask for one package, and
 * finish routes the HTTP result through handleResponse to the listener. A zero result code goes to
 * SuccessResponseParser, which marks the stored report state as 2. Other result codes and HTTP
 * statuses become onFaild calls.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.net.AbstractNetProcessor;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;

public class DownloadSuccessProcessor extends AbstractNetProcessor {
	private Context context;
	private IHjReportSuccessListener listener;
	private String packageName;

	public DownloadSuccessProcessor(Context context, String packageName) {
		this.context = context;
		this.packageName = packageName;
	}

	@Override
	protected boolean canProcess(AbstractTask task) {
		return acceptTask((AbstractNetTask) task);
	}

	@Override
	public void finish(int code, Object response) {
		handleResponse(code, (String) response);
	}

	@Override
	protected AbstractTask createTask() {
		return buildTask();
	}

	/**
	 * The task receives the listener held at this moment, so setListener must be called before the
	 * task is created.
	 */
	protected AbstractNetTask buildTask() {
		return new DownloadSuccessTask(context, false,
				packageName, listener);
	}

	protected boolean acceptTask(AbstractNetTask task) {
		return true;
	}

	@Override
	public void onError(int errorNo, String errorMessage) {
		if (null != listener) {
			listener.onFaild(errorNo, errorMessage);
		}
	}

	public void setListener(IHjReportSuccessListener listener) {
		this.listener = listener;
	}

	public void handleResponse(int http_code, String response) {
		// An empty response ends here with no listener call at all.
		if (TextUtils.isEmpty(response)) {
			// 如果返回为空
			return;
		}
		// This parser is made per response and holds the package name whose stored state it
		// updates.
		ResponseParser<Integer> parser = createParser();
		if (null != listener) {
			if (http_code == 200) {
				try {
					int resultCode = parser.parseResultCode(response);
					if (resultCode == 0) {
						Integer data = parser.parseResponse(context, response);
						listener.onSuccess(data);
					} else {
						ErrorInfo errorInfo = parser.parseError(response);
						listener.onFaild(errorInfo.errorCode,
								errorInfo.errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception while parsing, including one from parseError, is reported as
					// code -1.
					listener.onFaild(-1, "UNKNOW_ERROR");
				}
			} else {
				// For non-200 statuses the raw response body serves as the error message.
				listener.onFaild(http_code, response);
			}
		}
	}

	public ResponseParser<Integer> createParser() {
		return new SuccessResponseParser(packageName);
	}
}
