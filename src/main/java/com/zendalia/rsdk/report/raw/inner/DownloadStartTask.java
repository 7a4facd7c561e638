/*
 * Sends a POST that reports the start of a download for one package, using the report data that an
 * earlier exposure response left in HjReportClient.map. preExecute first waits for a running
 * exposure report, then refuses packages with no map entry. getURL fetches the common parameters
 * and the URL, and buildBody signs the stored data with those parameters and adds the saved
 * reportType. Failures before sending reach the listener as code -1.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.LaunchMode;
import com.zendalia.base.ReqType;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.HjReportClient;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;
import com.zendalia.rsdk.sdkutils.HjReportCommenInfoProducer;
import com.zendalia.rsdk.sdkutils.PreferenceUtils;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStartTask extends AbstractNetTask {
	private IHjDownloadListener listener;
	private HjDownloadBean downloadBean;
	/**
	 * Filled by getURL and read by buildBody for the signature, so a body built before getURL
	 * signs with the empty string.
	 */
	private String commonParams = "";

	public DownloadStartTask(Context context, boolean goBack,
			HjDownloadBean downloadBean, IHjDownloadListener listener) {
		super(context, false);
		this.downloadBean = downloadBean;
		this.listener = listener;
	}

	@Override
	protected String getURL() {
		String url = "";
		if (mContext != null) {
			// The producer returns a pair: index 0 is the common parameter string and index 1 is
			// the full request URL.
			String[] executeParams = HjReportCommenInfoProducer.getInstance(
					mContext).appendCommonParameter(
					HjNetworkUrlSettings.DOWNLOAD_START);
			commonParams = executeParams[0];
			url = executeParams[1];
		}
		return url;
	}

	@Override
	protected void getEntity(OutputStream os) {
		String body = buildBody();
		if (!TextUtils.isEmpty(body)) {
			try {
				os.write(body.getBytes("UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onAddHeaders(HttpURLConnection connection) {
		connection.setRequestProperty("Content-Type", "application/json");
	}

	@Override
	protected ReqType getReqType() {
		return ReqType.Post;
	}

	@Override
	public LaunchMode getLaunchMode() {
		return LaunchMode.addnew;
	}

	@Override
	public String getName() {
		return "HjReportDownloadStartTask";
	}

	@Override
	protected boolean preExecute() {// 前置动作
		// wait up to ten times 500 ms while an exposure report is running
		int time = 10;
		// An interrupted sleep does not end the wait early; only the flag clearing or the counter
		// reaching zero stops the loop, so the wait is at most about five seconds.
		while (SdkUtils.isExprosure & (time > 0)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			time--;
		}
		// Cleared no matter why the loop ended, so the download start goes ahead even if the
		// exposure report is still running after the timeout.
		SdkUtils.isExprosure = false;
		// The base check runs last. When only super.preExecute refuses, the listener still gets
		// the same "not found" message.
		if (TextUtils.isEmpty(downloadBean.getPackageName())
				|| HjReportClient.map == null
				|| !HjReportClient.map.containsKey(downloadBean
						.getPackageName()) || !super.preExecute()) {
			listener.onFaild(-1, "not fonud this packageName", downloadBean);
			return false;
		}
		return true;
	}

	public String buildBody() {
		JSONObject params = null;
		String jsonData = null;
		try {
			// The map value is the one-entry JSON text that ExposureParser stored, e.g.
			// {"com.a":{"x":1}}. A missing or empty entry returns null, and getEntity then writes
			// no body.
			jsonData = HjReportClient.map.get(downloadBean.getPackageName());
			if (!TextUtils.isEmpty(jsonData)) {
				params = new JSONObject();
				JSONObject reportData = new JSONObject(jsonData);
				String sortedParams = HjReportCommenInfoProducer
						.getInstance(mContext).buildSortParams(
								HjNetworkUrlSettings.DOWNLOAD_START,
								commonParams);
				params.put("reportData", reportData);
				// The signature covers this reportData text plus the sorted common parameters, so
				// the object that is signed is also the one that is sent.
				params.put("sign", SdkUtils.getResult(mContext,
						SdkUtils.buildSign(reportData.toString(), sortedParams)));
				// Falls back to 0 when no response has stored a reportType yet.
				params.put("reportType", PreferenceUtils.getInt(mContext,
						"reportType", 0));
				return params.toString();
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
