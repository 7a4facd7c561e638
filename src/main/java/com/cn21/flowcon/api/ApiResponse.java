/*
 * Parses a platform JSON reply into resCode, resMsg and a "detail" value, read as an object or an
 * array as the caller chooses. A null or unparsable string sets resCode to -1, which isParseFailed
 * reports.
 */
package com.cn21.flowcon.api;

import com.cn21.flowcon.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 综合平台API的响应信息
 */
public class ApiResponse {
	private JSONObject jsonObject;
	private int resCode;
	private String resMsg;
	private JSONArray detailArray;
	private JSONObject detailObject;
	public ApiResponse(String jsonString, boolean parseAsObject) {
		try {
			if (jsonString != null) {
				this.jsonObject = new JSONObject(jsonString);
			}
			else {
				this.resCode = -1;
			}
		} catch (Exception ex) {
			LogUtil.e("", ex);
			this.resCode = -1;
		}
		
		if (this.jsonObject != null) {
			// On parsed JSON, optInt gives 0 when resCode is missing, so only a parse failure
			// yields -1.
			this.resCode = jsonObject.optInt("resCode");
			this.resMsg = jsonObject.optString("resMsg");
			if (parseAsObject) {
				this.detailObject = jsonObject.optJSONObject("detail");
			}
			else {
				this.detailArray = jsonObject.optJSONArray("detail");
			}
		}
	}
	public JSONArray getDetailArray() {
		return detailArray;
	}
	public boolean isSessionExpired() {
		return this.resCode == 10014;
	}
	public boolean isParseFailed() {
		return this.resCode == -1;
	}
}
