/*
 * sign runs SHA-1 over data followed by key and renders it with Md5Hex.toHex; digest passes a
 * signature to Md5Hex.md5.
 */
package com.cn21.flowcon.utils;

import java.security.MessageDigest;

/**
 * 本机号码网关的请求签名
 */
public class SignUtil {

	/**
	 * 以密钥对数据做SHA-1签名，十六进制串
	 */
	public static String sign(String data, String key) throws Exception {
		return Md5Hex.toHex(MessageDigest.getInstance("SHA-1").digest((data + key).getBytes("UTF-8")));
	}

	/**
	 * 签名的MD5摘要，十六进制串
	 */
	public static String digest(String sign) {
		return Md5Hex.md5(sign);
	}
}
