/*
 * Opens one HttpURLConnection or HttpsURLConnection for a URL, chosen by its scheme in the
 * constructor, and drives it for an AbstractNetTask or HjDownloadTask listener. Callers set gzip
 * and timeouts before openConnection, because the connection helpers read those fields when they
 * open the connection. Each path opens the connection with timeouts, sets Accept-Encoding, lets
 * the listener add headers, and sets the method. For POST it also lets the listener write the
 * body. It then reads the response back into onRecive or, for downloads, hands the open connection
 * to the listener.
 */
package com.zendalia.base.net;

import android.text.TextUtils;

import com.zendalia.base.ReqType;
import com.zendalia.base.download.HjDownloadTask;
import com.zendalia.base.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * 网络连接管理者，支持Http或者Https的请求 <br>
 * Get(GET) Post(POST)
 * 
 */
public class HjConnectionManager {

	// 是否进行Gzip请求，默认进行
	private boolean isGzipRequest = true;

	// 是否是Https的请求,默认是Http请求
	private boolean isHttps = false;

	// 请求的类型
	private ReqType mReqType;

	// HttpURLConnection 请求的超时时间
	private int http_timeout = 180000;

	// Socket连接超时时间
	private int socket_timeout = 180000;

	// 访问的URL
	private URL mUrl;

	/**
	 * 构造函数
	 * 
	 * @param reqType
	 * @param url
	 * @throws Exception
	 */
	public HjConnectionManager(ReqType reqType, String url) throws Exception {
		// reqType is stored unchecked; a null only fails later, in the request method switch.
		this.mReqType = reqType;

		if (TextUtils.isEmpty(url)) {
			throw new Exception("URL is Empty");
		}

		// The prefix test is case-sensitive, so only a lower-case scheme selects the HTTPS path.
		if (url.startsWith("https:")) {
			isHttps = true;
		}

		// 获取URL
		mUrl = new URL(url);
	}

	/**
	 * 是否是Gzip请求
	 * 
	 * @param isGzipRequest
	 */
	public void setGzipRequest(boolean isGzipRequest) {
		this.isGzipRequest = isGzipRequest;
	}

	/**
	 * 设置超时时间
	 * @param httpConnectionTimeout
	 * @param socketConnectionTimeout
	 */
	public void setTimeOut(int httpConnectionTimeout,
			int socketConnectionTimeout) {
		// Both connection helpers use http_timeout as the read timeout and socket_timeout as the
		// connect timeout.
		this.http_timeout = httpConnectionTimeout;
		this.socket_timeout = socketConnectionTimeout;
	}

	
	public void openConnection(AbstractNetTask listener) throws Exception {
		// Exceptions from either path propagate to the caller; both paths release the stream and
		// connection first.
		if (isHttps) {
			dealWithHttpsConnection(listener);
		} else {
			dealWithHttpConnection(listener);
		}
	}

	/**
	 * 请求下载
	 */
	public void dealWithHttpDownLoad(HjDownloadTask listener) throws Exception {
		// The connection is handed over still open: this method neither reads the response nor
		// disconnects.
		HttpURLConnection httpURLConnection = null;
		httpURLConnection = getHttpURLConnection();
		// 设置是否Gzip请求
		if (isGzipRequest) {
			httpURLConnection.addRequestProperty("Accept-Encoding",
					"gzip,deflate");
		} else {
			// Unlike the HTTPS path, which omits the header, an empty Accept-Encoding is sent here
			// when gzip is off.
			httpURLConnection.addRequestProperty("Accept-Encoding", "");
		}
		// 添加请求头
		listener.onAddHeaders(httpURLConnection);
		// A null request type throws NullPointerException from this switch. Types other than Get
		// and Post keep HttpURLConnection's default method, GET.
		switch (mReqType) {
		case Get:
			httpURLConnection.setRequestMethod("GET");
			break;
		case Post:
			httpURLConnection.setRequestMethod("POST");
			// setDoOutput must come before getOutputStream, which fails on a connection not set
			// for output.
			httpURLConnection.setDoOutput(true);
			OutputStream outputEntity = null;
			try {
				// 获取输出流，写要提交的数据
				outputEntity = httpURLConnection.getOutputStream();
				listener.getEntity(outputEntity);
			} catch (Exception e) {
				// Here a failed body write is only printed, and the connection still goes to
				// dealWithDownLoad.
				e.printStackTrace();
			} finally {
				if (outputEntity != null) {
					try {
						outputEntity.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		default:
			break;
		}

		// 交由调用者处理
		listener.dealWithDownLoad(httpURLConnection);
	}

	/**
	 * 处理Http描述
	 * 
	 * @param listener
	 * @throws Exception
	 */
	private void dealWithHttpConnection(AbstractNetTask listener)
			throws Exception {
		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		try {
			httpURLConnection = getHttpURLConnection();
			// 设置是否Gzip请求
			if (isGzipRequest) {
				httpURLConnection.addRequestProperty("Accept-Encoding",
						"gzip,deflate");
			} else {
				httpURLConnection.addRequestProperty("Accept-Encoding", "");
			}
			// 添加请求头
			listener.onAddHeaders(httpURLConnection);
			switch (mReqType) {
			case Get:
				httpURLConnection.setRequestMethod("GET");
				break;
			case Post:
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setDoOutput(true);
				OutputStream outputEntity = null;
				try {
					// 获取输出流，写要提交的数据
					outputEntity = httpURLConnection.getOutputStream();
					listener.getEntity(outputEntity);
				} catch (Exception e) {
					e.printStackTrace();
					// A request without its whole body is not sent
					throw e;
				} finally {
					if (outputEntity != null) {
						try {
							outputEntity.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			default:
				break;
			}

			// getResponseCode sends the request if it has not been sent yet and waits for the
			// status line, bounded by the read timeout.
			int responseCode = httpURLConnection.getResponseCode();

			// 4xx and 5xx answers come with the error stream, which is null when they have no body
			inputStream = responseCode < 400 ? httpURLConnection.getInputStream()
					: httpURLConnection.getErrorStream();
			String contentEncoding = httpURLConnection.getContentEncoding();

			String result = inputStream == null ? null : Utils.parseInputString(
					Utils.decodeInputStream(inputStream, contentEncoding));

			// An empty or absent body falls back to the status-line message; for example, a
			// bodiless 404 yields its reason phrase such as "Not Found".
			if (TextUtils.isEmpty(result)) {
				result = httpURLConnection.getResponseMessage();
			}
			// 交由请求者进行解析
			listener.onRecive(responseCode, result);
		} finally {
			// Cleanup runs on success and on any exception, including one thrown by onRecive,
			// before the exception propagates.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (httpURLConnection != null) {
				try {
					httpURLConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * dealWithHttpDownLoad also uses this helper for https URLs, so downloads never get the SSL
	 * setup of getHttpsURLConnection.
	 */
	private HttpURLConnection getHttpURLConnection() throws IOException {
		// 打开链接
		HttpURLConnection httpURLConnection = (HttpURLConnection) mUrl
				.openConnection();
		// 设置超时时间
		httpURLConnection.setConnectTimeout(socket_timeout);
		httpURLConnection.setReadTimeout(http_timeout);
		httpURLConnection.setInstanceFollowRedirects(true);
		httpURLConnection.addRequestProperty("Accept-Charset", "UTF-8;");
		return httpURLConnection;
	}

	/**
	 * 处理Https描述
	 * 
	 * @param listener
	 * @throws Exception
	 */
	private void dealWithHttpsConnection(AbstractNetTask listener)
			throws Exception {
		// Mirrors dealWithHttpConnection step for step, except that the connection comes from
		// getHttpsURLConnection and no Accept-Encoding header is set when gzip is off.
		HttpsURLConnection httpsURLConnection = null;
		InputStream inputStream = null;
		try {
			httpsURLConnection = getHttpsURLConnection();
			// 设置是否Gzip请求
			if (isGzipRequest) {
				httpsURLConnection.addRequestProperty("Accept-Encoding",
						"gzip,deflate");
			}
			// 添加请求头
			listener.onAddHeaders(httpsURLConnection);
			switch (mReqType) {
			case Get:
				httpsURLConnection.setRequestMethod("GET");
				break;
			case Post:
				httpsURLConnection.setRequestMethod("POST");
				httpsURLConnection.setDoOutput(true);
				OutputStream outputEntity = null;
				try {
					// 获取输出流，写要提交的数据
					outputEntity = httpsURLConnection.getOutputStream();
					listener.getEntity(outputEntity);
				} catch (Exception e) {
					e.printStackTrace();
					// A request without its whole body is not sent
					throw e;
				} finally {
					if (outputEntity != null) {
						try {
							outputEntity.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			default:
				break;
			}

			int responseCode = httpsURLConnection.getResponseCode();

			// 4xx and 5xx answers come with the error stream, which is null when they have no body
			inputStream = responseCode < 400 ? httpsURLConnection.getInputStream()
					: httpsURLConnection.getErrorStream();
			String contentEncoding = httpsURLConnection.getContentEncoding();

			String result = inputStream == null ? null : Utils.parseInputString(
					Utils.decodeInputStream(inputStream, contentEncoding));

			if (TextUtils.isEmpty(result)) {
				result = httpsURLConnection.getResponseMessage();
			}
			// 交由请求者进行解析
			listener.onRecive(responseCode, result);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (httpsURLConnection != null) {
				try {
					httpsURLConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each call builds a fresh SSLContext with a new MyX509TrustManager as its trust managers and
	 * default key managers and randomness. It installs that context and TrustAnyHostnameVerifier
	 * on this connection alone.
	 */
	private HttpsURLConnection getHttpsURLConnection() throws IOException,NoSuchAlgorithmException, KeyManagementException {
		// 打开链接
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) mUrl
				.openConnection();
		// 设置超时时间
		httpsURLConnection.setConnectTimeout(socket_timeout);
		httpsURLConnection.setReadTimeout(http_timeout);
		// 设置https 的SSLSocketFactory
		TrustManager[] tm = { new MyX509TrustManager() };
		SSLContext sslContext = SSLContext.getInstance("SSL");
		sslContext.init(null, tm, null);

		httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		httpsURLConnection.setHostnameVerifier(new TrustAnyHostnameVerifier());

		httpsURLConnection.setInstanceFollowRedirects(true);
		httpsURLConnection.addRequestProperty("Accept-Charset", "UTF-8;");
		return httpsURLConnection;
	}
}
