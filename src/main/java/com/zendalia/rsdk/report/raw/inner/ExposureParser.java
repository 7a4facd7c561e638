/*
 * Parses an exposure response. It stores the reportType in preferences and copies each reportData
 * entry into the shared HjReportClient.map as a one-entry JSON string keyed by package name. It
 * returns the names it added. DownloadStartTask later reads those map entries to build its request
 * body.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.rsdk.report.HjReportClient;
import com.zendalia.rsdk.sdkutils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExposureParser extends ResponseParser {

	/**
	 * Grows across calls, so a reused parser would also return names from earlier responses.
	 * ExposureProcessor creates a new parser for each response.
	 */
	private List<String> packageNames = new ArrayList<String>();

	@Override
	public Object parseResponse(Context context, String str) {
		return parseExposureResponse(context, str);
	}

	public List<String> parseExposureResponse(Context context, String response) {
		List<String> list = null;
		try {
			JSONObject content = new JSONObject(response)
					.optJSONObject("content");

			JSONObject reportData = content.optJSONObject("reportData");

			int reportType = content.optInt("reportType");
			PreferenceUtils.putInt(context, "reportType", reportType);
			Iterator<String> iterator = reportData.keys();

			// Type 1 stores values as strings and type 0 as objects. For type 0, {"com.a":{"x":1}}
			// puts "com.a" → {"com.a":{"x":1}} into the map. Any other type leaves the map
			// untouched and returns an empty list.
			if (reportType == 1) {
				while (iterator.hasNext()) {
					try {
						String key = iterator.next();
						String value = reportData.optString(key);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(key, value);
						// Created on first use. An existing map keeps earlier entries, and a
						// repeated package name overwrites its old value.
						if (null == HjReportClient.map) {
							HjReportClient.map = new ConcurrentHashMap<String, String>();
						}
						HjReportClient.map.put(key, jsonObject.toString());
						packageNames.add(key);

					} catch (JSONException e) {
						// A bad entry is skipped and the loop goes on with the next key.
						e.printStackTrace();
					}
				}
			} else if (reportType == 0) {
				while (iterator.hasNext()) {
					try {
						String key = iterator.next();
						JSONObject value = reportData.optJSONObject(key);
						JSONObject jsonObject = new JSONObject();
						jsonObject.put(key, value);
						if (null == HjReportClient.map) {
							HjReportClient.map = new ConcurrentHashMap<String, String>();
						}
						HjReportClient.map.put(key, jsonObject.toString());
						packageNames.add(key);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			list = packageNames;

		} catch (JSONException e) {
			// A top-level JSON error leaves list null, which ExposureProcessor reports as
			// UNKNOW_ERROR.
			e.printStackTrace();
		}
		return list;
	}

}
