/*
 * Sets up app-wide services when the Application starts. It first hands the application context to
 * TCWSharedPreferencesUtil. It then initialises JPush, HjReportClient, ICGVpnProxyManager,
 * UMShareAPI with UmengShare, and TrackingIO in turn.
 */
package com.quamerex.cwacer;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.cn21.flowcon.service.ICGVpnProxyManager;
import com.quamerex.cwacer.share.UmengShare;
import com.quamerex.cwlib.httputil.TCWSharedPreferencesUtil;
import com.zendalia.rsdk.report.HjReportClient;
import com.reyun.sdk.TrackingIO;
import com.umeng.socialize.UMShareAPI;

public class CwApplication extends Application {
	
	 private String mAppId = "YOUR_APP_ID";
	 private String mAppSecret = "YOUR_APP_SECRET";
	
	@Override
	public void onCreate() {
		super.onCreate();
		TCWSharedPreferencesUtil.context = getApplicationContext();
		JPushInterface.setDebugMode(true); 	// 设置开启日志
    	JPushInterface.init(this);     		// 初始化 JPush		
    	HjReportClient.getInstance(this).initWithAppIdAndChannelId("YOUR_HJ_APP_ID" , "20015a", "YOUR_HJ_APP_KEY");  //InitAPPKEY  
    	ICGVpnProxyManager.getInstance().init(this, mAppId, mAppSecret, getString(R.string.app_name), 0); 
    	UMShareAPI.get(this);// 初始化友盟
    	UmengShare.applationEntryInit();// 初始化
    	
    	TrackingIO.initWithKeyAndChannelId(this, "YOUR_TRACKINGIO_APP_KEY", channel);// 热云初始化	
	}
	/**
	 * Instance field initializers run during construction, before onCreate, so channel already
	 * holds the build flavor when TrackingIO reads it.
	 */
	private String channel = BuildConfig.FLAVOR;
}
