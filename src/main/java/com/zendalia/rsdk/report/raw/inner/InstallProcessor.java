/*
 * Runs the install report for one package. createTask builds an InstallTask, finish routes the
 * HTTP result through handleResponse, and a zero result code goes to ReportTypeParser. Every
 * failure path that reaches a listener also sets the package's stored report state to -1 through
 * ReportStore.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.net.AbstractNetProcessor;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.store.ReportStore;

public class InstallProcessor extends AbstractNetProcessor {
	private Context context;
	private IHjReportSuccessListener listener;
	private String packageName;

	public InstallProcessor(Context context, String packageName) {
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
	 * The listener is captured when the task is built, so setListener must come before createTask.
	 */
	protected AbstractNetTask buildTask() {
		return new InstallTask(context, false, packageName,
				listener);
	}

	protected boolean acceptTask(AbstractNetTask task) {
		return true;
	}

	@Override
	public void onError(int errorNo, String errorMessage) {
		// Both the notification and the state change happen only when a listener is set; without
		// one the stored state stays as it was.
		if (null != listener) {
			listener.onFaild(errorNo, errorMessage);
			ReportStore.getInstance(context).updateState(packageName, -1);
		}
	}

	public void setListener(IHjReportSuccessListener listener) {
		this.listener = listener;
	}

	public void handleResponse(int http_code, String response) {
		// An empty response ends here with no notification and no state change.
		if (TextUtils.isEmpty(response)) {
			// 如果返回为空
			return;
		}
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
						ReportStore.getInstance(context).updateState(
								packageName, -1);
					}
				} catch (Exception e) {
					// Parse exceptions count as failure: code -1 with UNKNOW_ERROR, and the state
					// is set to -1.
					e.printStackTrace();
					listener.onFaild(-1, "UNKNOW_ERROR");
					ReportStore.getInstance(context).updateState(packageName,
							-1);
				}
			} else {
				listener.onFaild(http_code, response);
				ReportStore.getInstance(context).updateState(packageName,
						-1);
			}
		}
	}

	/**
	 * The parser is made per response with this package name; handleResponse treats its result as
	 * an Integer.
	 */
	public ResponseParser createParser() {
		return new ReportTypeParser(packageName);
	}
}
