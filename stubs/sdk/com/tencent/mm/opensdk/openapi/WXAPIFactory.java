/*
 * Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.opensdk.openapi), and with it
 * the WeChat client that takes payments, a billing service. Nobody pays here: every PayReq is
 * answered, on the main thread, with errCode -2 (cancelled by the user), which the app reads as
 * not paid.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(PayReq req, final IWXAPIEventHandler handler) {
				final BaseResp resp = new BaseResp();
				resp.errCode = -2;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.onResp(resp);
					}
				});
				return true;
			}
		};
	}
}
