/*
 * Turns a download-report server response into a DownloadBean and, along the way, stores the
 * response's reportType in preferences and saves one ReportStore record per key of
 * content.reportData. The APK fields come from content.extraData. Each reportData key becomes a
 * ReportBean whose payload is a one-entry JSON object holding that key and its value, saved with
 * the APK URL.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.raw.bean.DownloadBean;
import com.zendalia.rsdk.report.raw.bean.ReportBean;
import com.zendalia.rsdk.report.store.ReportStore;
import com.zendalia.rsdk.sdkutils.PreferenceUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReportParser extends ResponseParser {

	/**
	 * Set once per parse, before the loop, so every record saved from one response carries that
	 * response's APK URL.
	 */
	private String apkUrl;

	@Override
	public Object parseResponse(Context context, String str) {
		return parseDownloadResponse(context, str);
	}

	/**
	 * Returns null on any JSON error. An error on one reportData entry stops the loop, but records
	 * already saved stay in the store.
	 */
	public DownloadBean parseDownloadResponse(Context context, String response) {
		DownloadBean app = null;
		try {
			app = new DownloadBean();
			JSONObject content = new JSONObject(response)
					.optJSONObject("content");

			int reportType = content.optInt("reportType");
			// Persisted so the install and download tasks put the same reportType into their
			// request bodies.
			PreferenceUtils.putInt(context, "reportType", reportType);

			JSONObject extraData = content.optJSONObject("extraData");
			apkUrl = extraData.optString("apkUrl");
			app.setApkUrl(apkUrl);
			app.setApkMd5(extraData.optString("apkMd5"));
			app.setPackageName(extraData.optString("package"));
			app.setVersionCode(extraData.optLong("versionCode"));
			
			JSONObject reportData = content.optJSONObject("reportData");
			Iterator<String> iterator = reportData.keys();

			// Type 1 reads each value as a string and type 0 as a nested object; any other type
			// saves nothing but still returns the filled bean. Example: type 0 with
			// {"com.a":{"x":1}} saves payload {"com.a":{"x":1}} under package name com.a.
			if (reportType == 1) {
				while (iterator.hasNext()) {
					try {
						JSONObject jsonObject = new JSONObject();
						String key = iterator.next();
						String value = reportData.optString(key);
						jsonObject.put(key, value);
						LogUtils.d("HjReportExposureParser", "key: " + key
								+ ",value" + value);
						ReportBean reportBean = new ReportBean();
						reportBean.setObject(jsonObject.toString());
						reportBean.setPackageName(key);
						ReportStore.getInstance(context).saveReport(reportBean,
								1, apkUrl);
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
			} else if (reportType == 0) {
				while (iterator.hasNext()) {
					try {
						JSONObject jsonObject = new JSONObject();
						String key = iterator.next();
						JSONObject value = reportData.optJSONObject(key);
						jsonObject.put(key, value);
						LogUtils.d("HjReportExposureParser", "key: " + key
								+ ",value" + value);
						ReportBean reportBean = new ReportBean();
						reportBean.setObject(jsonObject.toString());
						reportBean.setPackageName(key);
						ReportStore.getInstance(context).saveReport(reportBean,
								1, apkUrl);
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			app = null;
		}
		return app;
	}
}
