/*
 * Accepts local SOCKS5 clients on a non-blocking server socket, then does the no-auth greeting and
 * parses CONNECT on one selector thread. update() starts run() on the manager's pool once the
 * observed state is 3. stop() sets the flag and closes the selector and server channel, which ends
 * the loop. Each client key carries a ProxyRequest whose status goes from 0 to 2. After the
 * CONNECT reply, the key is cancelled and the channel is handed to a UdpProxyHandler or TcpRelay
 * task. If the loop fails with a "Too many open files" error, the listener is rebuilt on the same
 * address.
 */
package com.cn21.flowcon.service;

import com.cn21.flowcon.utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public final class SocksListener implements Runnable, Observer {
	private Selector selector;
	private InetSocketAddress localAddress;
	private ServerSocketChannel serverChannel;
	private String logPrefix ="TUN->";
	private ICGVpnProxyManager proxyManager;
	/**
	 * Written by stop() on another thread and read by the run loop and reportListenerError;
	 * volatile makes the change visible to both.
	 */
	private volatile boolean stopped = false;
	
	public SocksListener(ICGVpnProxyManager proxyManager, InetSocketAddress localAddress) throws IOException {
		this.proxyManager = proxyManager;
		this.localAddress = localAddress;
		openServerChannel();
	}
	
	/**
	 * Replaces both the selector and serverChannel fields, so a caller rebuilding the listener
	 * must close the old ones first. SO_REUSEADDR lets the new socket bind the same address right
	 * after the old one closes.
	 */
	private void openServerChannel() throws IOException {
		serverChannel = ServerSocketChannel.open();
		serverChannel.socket().setReuseAddress(true);
		serverChannel.socket().bind(localAddress);
		selector = Selector.open();
		serverChannel.configureBlocking(false);
		serverChannel.register(selector,SelectionKey.OP_ACCEPT);
	}
	
	private void reportListenerError(String exceptionString) {
		// The exception text is ignored; only the establish code is reported, and only while
		// stopped is false, so failures caused by stop() closing the channels stay silent.
		if(!stopped) proxyManager.reportExceptionCode(ICGVpnProxyManager.EXCEPTION_CODE_ESTABLISH);
	}
	
	private boolean recoverFromFileLimit(String exceptionString) {
		// Returns true only when the text mentions the open-file limit and the rebuild succeeds;
		// run() then continues with the new selector after a 200 ms pause.
		if(exceptionString == null || !exceptionString.contains("Too many open files")) return false;
		try {
			// The old listener and its waiting clients are closed first, so the address is free again.
			for (SelectionKey key : selector.keys()) {
				if (key.isValid()) SocksUtil.closeKey(key);
			}
			selector.close();
			openServerChannel();
			Thread.sleep(200);
			return true;
		} catch (Exception ex) {
			LogUtil.e(logPrefix + "监听通道重建失败", ex);
			return false;
		}
	}

	/**
	 * 状态3（运行中）时在管理类的线程池里开始监听；停止由服务的stopTunnel调用stop()
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (((ObservableState) observable).getState() == 3) {
			proxyManager.executeTask(this);
		}
	}

	public void stop() {
		try {
			// The flag is set before closing, so the failure that closing causes in run() ends the
			// loop without a report.
			stopped = true;
			LogUtil.d(logPrefix + "停止监听");
			if(selector != null) selector.close();
			if(serverChannel != null) serverChannel.close();
		} catch (Exception ex) {
			LogUtil.log(ex);
		}
	}
	
	@Override
	public void run() {
		SelectionKey selectionKey;
		ByteBuffer buffer = null;
		while (!stopped) {
			try {
				// A return of 0 (woken or interrupted) just loops back and rechecks stopped.
				if (selector.select() > 0) {
					Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
					while (iterator.hasNext()) {
						selectionKey = iterator.next();
						// The key must leave the selected set, or the next select would return it
						// again.
						iterator.remove();
						try {
							if (!selectionKey.isValid()) {
								LogUtil.d(logPrefix + "not valid");
								SocksUtil.closeKey(selectionKey);
								continue;
							}
							if (selectionKey.isAcceptable()) {
								ServerSocketChannel ss = (ServerSocketChannel) selectionKey.channel();
								// One buffer serves every later read on this thread;
								// handleSocksRead clears it before each use.
								buffer = ByteBuffer.allocate(1500);
								acceptClient(selectionKey, ss.accept(), buffer);
							} else if (selectionKey.isReadable()) {
								handleSocksRead(selectionKey, buffer);
							}
						} catch (Exception ex) {
							LogUtil.log(ex);
							// A failed accept keeps the listening key and goes to the handler below.
							if (selectionKey.channel() == serverChannel) throw ex;
							// Only this client's key is cancelled; the loop goes on with the other
							// ready keys.
							selectionKey.cancel();
						}
					}
				}
			} catch (Exception ex) {
				LogUtil.e(logPrefix + "监听异常", ex);
				String exceptionString = ex.toString();
				// Only the file-limit case retries; any other failure reports once and ends the
				// listener.
				if(recoverFromFileLimit(exceptionString)) {
					continue;
				}
				reportListenerError(exceptionString);
				break;
			}
		}
	}
	
	// 将连接交给UDP代理处理
	private void startUdpProxy(SelectionKey selectionKey) {
		// True means the pool took the task, so the key is cancelled to remove the channel from
		// this selector while leaving it open for the handler; on false, closeKey closes the
		// client.
		if (proxyManager.executeTask(new UdpProxyHandler(
				proxyManager,
				(SocketChannel)selectionKey.channel()))) {
			selectionKey.cancel();
			return;
		} 
		SocksUtil.closeKey(selectionKey);
	}
	
	private void startTcpRelay(SelectionKey selectionKey, SocksUtil.ProxyRequest session) throws Exception {
		session.channel = (SocketChannel) selectionKey.channel();
		// Same hand-off as startUdpProxy, with the client channel stored in the session for
		// TcpRelay to use and later close.
		if(proxyManager.executeTask(new TcpRelay(proxyManager, session))) {
			selectionKey.cancel();
			return;
		} 
		SocksUtil.closeKey(selectionKey);
	}
	
	private void acceptClient(SelectionKey selectionKey, SocketChannel client, ByteBuffer buffer) {
		try {
			client.socket().setTcpNoDelay(true);
			client.configureBlocking(false);
			// Each client gets a fresh ProxyRequest whose status field drives handleSocksRead.
			client.register(selector,SelectionKey.OP_READ,new SocksUtil.ProxyRequest());
		} catch(Exception ex) {
			LogUtil.log(ex);
			SocksUtil.closeChannel(client);
		}
	}

	// Data arrived from the app
	private void handleSocksRead(SelectionKey selectionKey, ByteBuffer buffer) {
		SocketChannel sc = (SocketChannel) selectionKey.channel();
		try {
			SocksUtil.ProxyRequest session = (SocksUtil.ProxyRequest) selectionKey.attachment();
			if (session == null) return;
			((Buffer) buffer).clear();
			// The parsing expects the whole message in this one read; a short message makes a
			// get() throw BufferUnderflowException, which the catch below turns into closing the
			// key.
			int temp = sc.read(buffer);
			if (temp < 0) {
				SocksUtil.closeKey(selectionKey);
				LogUtil.d(logPrefix + "读取本地到尾部");
			} else if (temp > 0) {
				((Buffer) buffer).flip();
				switch (session.status) {
				case 0: { // socks5，无需密码，客户端给回应
					boolean noAuthOffered = false;
					byte method;
					// The reply defaults to 0xFF and becomes 0x00 only if the client offers method
					// 0. For example, greeting 05 02 02 00 scans 02, then 00, and the reply is 05
					// 00.
					byte[] result = { (byte) 0x05, (byte) 0xFF };
					temp = buffer.get(); // SOCKS协议版本号,现在是5
					if (temp == 5) {
						int methodCount;
						methodCount = buffer.get();
						for (int i = 0; i < methodCount; i++) {
							method = buffer.get();
							if (method == 0) { // 0x00 表示无需认证
								noAuthOffered = true;
								result[1] = 0;
								break;
							}
						}
					} else {
						LogUtil.d(logPrefix + "本地请求的格式不是socks5");
					}
					
					((Buffer) buffer).clear();
					buffer.put(result);
					((Buffer) buffer).flip();
					sc.write(buffer);
					// The reply is sent even on refusal, then the exception closes the key; the
					// status jumps straight from 0 to 2.
					if (noAuthOffered) {
						session.status = 2;
					} else {
						throw new Exception("local socks not pass");
					}
					break;
				}
				case 2: { // socks5 去连
					int port;
					boolean pass = false;
					temp = buffer.get(); // SOCKS协议版本号,现在是5
					if (temp == 5) { // Begin of SOCKS
						temp = buffer.get(); // 获取连接方式,CONNECT(0x01),BIND(0x02),UDP ASSOCIATE（0x03）
						if (temp == 1) { // CONNECT
							// Skips the reserved byte.
							buffer.get();
							int addressType = buffer.get(); // 获取目标地址类型:0x01：IPv4地址,0x03：域名,0x04：IPv6地址
							switch (addressType) {
							case 0x01: { // IpV4 地址
								byte[] addressByte = new byte[4];
								buffer.get(addressByte, 0, 4); // 获取目标地址
								session.host = NetworkAddressUtil.toIpv4String(addressByte); // 获取字节数组表示的换成标准的地址
								break;
							}
							case 0x03: { // 域名
								temp = buffer.get();
								byte[] addressByte = new byte[temp];
								buffer.get(addressByte, 0, temp); // 获取目标地址
								session.host = new String(addressByte, "UTF-8");
								break;
							}
							case 0x04: { // IpV6 地址
								byte[] addressByte = new byte[16];
								buffer.get(addressByte, 0, 16); // 获取目标地址
								session.host = NetworkAddressUtil.toIpv6String(addressByte);
								break;
							}
							default:
								throw new IOException("get dest host error");
							}
							byte[] portByte = new byte[2];
							buffer.get(portByte, 0, 2); // 获取目标端口
							// Port bytes are big-endian, so 01 BB gives 443.
							port = NetworkAddressUtil.bytesToIntBigEndian(portByte, 0, 2); // 获取字节数组表示的换成标准的端口
							session.port = port;
							pass = true;
						}
					}
					if (pass) {
						byte[] result = new byte[10];
						// SOCKS协议版本号
						// 应答字段(1字节)
						// 保留字段(1字节)
						// 目标地址类型(1字节)
						// 绑定的地址(4字节)
						// 绑定的端口(2字节)
						Arrays.fill(result, (byte) 0x00);
						// The reply is 05 00 00 01 with a zero address and port, sent before any
						// remote connection exists.
						result[0] = 5;
						result[3] = 1;
						((Buffer) buffer).clear();
						buffer.put(result);
						((Buffer) buffer).flip();
						sc.write(buffer); // 向本地连接发送socks5的标准回应
						// 127.0.0.1:7300 的请求交给UDP处理
						if("127.0.0.1".equals(session.host) && 7300 == session.port) {
							startUdpProxy(selectionKey);
							break;
						}
						// Uses the client's own source port plus the target to pick a monitor
						// group; a null group makes TcpRelay connect directly.
						session.monitorGroup = proxyManager.findTcpMonitorGroup(sc.socket().getPort(), session.host, session.port);
						startTcpRelay(selectionKey, session);
					} else {
						throw new Exception("local socks not pass");
					}
					break;
				}
				default:
					break;
				}
			}
		} catch (Exception ex){
			LogUtil.e(logPrefix + "读取本地发生异常", ex);
			SocksUtil.closeKey(selectionKey);
			// A ProxyException carries its own code, which is reported; other errors only close
			// the client.
			if(ex instanceof SocksUtil.ProxyException) {
				proxyManager.reportExceptionCode(((SocksUtil.ProxyException)ex).getErrorCode());
			}
		}
	}

}
