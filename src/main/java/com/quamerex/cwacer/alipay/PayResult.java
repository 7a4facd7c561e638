package com.quamerex.cwacer.alipay;

/**
 * The answer of PayTask.pay, in the form resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	/**
	 * The text between "key={" and the "}" that ends that field, or null if the key is absent.
	 */
	private static String getValue(String rawResult, String key) {
		String fields = ";" + rawResult;
		int start = fields.indexOf(";" + key + "={");
		if (start < 0) {
			return null;
		}
		start += key.length() + 3;
		int end = fields.indexOf("};", start);
		return fields.substring(start, end < 0 ? fields.lastIndexOf('}') : end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
