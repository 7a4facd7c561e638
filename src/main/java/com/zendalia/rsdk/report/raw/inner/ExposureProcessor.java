/*
 * Runs the exposure report for a set of package names. createTask builds an ExposureTask, finish
 * passes the HTTP result to handleResponse, and ExposureParser fills HjReportClient.map before the
 * listener hears the outcome. The class also clears the shared SdkUtils.isExprosure flag that
 * DownloadStartTask waits on.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.net.AbstractNetProcessor;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.raw.listener.IHjReportListener;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.util.HashSet;
import java.util.List;

public class ExposureProcessor extends AbstractNetProcessor {
	private Context context;
	private IHjReportListener listener;
	private HashSet<String> packageNames;

	public ExposureProcessor(Context context, HashSet<String> packageNames) {
		this.context = context;
		this.packageNames = packageNames;
	}

	@Override
	public void finish(int code, Object response) {
		handleResponse(code, (String) response);
	}

	@Override
	protected AbstractTask createTask() {
		return buildTask();
	}

	protected AbstractNetTask buildTask() {
		return new ExposureTask(context, false, packageNames);
	}

	@Override
	public void onError(int errorNo, String errorMessage) {
		if (null != listener) {
			// The flag is cleared here only when a listener is set.
			SdkUtils.isExprosure = false;
			listener.onFaild(errorNo, errorMessage);
		}
	}

	public void setListener(IHjReportListener listener) {
		this.listener = listener;
	}

	public void handleResponse(int http_code, String response) {
		// An empty response returns before the flag is cleared, so a waiting download start runs
		// out its timeout and then clears the flag itself.
		if (TextUtils.isEmpty(response)) {
			// 如果返回为空
			return;
		}
		ResponseParser<List> parser = createParser();
		if (null != listener) {
			if (http_code == 200) {
				try {
					int resultCode = parser.parseResultCode(response);
					// Outcome mapping: a null list means failure -1, an empty list means onEmpty,
					// and anything else means onSuccess with the result code (0 on this path) and
					// the package names.
					if (resultCode == 0) {
						List data = parser.parseResponse(context, response);
						if (null == data) {
							listener.onFaild(-1, "UNKNOW_ERROR");
						} else if (data.size() == 0) {
							listener.onEmpty();
						} else {
							listener.onSuccess(resultCode, data);
						}
					} else {
						ErrorInfo errorInfo = parser.parseError(response);
						listener.onFaild(errorInfo.errorCode,
								errorInfo.errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onFaild(-1, "UNKNOW_ERROR");
				}
			} else {
				listener.onFaild(http_code, response);
			}
		}
		// Reached after every non-empty response, whether or not a listener is set.
		SdkUtils.isExprosure = false;
	}

	public ResponseParser<List> createParser() {
		return new ExposureParser();
	}
}
