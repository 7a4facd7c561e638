/*
 * Each payment gets its own instance holding the activity and the callback. pay fills a PayReq
 * from the order fields and sends it through an API object created for that appId, passing this
 * object along. onResp turns WeChat's errCode into the callback's result.
 */
package com.quamerex.cwacer.wxpay;

import android.app.Activity;

import com.quamerex.cwacer.PayCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat Pay, the counterpart of AliPay: hands the order to WeChat and reports WeChat's answer
 * to the PayCallback, 0 when paid and -1 otherwise.
 */
public class WXPay implements IWXAPIEventHandler {

	private Activity mActivity;
	private PayCallback mPayCallback;

	private WXPay(Activity activity, PayCallback payCallback) {
		mActivity = activity;
		mPayCallback = payCallback;
	}

	/**
	 * A new object per call, so each payment reports to its own callback.
	 */
	public static WXPay getInstance(Activity activity, PayCallback payCallback) {
		return new WXPay(activity, payCallback);
	}

	public void pay(String appId, String partnerId, String packageValue, String prepayId, String nonceStr, String timeStamp, String sign) {
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.packageValue = packageValue;
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.sign = sign;
		WXAPIFactory.createWXAPI(mActivity, appId).sendReq(req, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		// Every errCode other than 0 becomes -1, so the callback cannot tell different failures
		// apart.
		mPayCallback.callback(resp.errCode == 0 ? 0 : -1);
	}
}
