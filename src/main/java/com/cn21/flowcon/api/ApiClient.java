/*
 * Holds the app credentials, the user's access token, client settings and two address whitelists,
 * and builds the signed query strings sent to the platform. buildSignedQuery encrypts the caller's
 * parameter string with ParamCipher, keyed by the hex MD5 of the app secret, then appends an MD5
 * signature over the same values in a fixed order. checkLocalNumber builds a timestamped request
 * of its own, posts it, and decrypts the returned mobile number. The whitelists are HashMaps read
 * and written only through methods synchronized on this instance.
 */
package com.cn21.flowcon.api;

import com.cn21.flowcon.utils.AppUtil;
import com.cn21.flowcon.utils.LogUtil;
import com.cn21.flowcon.utils.Md5Hex;
import com.cn21.flowcon.utils.ParamCipher;
import com.cn21.flowcon.utils.SignUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 综合平台API客户端
 */
public class ApiClient {
	// 应用账号
	private String appId;
	// 应用密钥
	private String appSecret;
	// 当前用户token
	private String accessToken;
	// 终端类型
	private String clientType = "";
	// 数据交换格式
	private String format = "";
	// 是否是调试状态
	private boolean debug = false;
	// 调试状态是否请求wifi
	private boolean wifiMode = false;
	// VPN名称
	private String vpnName;
	// 广播延迟（秒）
	private int broadcastDelay = 0;
	// API和IP的白名单
	private Map<String, String> apiWhitelist, ipWhitelist;
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	public boolean isWifiMode() {
		return wifiMode;
	}
	public void setWifiMode(boolean wifiMode) {
		// Wifi mode sticks only when debug is already on, so setDebug(true) must come first; with
		// debug false, setWifiMode(true) stores false.
		this.wifiMode = wifiMode && this.debug;
	}
	public String getVpnName() {
		return vpnName;
	}
	public void setVpnName(String vpnName) {
		this.vpnName = vpnName;
	}
	public int getBroadcastDelay() {
		return broadcastDelay;
	}
	public void setBroadcastDelay(int broadcastDelay) {
		this.broadcastDelay = broadcastDelay;
	}
	public synchronized boolean isApiWhitelisted(String apiAddress) {
		// A key counts as whitelisted when it maps to any non-null value, and the add methods
		// always store "true".
		return apiWhitelist.get(apiAddress) != null;
	}
	/**
	 * A null array is ignored, and a repeated entry simply overwrites its earlier value.
	 */
	public synchronized void addApiWhitelist(String ... apiList) {
		if (apiList != null) {
			for (String api : apiList) {
				apiWhitelist.put(api, "true");
			}
		}
	}
	public synchronized boolean isIpWhitelisted(String ipAddress) {
		return ipWhitelist.get(ipAddress) != null;
	}
	public synchronized void addIpWhitelist(String ... ipList) {
		if (ipList != null) {
			for (String ip : ipList) {
				ipWhitelist.put(ip, "true");
			}
		}
	}
	public ApiClient(String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
		// Both maps are created here, so the whitelist methods can rely on them being non-null.
		this.apiWhitelist = new HashMap<String, String>(0);
		this.ipWhitelist = new HashMap<String, String>(0);
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * 构建发送给综合平台的签名参数
	 * @param paramString
	 */
	public String buildSignedQuery(String paramString) {
		// Stays null, and is returned as null, when any step below throws, for example a null
		// appSecret.
		String signedQueryString = null;
		try {
			// 以应用密钥为密钥加密参数paras
			ParamCipher paramCipher = new ParamCipher();
			String key = Md5Hex.toHex(appSecret.getBytes("UTF-8"));
			String paras = paramCipher.encrypt(paramString, "UTF-8", key);
			// sign由appId+clientType+format+paras+appSecret拼接后计算
			String sign = this.appId + this.clientType + this.format + paras + this.appSecret;
			// The signature covers appId, clientType, format, the encrypted paras and appSecret,
			// in that order. clientType and format default to empty strings, so they add nothing
			// unless changed.
			sign = Md5Hex.md5(sign);
			// 给平台发送的请求参数为：
			signedQueryString = "appId=" + appId + "&clientType=" + clientType + "&format=" + format + "&paras=" + paras + "&sign=" + sign;
		} catch (Exception ex) {
			LogUtil.e("", ex);
		}
		
		return signedQueryString;
	}
	
	/**
	 * 对加密的号码进行明文还原
	 * @param encryptMobile
	 */
	public String decryptMobile(String encryptMobile) {
		ParamCipher paramCipher = new ParamCipher();
		String key = Md5Hex.toHex("".getBytes());
		return paramCipher.decrypt(encryptMobile, "UTF-8", key);
	}
	
	/**
	 * 调用SDK获取本机号码
	 */
	public String checkLocalNumber() {
		try {
			final String appId = "YOUR_APP_ID";
			String paramString, paras, sign, url, result, finalParam;
			JSONObject jsObj;
			// The current millisecond timestamp is the only parameter, and it is encrypted before
			// sending.
			long timeStamp = System.currentTimeMillis();
			paramString = "timeStamp=" + timeStamp;
			ParamCipher paramCipher = new ParamCipher();
			String key = Md5Hex.toHex("".getBytes());
			paras = paramCipher.encrypt(paramString, "UTF-8", key);
			// Unlike buildSignedQuery, this signature omits appId and is built by SignUtil.sign
			// followed by SignUtil.digest.
			sign = SignUtil.sign(clientType + format + paras, "");
			sign = SignUtil.digest(sign);
			finalParam = "appId=" + appId + "&clientType=" + clientType + "&format=" + format + "&version=v1.0" + "&paras=" + paras
					+ "&sign=" + sign;
			// The system property cw.flowcon.server overrides the base URL, and "gateway.do" is
			// appended in either case.
			url = System.getProperty("cw.flowcon.server", "http://open.e.189.cn/api/account/") + "gateway.do";
			result = AppUtil.requestJson(url, finalParam);
			LogUtil.d("" + result);
			jsObj = new JSONObject(result);
			// optInt returns 0 when "result" is absent or not numeric, so such a response also
			// takes the decrypt branch.
			int res = jsObj.optInt("result");
			if (res == 0) {
				String encryptedMobile = jsObj.optString("mobile");
				return this.decryptMobile(encryptedMobile);
			}
		}
		catch (Exception ex) {
			// Network, JSON and decryption failures all end here and lead to a null return.
			LogUtil.log(ex);
			LogUtil.e("检测是否本机号码发生异常:" + ex.getMessage());
		}
		return null;
	}
}
