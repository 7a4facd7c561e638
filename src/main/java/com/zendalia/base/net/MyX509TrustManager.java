/*
 * Forwards every client and server certificate check, and the accepted-issuer list, to the
 * platform's default X509 trust manager. The constructor gets that manager from
 * TrustManagerFactory with the default algorithm. Initialising with a null KeyStore selects the
 * system's default trust store, and the first returned manager is taken as the X509 one.
 */
package com.zendalia.base.net;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用系统默认的证书校验
 */
public class MyX509TrustManager implements X509TrustManager {

	private X509TrustManager mDefault;

	public MyX509TrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			mDefault = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mDefault.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mDefault.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mDefault.getAcceptedIssuers();
	}
}
