/*
 * Runs one HTTP request for a subclass. preExecute rejects the run when the device is offline or
 * when the connection type exceeds netLevel. onExcute then builds the URL and hands this task to
 * HjConnectionManager, which calls the subclass hooks and finally onRecive. Local failures reach
 * mListener.onError with a negative ERROR_ code, and responses reach mListener.finish.
 */
package com.zendalia.base.net;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.ReqType;
import com.zendalia.base.utils.CommonInfoProducer;
import com.zendalia.base.utils.LogUtils;
import com.zendalia.base.utils.Utils;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

/**
 * 所有请求的父类 <br>
 * 子类需要实现该类的抽象方法 {@linkplain #getURL()},{@linkplain #getReqType()} 方法<br>
 * 如果是Post请求，子类还需要实现{@linkplain #getEntity(OutputStream)}方法指定需要传递的<br>
 * Entity数据 <br>
 * Get(GET) Post(POST)
 * 
 */
public abstract class AbstractNetTask  extends AbstractTask implements HjConnectionListener {
	
	private final static String TAG = "AbstractNetTask";
	/**
	 * 是否需要追加公共参数的请求
	 */
	protected boolean isHjRequest = true;
	
	/**
	 * 是否是热点期间的请求
	 */
	protected boolean isHotTimeRequest = false;
	/**
	 * 是否是Gzip 请求
	 */
	protected boolean isGzipRequest = true;
	
	/**
	 * Lower NetworkManager values mean better links. The default NET_NONE (6) is the highest
	 * value, so nothing is refused, while NET_3G (3) would refuse 2G (4) and unknown (5).
	 */
	protected int  netLevel = NetworkManager.HJ_ACCEPT_NET_LEVEL;
	
	public AbstractNetTask(Context context, boolean goBack) {
		super(context, goBack);
	}

	/**
	 * 连接超时
	 */
	private static final int HTTP_TIMEOUT_MS = 180000;
	
	/**
	 * With isHotTimeRequest set, these 3-second limits replace the 180-second read and connect
	 * timeouts.
	 */
	private static final int HTTP_MIN_TIMEOUT_MS = 3000;

	/**
	 * Socket连接超时
	 */
	private static final int SOCKET_TIMEOUT_MS = 180000;
	
	private static final int SOCKET_MIN_TIMEOUT_MS = 3000;
	
	/** 未知的网络类型 */
	public static final int ERROR_UNKNOWN_NET_TYPE = -3;
	/** 错误的网络类型 */
	public static final int ERROR_NET_TYPE_MISMATCH = -4;
	/** 未连接网络 */
	public static final int ERROR_NOT_CONNECT = -1;
	/** 连接异常 */
	public static final int ERROR_CONNECT_EXCEPTION = -2;
	
	/** 文件不存在*/
	public static final int ERROR_FILE_NOT_FOUND = -5;
	
	/**不可到达主机*/
	public static final int ERROR_UNKNOWN_HOST = -6;
	
	@Override
	protected boolean preExecute() {
		// 检查是否有网络连接
		if (!NetworkManager.isNetworkConnected(mContext)) {
			onNetworkError(ERROR_NOT_CONNECT, "没有网络连接");
			return false;
		} else if (NetworkManager.getNetworkType(mContext) > netLevel) {
			// Network types other than mobile or Wi-Fi report 0 and pass every level.
			onNetworkError(ERROR_NET_TYPE_MISMATCH, "允许的网络等级限制,"
					+ "netLevel : " + netLevel);
			return false;
		}
		return true;
	}

	@Override
	protected void onExcute() {
		// A null or empty URL returns without calling the listener at all.
		String url = getURL();
		// url是否为空
		if (!TextUtils.isEmpty(url)) {
			if(isHjRequest){
				url = CommonInfoProducer.getInstance(mContext).appendCommonParameter(url);
			}
			HjConnectionManager manager;
			try {
				// Malformed URLs, a null getReqType reaching the method switch and failed POST
				// body writes all surface here as exceptions.
				manager = new HjConnectionManager(getReqType(), url);
				manager.setGzipRequest(isGzipRequest);
				if(isHotTimeRequest){
					manager.setTimeOut(HTTP_MIN_TIMEOUT_MS, SOCKET_MIN_TIMEOUT_MS);
				}else{
					manager.setTimeOut(HTTP_TIMEOUT_MS, SOCKET_TIMEOUT_MS);
				}
				// 连接
				manager.openConnection(this);
			} catch(UnknownHostException e){
				// Both of these exceptions extend IOException, so they must come before the
				// generic catch to keep their own codes.
				onNetworkError(ERROR_UNKNOWN_HOST, Utils.readExceptionInfo(e));
				LogUtils.e(TAG, e);
				e.printStackTrace();
			}  catch (FileNotFoundException e) {
				LogUtils.e("host", "出错了。");
				onNetworkError(ERROR_FILE_NOT_FOUND, Utils.readExceptionInfo(e));
				LogUtils.e(TAG, e);
				e.printStackTrace();
			} catch (Exception e) {
				onNetworkError(ERROR_CONNECT_EXCEPTION, Utils.readExceptionInfo(e));
				LogUtils.e(TAG, e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 网络错误的，直接返回
	 * @param code
	 * @param errMsg
	 */
	private void onNetworkError(int code, String errMsg){		
		// Only this path reaches onError; HTTP error statuses arrive through onRecive instead.
		mListener.onError(code, errMsg);
		mExcuteSucc = false;
	}
	

	@Override
	public void onRecive(int responseCode, String result) {
		// Receives every status, 4xx and 5xx included, so finish must check responseCode.
		mListener.finish(responseCode, result);
	}
	
	/**
	 * 需要向服务器POST请求时，通过outputStream写数据
	 * 
	 * @param outputStream
	 */
	protected abstract void getEntity(OutputStream outputStream);

	/**
	 * 请求时，添加的其他的头信息
	 * 
	 * @param connection
	 */
	protected abstract void onAddHeaders(HttpURLConnection connection);

	/**
	 * 子类指定请求的类型
	 */
	protected abstract ReqType getReqType();

	/**
	 * 子类指定URL 请求的地址
	 * 
	 * @return
	 */
	protected abstract String getURL();

}
