/*
 * Builds a new AES cipher on each call, keyed by Md5Hex.digest of the key's UTF-8 bytes, and
 * converts ciphertext to and from hex through Md5Hex.
 */
package com.cn21.flowcon.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与综合平台共用的参数加解密：AES，密钥为key串的MD5摘要，密文为十六进制串（可直接放进请求参数）
 */
public class ParamCipher {

	public String encrypt(String plain, String charset, String key) throws Exception {
		return Md5Hex.toHex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(charset)));
	}

	/**
	 * 解密失败时返回null
	 */
	public String decrypt(String cipherText, String charset, String key) {
		try {
			// Bad hex, a wrong key or broken padding throws here, and the result is then null.
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Md5Hex.hexToBytes(cipherText)), charset);
		} catch (Exception e) {
			LogUtil.e("参数解密失败", e);
			return null;
		}
	}

	private Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Md5Hex.digest(key.getBytes("UTF-8")), "AES"));
		return cipher;
	}
}
