/*
 * Sends a POST that tells the server one package's download succeeded, using the report record
 * that ReportStore holds for that package. preExecute refuses the send when the context or package
 * is missing or no record exists. getURL fills the common parameters, and buildBody rebuilds the
 * stored payload, signs it and attaches the saved reportType.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.LaunchMode;
import com.zendalia.base.ReqType;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.raw.bean.ReportBean;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.store.ReportStore;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;
import com.zendalia.rsdk.sdkutils.HjReportCommenInfoProducer;
import com.zendalia.rsdk.sdkutils.PreferenceUtils;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class DownloadSuccessTask extends AbstractNetTask {
	private IHjReportSuccessListener listener;
	private Context context;
	private String packageName;
	/**
	 * Starts null, unlike the download-start task, so a body built before getURL passes null to
	 * buildSortParams.
	 */
	private String commonParams;

	public DownloadSuccessTask(Context context, boolean goBack,
			String packageName, IHjReportSuccessListener listener) {
		super(context, goBack);
		this.packageName = packageName;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String getURL() {
		String url = "";
		if (context != null) {
			String[] executeParams = HjReportCommenInfoProducer.getInstance(
					context).appendCommonParameter(
					HjNetworkUrlSettings.DOWNLOAD_SUCCESS);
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
		return "HjReportDownloadSuccessTask";
	}

	@Override
	protected boolean preExecute() {// 前置动作
		// The checks short-circuit in order, so the store is queried only with a non-null context
		// and package. A refusal here leaves the stored state untouched.
		if ((context == null)
				|| (packageName == null)
				|| (ReportStore.getInstance(context)
						.queryReport(packageName) == null)
				|| (!super.preExecute())) {
			listener.onFaild(-1, "not fonud this packageName");
			return false;
		}
		return true;
	}

	public String buildBody() {
		JSONObject params = null;
		try {
			// The store is queried again rather than reusing preExecute's result; a record gone by
			// now gives a null body.
			ReportBean reportBean = ReportStore.getInstance(context)
					.queryReport(packageName);
			if (reportBean != null) {
				params = new JSONObject();
				// getObject holds the one-entry JSON text saved by DownloadReportParser, e.g.
				// {"com.a":{"x":1}}.
				JSONObject reportData = new JSONObject(reportBean.getObject());
				String sortedParams = HjReportCommenInfoProducer.getInstance(context)
						.buildSortParams(HjNetworkUrlSettings.DOWNLOAD_SUCCESS,
								commonParams);
				params.put("reportData", reportData);
				// Signs the reportData text together with the sorted common parameters, the same
				// scheme the other tasks use.
				params.put("sign", SdkUtils.getResult(context,
						SdkUtils.buildSign(reportData.toString(), sortedParams)));
				params.put("reportType", PreferenceUtils.getInt(context,
						"reportType", 0));
				return params.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
