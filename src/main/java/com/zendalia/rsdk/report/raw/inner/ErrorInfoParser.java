/*
 * Reads the result and msg fields of a response into an ErrorInfo; null input, non-JSON text or
 * either field missing gives null.
 */
package com.zendalia.rsdk.report.raw.inner;

import com.zendalia.base.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfoParser {

	/**
	 * 
	 * @param httpResponse
	 *            网络返回数据
	 * @return 错误信息，解析失败时为null
	 */
	public static ErrorInfo parse(String httpResponse) {
		ErrorInfo info = null;
		if (httpResponse == null) {
			LogUtils.d("HjDefaultErrorInfoParser", " httpResponse is empty.");			
		}else{
			ErrorInfo parsed = new ErrorInfo();
			try {
				JSONObject json = new JSONObject(httpResponse);
				parsed.errorCode = json.getInt("result");
				parsed.errorMessage = json.getString("msg");				
				// Assigned only after both fields parse, so a partly filled object is never
				// returned.
				info = parsed;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return info;
	}
}
