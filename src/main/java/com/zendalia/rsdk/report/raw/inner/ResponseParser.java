/*
 * Base for response parsers. Subclasses turn a successful response into a value, and the shared
 * methods read the result code and the error details.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.base.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public abstract class ResponseParser<T> {

	public abstract T parseResponse(Context context,String data);

	/**
	 * 
	 * @param data
	 *            网络返回数据
	 */

	public ErrorInfo parseError(String data) {

		// Returns null when the response cannot be parsed into both fields.
		return ErrorInfoParser.parse(data);
	}

	/**
	 * 解析 返回的json对象中 result字段
	 * 
	 * @param data
	 *            网络返回数据
	 * @return result值
	 */
	public int parseResultCode(String data) {
		int resultCode = -1;
		try {
			LogUtils.d("AbstractHjRaw", data + "");
			JSONObject json = new JSONObject(data);
			// optInt gives 0 when result is absent, so a JSON body without that field reads as
			// success; only text that is not JSON gives -1.
			resultCode = json.optInt("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultCode;
	}
}
