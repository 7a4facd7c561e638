/*
 * Builds and sends the exposure POST. getURL fetches the common parameters and the request URL.
 * buildBody lists the package names as a JSON array, signs the array text with the sorted common
 * parameters and fixes reportType at 0.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.LaunchMode;
import com.zendalia.base.ReqType;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;
import com.zendalia.rsdk.sdkutils.HjReportCommenInfoProducer;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExposureTask extends AbstractNetTask {
	private Context context;
	private HashSet<String> packageNames;
	/**
	 * Filled by getURL; until then buildBody signs with the empty string.
	 */
	private String commonParams = "";


	public ExposureTask(Context context, boolean goBack,
			HashSet<String> packageNames) {
		super(context, goBack);
		this.packageNames = packageNames;
		this.context = context;
	}

	@Override
	protected String getURL() {
		String url = "";
		if (context != null) {
			String[] executeParams = HjReportCommenInfoProducer.getInstance(
					context).appendCommonParameter(
					HjNetworkUrlSettings.EXPOSURE);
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
		return "HjReportExposureTask";
	}

	public String buildBody() {
		String jsonData = null;
		try {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = new JSONObject();
			// HashSet order is unspecified, but the signature is computed over the same array text
			// that is sent, so any order stays consistent. Example: {"com.a","com.b"} may yield
			// ["com.b","com.a"]; an empty set sends [].
			Iterator<String> iterator = packageNames.iterator();
			while (iterator.hasNext()) {
				String packageName = iterator.next();
				jsonArray.put(packageName);
			}

			String sortedParams = HjReportCommenInfoProducer.getInstance(context)
					.buildSortParams(HjNetworkUrlSettings.EXPOSURE,
							commonParams);
			jsonObject.put("reportData", jsonArray);
			jsonObject.put("sign", SdkUtils.getResult(context,
					SdkUtils.buildSign(jsonArray.toString(), sortedParams)));
			// Fixed at 0 here, while the other tasks read the stored preference value.
			jsonObject.put("reportType", 0);
			jsonData = jsonObject.toString();
		} catch (JSONException e) {
			// On a JSON error jsonData stays null, and getEntity writes no body.
			e.printStackTrace();
		}
		return jsonData;
	}
}
