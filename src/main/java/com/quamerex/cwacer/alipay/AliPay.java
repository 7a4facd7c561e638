/*
 * Wraps the payment SDK's PayTask behind one shared static instance. getInstance(activity,
 * callback) creates it, or swaps in the latest activity and PayCallback. pay() runs the blocking
 * SDK call on a new thread and posts the raw result to mHandler, which turns it into a callback
 * code.
 */
package com.quamerex.cwacer.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.quamerex.cwacer.PayCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AliPay {

	/**
	 * Built with the no-argument Handler constructor, so the thread that first calls
	 * getInstance(activity, callback) must have a Looper; results and toasts are then handled on
	 * that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				
				Log.d("zhifubao", "resultStatus=" + resultStatus);
				// Status "9000" gives 0, "8000" gives 1 with a toast, and any other status,
				// including null, gives -1, matching PayCallback's codes.
				if (TextUtils.equals(resultStatus, "9000")) {
					if(mPayCallback != null){
						mPayCallback.callback(0);
					}

				}
                else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
					if(mPayCallback != null){
						mPayCallback.callback(1);
					}

				} else {
					if(mPayCallback != null){
						mPayCallback.callback(-1);
					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(mActivity, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			default:
				break;
			}
		};
	};

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	private static AliPay mAliPay = null;

	private Activity mActivity;
	private PayCallback mPayCallback;

	/**
	 * Returns null until getInstance(activity, callback) has run once.
	 */
	public static AliPay getInstance() {
		return mAliPay;
	}

	private AliPay(Activity activity, PayCallback payCallback) {
		mActivity = activity;
		mPayCallback = payCallback;
	}

	public static AliPay getInstance(Activity activity, PayCallback payCallback) {
		if (mAliPay == null) {
			mAliPay = new AliPay(activity, payCallback);
		} else {
			// Reuse replaces both fields, so a payment still in flight reports to the most recent
			// callback.
			mAliPay.mActivity = activity;
			mAliPay.mPayCallback = payCallback;
		}
		return mAliPay;
	}

	public void callback(int result) {
		if (mPayCallback != null) {
			mPayCallback.callback(result);
		}
	}
	

	/**
	 * call alipay sdk pay. 调用SDK支付
	 * 
	 */
	public void pay(final String payInfo) {
		final Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(mActivity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				// The result string goes to mHandler so that parsing and callbacks happen off the
				// worker thread.
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		PayTask payTask = new PayTask(mActivity);
		String version = payTask.getVersion();
		Toast.makeText(mActivity, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * get the out_trade_no for an order. 生成商户订单号，该值在商户端应保持唯一（可自定义格式规范）
	 * 
	 */
	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		// Ten timestamp digits plus a random int, cut to 15 chars: "0312143005" + "1804289383"
		// becomes "031214300518042".
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
