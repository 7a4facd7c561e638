/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), a billing service. Nobody pays
 * here: pay() answers "6001" (cancelled by the user), which the app reads as not paid. Only a
 * test may set answerPaid, to have it answer "9000" (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	/** Set by tests only. */
	public static boolean answerPaid = false;

	public PayTask(Activity activity) {
	}

	/** Answers in the SDK's form resultStatus={..};memo={..};result={..}. */
	public String pay(String orderInfo, boolean showLoading) {
		if (answerPaid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}

	public String getVersion() {
		return "stand-in";
	}
}
