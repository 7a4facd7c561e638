/*
 * Builds a fresh AES/CBC/PKCS5Padding cipher on each call from the UTF-8 key and the first 16
 * characters of the IV string; the String overload uses the key as its own IV and returns Base64
 * text.
 */
package com.zendalia.base.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 加解密，密钥为 key 的字节（16 或 32 字节），向量为 iv 的前 16 字节
 */
public class AESUtil {

	/**
	 * 以 key 为密钥、key 的前 16 位为向量加密，结果为 Base64 字符串
	 */
	public static String encrypt(String key, String plain) throws Exception {
		return Base64.encode(encrypt(key, key, plain.getBytes("UTF-8")), "UTF-8");
	}

	public static byte[] encrypt(String key, String iv, byte[] data) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
	}

	public static byte[] decrypt(String key, String iv, byte[] data) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
	}

	private static Cipher cipher(int mode, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(iv.substring(0, 16).getBytes("UTF-8")));
		return cipher;
	}
}
