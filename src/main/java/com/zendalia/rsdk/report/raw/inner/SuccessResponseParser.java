/*
 * Handles a successful download-success response by setting the package's stored report state to
 * 2. It does not read the response text and always returns 0.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.store.ReportStore;

public class SuccessResponseParser extends ResponseParser {

	private String packageName;

	public SuccessResponseParser(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public Object parseResponse(Context context, String str) {
		return parseSuccess(context, str);
	}

	public Integer parseSuccess(Context context, String response) {
		LogUtils.d("HjReportExposureParser", "parseSuccessResponse");
		ReportStore.getInstance(context).updateState(packageName, 2);
		return 0;
	}
}
