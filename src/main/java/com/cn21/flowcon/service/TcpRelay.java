/*
 * Relays one client connection on a private selector. connectRemote opens a protected non-blocking
 * socket, either to the upstream proxy or straight to the target, and handleConnect finishes it.
 * For proxied sessions, handleProxyProtocol then runs the upstream handshake through
 * session.status 0, 1 and 2. When a step is refused, the remote key is usually closed and
 * connectRemote(null, ...) reconnects directly so the client still reaches its target. The loop
 * ends after 30 s with no events, on interruption, or on a ProxyException, and cleanup then closes
 * the selector and both channels.
 */
package com.cn21.flowcon.service;

import com.cn21.flowcon.api.Pair;
import com.cn21.flowcon.utils.LogUtil;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Relays one accepted local client to its target, either directly or through an upstream SOCKS5
 * proxy chosen by session.monitorGroup. It runs its own selector on whatever thread executes it.
 */
public class TcpRelay implements Runnable {
	private ICGVpnProxyManager proxyManager;
	private SocksUtil.ProxyRequest session;
	private SocketChannel remoteChannel;
	private Selector selector;
	private String logPrefix;
	/**
	 * Shared by every instance and used only to number log prefixes.
	 */
	private static int connectionCount = 0;
	
	public TcpRelay(ICGVpnProxyManager proxyManager, SocksUtil.ProxyRequest session) {
		this.proxyManager = proxyManager;
		this.session = session;
		logPrefix = "TCP("+(connectionCount++)+")->";
	}

	@Override
	public void run() {
		if(session == null || proxyManager == null) return;
		try {
			logPrefix += "(" + session.host + ":" + session.port + ")";
			selector = Selector.open();
			connectRemote(session.monitorGroup, session);
			ByteBuffer buffer =  ByteBuffer.allocate(1500);
			SelectionKey selectionKey;
			while(!Thread.interrupted()) { // if timeout,select() will returns 0
				// A 0 return means 30 s passed with no ready key, which ends the relay.
				if(0 >= selector.select(30000L)) break;
				Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
				while(iterator.hasNext()) {
					selectionKey = iterator.next();
					iterator.remove();
					try {
						if(selectionKey.isConnectable()) { // remote channel connected
							handleConnect(selectionKey);
						} else if(selectionKey.isReadable()) { // have data to read
							// The attachment tells the phase: a ProxyRequest means the connect or
							// handshake is still running, while a SocketChannel means
							// switchToRelay has paired the two channels.
							if(selectionKey.attachment() instanceof SocksUtil.ProxyRequest)
								handleProxyProtocol(selectionKey, buffer);
							else
								relayData(selectionKey, (SocketChannel)selectionKey.attachment(), buffer);
						}
					} catch(Exception ex) {
						selectionKey.cancel();
						// A ProxyException escapes to the outer catch and ends the whole relay;
						// any other error only cancels this key, and the loop keeps serving the
						// rest.
						if (ex instanceof SocksUtil.ProxyException) throw ex;
						LogUtil.d(logPrefix + (session.monitorGroup == null ? "普通收发" : "代理收发") + "异常：" + ex.getMessage());
					}
				}
			}
		} catch(Exception ex) {
			LogUtil.e(logPrefix + (session.monitorGroup == null ? "普通轮询" : "代理轮询") + "过程异常", ex);
			if(ex instanceof SocksUtil.ProxyException) {
				proxyManager.reportExceptionCode(((SocksUtil.ProxyException)ex).getErrorCode());
			}
		} finally {
			cleanup();
		}
	}
	
	private void cleanup() {
		LogUtil.d(logPrefix + (session.monitorGroup == null ? "普通收发" : "代理收发") + "过程结束");
		SocksUtil.closeSelector(selector);
		SocksUtil.closeChannel(remoteChannel);
		// The client channel is closed here as well, so after this task the client connection is
		// finished.
		SocksUtil.closeChannel(session.channel);
	}
	
	private void connectRemote(RequestState monitorGroup, SocksUtil.ProxyRequest session) throws Exception {
		// Socket creation, protection and the waitForUpdate check are serialized across relays
		// that share the manager. The remoteChannel field is overwritten, so retry callers close
		// the previous key first.
		synchronized(proxyManager) {
			remoteChannel = SocketChannel.open();
			remoteChannel.configureBlocking(false);
			if(!proxyManager.protectSocket(remoteChannel.socket())) {
				// A socket that cannot be protected fails the whole relay with the protect code
				// instead of falling back.
				throw new SocksUtil.ProxyException(ICGVpnProxyManager.EXCEPTION_CODE_PROTECT,"VPN保护机制失败");
			}
			remoteChannel.socket().setTcpNoDelay(true);
			
			// The proxy is used only when a group exists and waitForUpdate returns true. Otherwise
			// session.monitorGroup is cleared, so handleConnect treats this as a plain relay.
			if(monitorGroup != null && monitorGroup.orderMonitor.waitForUpdate()) {
				session.monitorGroup = monitorGroup;
				remoteChannel.connect(new InetSocketAddress(monitorGroup.orderMonitor.getDomain(),Integer.parseInt(monitorGroup.orderMonitor.getPort())));
			} else {
				session.monitorGroup = null;
				remoteChannel.connect(new InetSocketAddress(session.host,session.port));
				// Falling back to direct while the group's order status is not 3 also broadcasts
				// the order code.
				if(monitorGroup != null && monitorGroup.orderMonitor.getStatus()!= 3) {
					proxyManager.postExceptionBroadcast(monitorGroup, ICGVpnProxyManager.EXCEPTION_CODE_ORDER);
				}
			}
			// The session is attached so handleConnect can read monitorGroup, target and status.
			remoteChannel.register(selector,SelectionKey.OP_CONNECT,session);
		}
	}
	
	private void handleConnect(SelectionKey selectionKey) throws Exception {
		SocketChannel remoteChannel = (SocketChannel) selectionKey.channel();
		SocksUtil.ProxyRequest session = (SocksUtil.ProxyRequest) selectionKey.attachment();
		if (session == null) return;
		try {
			// A false return leaves OP_CONNECT registered, so the key is retried on a later
			// select.
			if (remoteChannel.finishConnect()) {
				if (session.monitorGroup == null) {
					switchToRelay(selectionKey);
				} else {
					Pair<String,String> credential = proxyManager.buildProxyCredential(session.monitorGroup, session.host,session.port);
					if(credential == null) {
						proxyManager.postExceptionBroadcast(session.monitorGroup, ICGVpnProxyManager.EXCEPTION_CODE_OTHER);
						SocksUtil.closeKey(selectionKey);
						// Without a credential the relay goes direct; connectRemote(null, ...)
						// clears monitorGroup, so the next connect takes the plain branch.
						connectRemote(null, session);
					} else {
						remoteChannel.register(selector, SelectionKey.OP_READ, session);
						// 向代理服务器发送认证方法协商请求
						byte[] result = {(byte) 0x05, (byte) 0x02, (byte) 0x02, (byte) 0x81};
						ByteBuffer byteBuffer = ByteBuffer.wrap(result);
						while (byteBuffer.hasRemaining()) {
							remoteChannel.write(byteBuffer);
						}
						// Status 0 now means waiting for the method reply; the credential is kept
						// for the next step.
						session.status = 0;
						session.account = credential.first;
						session.password = credential.second;
					}
				}
			}
		} catch(Exception ex) {
			// On the proxy path a connect failure becomes a ProxyException with the connect code,
			// which ends the relay instead of falling back.
			if(session.monitorGroup != null) {
				throw new SocksUtil.ProxyException(ICGVpnProxyManager.EXCEPTION_CODE_CONNECT, ex.getMessage());
			} else {
				throw ex;
			}
		}
	}
	
	private void handleProxyProtocol(SelectionKey selectionKey,ByteBuffer buffer) throws Exception {
		SocketChannel proxyChannel = (SocketChannel) selectionKey.channel();
		SocksUtil.ProxyRequest session = (SocksUtil.ProxyRequest) selectionKey.attachment();
		if(session == null) return;
		((Buffer) buffer).clear();
		int len = proxyChannel.read(buffer);
		if (len < 0) { // remote close channel
			SocksUtil.closeKey(selectionKey);
			SocksUtil.closeChannel(session.channel);
		} else {
			((Buffer) buffer).flip();
			switch (session.status) {
				case 0: { // 客户端说明使用帐号密码验证
					buffer.get(); // SOCKS协议版本号,现在是5
					byte authenticationMethod = buffer.get(); // 代理服务器选择的认证方法
					if (authenticationMethod == (byte) 0x81 || authenticationMethod == (byte) 0x02) {
						((Buffer) buffer).clear();
						// For account "ab" and password "xyz", the message is 01 02 'a' 'b' 03 'x'
						// 'y' 'z'.
						buffer.put((byte) 0x01); // 帐号密码子协商版本号,总是1
						buffer.put((byte) session.account.length()); // 帐号长度
						buffer.put(session.account.getBytes("UTF-8"));// 帐号
						buffer.put((byte) session.password.length()); // 密码长度
						buffer.put(session.password.getBytes("UTF-8")); // 密码
						((Buffer) buffer).flip();
						proxyChannel.write(buffer); // 发送给代理服务器
						session.status = 1;
						// Only method 0x81 expects the extra flow fields in the next reply, so
						// only then is an OrderResult created.
						if(authenticationMethod == (byte)0x81) session.result = new SocksUtil.OrderResult();
						break;
					}
					proxyManager.postExceptionBroadcast(session.monitorGroup, ICGVpnProxyManager.EXCEPTION_CODE_OTHER);
					SocksUtil.closeKey(selectionKey);
					connectRemote(null, session);
					break;
				}
				case 1: {
					RequestState monitorGroup = session.monitorGroup;
					buffer.get(); // SOCKS协议版本号,现在是5
					byte result = buffer.get();
					// With 0x81 the reply continues with a flow status, then 4-byte used, 4-byte
					// remaining and 8-byte total flow, each little-endian.
					if(session.result != null) {
						session.result.flowStatus = buffer.get();
						byte[] flowBytes = new byte[4];
						buffer.get(flowBytes, 0, 4);
						session.result.usedFlow = NetworkAddressUtil.bytesToLongLittleEndian(flowBytes, 0, 4);
						buffer.get(flowBytes, 0, 4);
						session.result.remainFlow = NetworkAddressUtil.bytesToLongLittleEndian(flowBytes, 0, 4);
						flowBytes = new byte[8];
						buffer.get(flowBytes, 0, 8);
						session.result.totalFlow = NetworkAddressUtil.bytesToLongLittleEndian(flowBytes, 0, 8);
					}
					LogUtil.d(logPrefix + monitorGroup.orderMonitor.getRemainFlow() + "代理服务器协商结果：" + result);
					boolean next = false;
					String errorCode = ICGVpnProxyManager.EXCEPTION_CODE_OTHER;
					// Result 0 continues to CONNECT. 0xFE and 0xFC select the order and frozen
					// codes. 0xF8 and 0xFB go direct for the app's own API host; otherwise they
					// request an order update and then either continue (0xF8) or reconnect through
					// the proxy (0xFB). Any other value falls back to direct with the other code.
					if(result == (byte)0xFE) {
						proxyManager.applyOrderResult(monitorGroup, session.result);
						errorCode = ICGVpnProxyManager.EXCEPTION_CODE_ORDER;
					} else if(result == 0) {
						next = true;
						proxyManager.applyOrderResult(monitorGroup, session.result);
					} else if(result == (byte)0xFC) {
						monitorGroup.orderMonitor.setProxyInfo(monitorGroup.orderMonitor.getStatus(),null, null, null);
						errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FROZEN;
					} else if(result == (byte)0xF8) {
						if(proxyManager.isOwnApiConnection(monitorGroup.appMonitor.getPackageName(), session.host)) {
							SocksUtil.closeKey(selectionKey);
							connectRemote(null, session);
							break;
						} else {
							if(proxyManager.requestOrderUpdate(monitorGroup)) next = true;
							else errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FAIL;
						}
					} else if(result == (byte)0xFB) {
						if(proxyManager.isOwnApiConnection(monitorGroup.appMonitor.getPackageName(), session.host)) {
							SocksUtil.closeKey(selectionKey);
							connectRemote(null, session);
							break;
						} else {
							if(proxyManager.requestOrderUpdate(monitorGroup)) {
								SocksUtil.closeKey(selectionKey);
								connectRemote(monitorGroup, session);
								break;
							}
							else errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FAIL;
						}
					}
					if (next) {
						// 请求代理服务器连接目标地址
						((Buffer) buffer).clear();
						buffer.put((byte) 0x05);
						buffer.put((byte) 0x01);
						buffer.put((byte) 0x00);
						buffer.put((byte) 0x01);
						buffer.put(Inet4Address.getByName(session.host).getAddress());
						// The port is split big-endian: 443 gives 0x01 then 0xBB.
						buffer.put((byte) ((session.port) >> 8));
						buffer.put((byte) (session.port & 0xFF));
						((Buffer) buffer).flip();
						proxyChannel.write(buffer);
						// Status 2 now waits for the CONNECT result.
						session.status = 2;
					} else {
						proxyManager.postExceptionBroadcast(monitorGroup, errorCode);
						SocksUtil.closeKey(selectionKey);
						connectRemote(null, session);
					}
					break;
				}
				case 2: {
					RequestState monitorGroup = session.monitorGroup;
					boolean next = false;
					String errorCode = ICGVpnProxyManager.EXCEPTION_CODE_OTHER;
					buffer.get(); // SOCKS 协议版本号, 现在是 5
					byte result = buffer.get();
					LogUtil.d(logPrefix + monitorGroup.orderMonitor.getRemainFlow() +"代理服务器连接结果：" + result);
					// 0 starts relaying. 0x0A goes direct for the own API host, or reconnects
					// through the proxy after a successful order update. 0x04 broadcasts with a
					// null code, and any other value broadcasts the other code; every path that
					// leaves next false falls back to direct.
					if(result == (byte)0x00) {
						switchToRelay(selectionKey);
						next = true;
					} else if(result == (byte)0x0A) {
						if(proxyManager.isOwnApiConnection(monitorGroup.appMonitor.getPackageName(), session.host)) {
							SocksUtil.closeKey(selectionKey);
							connectRemote(null, session);
							next = true;
						} else if(proxyManager.requestOrderUpdate(monitorGroup)) {
							SocksUtil.closeKey(selectionKey);
							connectRemote(monitorGroup, session);
							next = true;
						} else {
							errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FAIL;
						}
					} else if(result == (byte)0x04) {
						errorCode = null;
					}
					if(!next) {
						proxyManager.postExceptionBroadcast(session.monitorGroup, errorCode);
						SocksUtil.closeKey(selectionKey);
						connectRemote(null, session);
					}
					break;
				}
			}
		}
	}

	// Relay for both directions
	private void relayData(SelectionKey selectionKey,SocketChannel companion,ByteBuffer buffer) throws Exception {
		SocketChannel sc = (SocketChannel) selectionKey.channel();
		((Buffer) buffer).clear();
		int temp = sc.read(buffer);
		// End of stream cancels only this direction's key; the other side keeps relaying until it
		// ends too or the selector sits idle for 30 s.
		if(temp < 0) {
			selectionKey.cancel();
			LogUtil.d(logPrefix + "读取完毕");
		} else if(temp > 0) {
			((Buffer) buffer).flip();
			// The companion is non-blocking and may accept only part of the data, so write is
			// repeated until the buffer is drained.
			while(buffer.hasRemaining()) {
				companion.write(buffer);
			}
		}
	}

	private void switchToRelay(SelectionKey selectionKey) throws Exception {
		SocketChannel remoteChannel = (SocketChannel) selectionKey.channel();
		SocksUtil.ProxyRequest session = (SocksUtil.ProxyRequest) selectionKey.attachment();
		if(session == null) return;
		// Status 3 marks the relay phase. Each channel is attached to the other, so relayData
		// always writes to the opposite side, and registering the remote again replaces its
		// ProxyRequest attachment.
		session.status = 3;
		session.channel.register(selector, SelectionKey.OP_READ, remoteChannel);
		remoteChannel.register(selector,SelectionKey.OP_READ, session.channel);
	}
}
