/*
 * Runs a single-threaded selector loop that relays UDP datagrams between one local stream channel
 * and per-id remote datagram channels. Local frames carry a little-endian length, a type byte, a
 * 2-byte id, the destination address and port, then the payload. handleLocalRead reassembles a
 * frame and keeps one ConnectionInfo per id. It then either opens a remote route, through a SOCKS5
 * relay when the manager supplies a usable group and directly otherwise, or forwards on the
 * existing one. handleRemoteRead wraps each reply in a frame and writes it back; the loop ends on
 * interruption, an outer exception, or a quiet 30-second timeout with no connections, then close()
 * releases everything.
 */
package com.cn21.flowcon.service;

import android.util.SparseArray;

import com.cn21.flowcon.api.Pair;
import com.cn21.flowcon.service.SocksUtil.ConnectionInfo;
import com.cn21.flowcon.service.SocksUtil.OrderResult;
import com.cn21.flowcon.service.SocksUtil.SocksReply;
import com.cn21.flowcon.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * 处理本地通道传来的UDP数据包，直连或经代理服务器转发到远端，并把远端回包写回本地通道
 */
public final class UdpProxyHandler implements Runnable {
	/**
	 * Counter shared by all instances, used only to number each handler's log tag.
	 */
	private static int instanceCount = 0;
	private String tag;
	private Selector selector;
	/**
	 * One ConnectionInfo per packet id, created on the first local frame; an entry is removed when
	 * forwarding or reading for that id fails, so the next frame with that id starts a new route.
	 */
	private SparseArray<ConnectionInfo> connections;
	private ICGVpnProxyManager proxyManager;
	private SocketChannel localChannel;
	// The local packet being gathered: a packet may arrive with others or split across reads.
	private ByteBuffer localPacket = ByteBuffer.allocate(65520);
	
	public UdpProxyHandler(ICGVpnProxyManager proxyManager, SocketChannel channel) {
		this.proxyManager = proxyManager;
		localChannel = channel;
		tag = "UDP-" + instanceCount++ + "->";
		LogUtil.d(tag + "生成类");
	}

	@Override
	public void run() {
		if (proxyManager != null && localChannel != null) {
			try {
				selector = Selector.open();
				// Registering requires the local channel to be non-blocking already, as register
				// throws for a blocking channel.
				localChannel.register(selector, SelectionKey.OP_READ);
				// Scratch buffer shared by local and remote handling; each handler clears it
				// before use, which works because all keys are handled in turn on this thread.
				ByteBuffer buffer = ByteBuffer.allocate(65520);				
				while (!Thread.interrupted()) {
					boolean idle = false;					
					// Waits at most 30 seconds; a result of 0 means nothing became ready in that
					// time.
					if (selector.select(30000) > 0) {
						Set<SelectionKey> keySet = selector.selectedKeys();
						Iterator<SelectionKey> iterator = keySet.iterator();
						while (iterator.hasNext()) {
							SelectionKey selectionKey = iterator.next();
							// The key must be removed from the selected set, otherwise the
							// selector would report it again on the next select.
							iterator.remove();
							try {
								//没有附件的是本地通道，附件为ConnectionInfo的是远端通道
								if(selectionKey.attachment() == null){
									//本地数据
									handleLocalRead(selectionKey, buffer);
								}else {
									//远端数据
									handleRemoteRead(selectionKey, buffer);
								}
							} catch (Exception e) {
								//异常的话就直接关闭相应的选择钥匙
								LogUtil.e(tag, e);
								selectionKey.cancel();
							}
						}
					} else {
						//超时收不到请求了，没有活动中的通道就结束
						idle = true;												
						// connections stays null until the first local frame is parsed, so a
						// handler that never receives one stops after its first timeout.
						if(connections != null){
							int size = connections.size();
							if(size > 0){
								//还有通道在活动，那就不能断线
								idle = false;
							}
						}
					}
					if(idle){
						LogUtil.d(tag + "收不到请求了");
						break;
					}
				}
			} catch (Exception e) {
				LogUtil.e(tag+"本地轮询请求发生异常", e);
			} finally {				
				// close() runs whether the loop ended by timeout, interruption or exception.
				close();
			}
		}
	}
	
	/**
	 * Closes the selector and local channel first, then every remote datagram channel and proxy
	 * channel still in connections; errors while closing the per-id channels are only logged.
	 */
	public void close(){
		LogUtil.d(tag+"本地关闭");
		SocksUtil.closeSelector(selector);
		SocksUtil.closeChannel(localChannel);
		try{
			if(connections != null){
				int size = connections.size();
				for(int i=0; i<size; i++){
					ConnectionInfo info = connections.valueAt(i);
					SocksUtil.closeDatagramChannel(info.remoteChannel);
					SocksUtil.closeChannel(info.proxyChannel);
				}
				connections.clear();
			}
		}catch(Exception e){
			LogUtil.log(e);
		}
	}
	
	/**
	 * Moves data into buffer and parses it only once a whole frame has arrived; a partial frame
	 * stays in localPacket for the next readiness event.
	 */
	private void handleLocalRead(SelectionKey selectionKey, ByteBuffer buffer){		
		SocketChannel channel = (SocketChannel) selectionKey.channel();
		try {			
			buffer.clear();
			// Each packet starts with its 2-byte little-endian length, so a read stops at the end of
			// the packet; only a whole packet is moved to the buffer.
			if (localPacket.position() < 2) {
				// Limiting to 2 makes this read take only the length prefix.
				localPacket.limit(2);
			}
			int readLen = channel.read(localPacket);
			// Once the prefix is complete the limit grows to cover the declared length, e.g.
			// prefix bytes 0x20 0x00 give 32 and a limit of 34, and a second read starts on the
			// body at once.
			if (localPacket.position() == 2 && localPacket.limit() == 2) {
				localPacket.limit(2 + NetworkAddressUtil.bytesToIntLittleEndian(localPacket.array(), 0, 2));
				readLen = channel.read(localPacket);
			}
			// A frame is handed on only when its limit is reached; clear() then resets position to
			// 0 so the next read starts a new prefix.
			if (!localPacket.hasRemaining()) {
				localPacket.flip();
				buffer.put(localPacket);
				localPacket.clear();
			}
			// readLen comes from the last read made; when it is -1 the key is cancelled and any
			// frame just moved into buffer is not parsed.
			if (readLen < 0) {
				//读取本地到末尾
				LogUtil.d(tag+"读取本地到末尾");
				selectionKey.cancel();
			} else if (buffer.position() == 5 || buffer.position() == 0) {
				// Position 0 means no whole frame yet; 5 means a frame holding only the length,
				// type and id, with no address or payload.
				LogUtil.d(tag+"本地数据包没有内容，不做处理");
			} else {
				buffer.flip();
				// After the id comes the address, a big-endian port and the payload, which is all
				// that buffer has left once the port is read.
				byte lengthLow = buffer.get();
				byte lengthHigh = buffer.get();
				byte typeByte = buffer.get();
				byte[] idBytes = new byte[2];
				buffer.get(idBytes, 0, 2);
				int id = NetworkAddressUtil.bytesToIntLittleEndian(idBytes, 0, 2);
				byte socksAddressType = 0;		
				String destAddress = null;
				byte[] addressBytes = null;
				int port = 0;
				// The chosen address type also fixes the sizes used later: 4 or 16 address bytes
				// in the request header, the reply parsing and the stored header.
				if(typeByte == 0x08){
					//ipv6
					socksAddressType = 0x04;
					addressBytes = new byte[16];
					buffer.get(addressBytes);					
					destAddress = NetworkAddressUtil.toIpv6String(addressBytes);
				}else {
					//其它情况都按ipv4处理
					socksAddressType = 0x01;
					addressBytes = new byte[4];					
					buffer.get(addressBytes);
					destAddress = Inet4Address.getByAddress(addressBytes).getHostAddress();
				}
				byte[] portBytes = new byte[2];
				buffer.get(portBytes);
				port = NetworkAddressUtil.bytesToIntBigEndian(portBytes, 0, portBytes.length);
				LogUtil.d(tag + "接收到UDP包ID：" + id + "，地址：" + destAddress + "，" + port);
				ConnectionInfo ci = null;
				// Creating connections here means the first frame always builds a new
				// ConnectionInfo.
				if(connections == null){
					connections = new SparseArray<ConnectionInfo>();
				}else {
					ci = connections.get(id);
				}
				// The target and header come from the first frame seen for an id; later frames
				// with the same id reuse them even if their address differs.
				if(ci == null){
					ci = new ConnectionInfo();					
					ci.localChannel = channel;
					ci.id = id;
					ci.addressType = socksAddressType;
					ci.targetHost = destAddress;
					ci.targetPort = port;					
					// Header length is address bytes plus 7: 11 for IPv4 (2+1+2+4+2) and 23 for
					// IPv6; handleRemoteRead copies it in front of direct replies.
					ci.header = new byte[addressBytes.length + 7];
					ci.header[0] = lengthLow;
					ci.header[1] = lengthHigh;
					ci.header[2] = typeByte;
					System.arraycopy(idBytes, 0, ci.header, 3, idBytes.length);
					System.arraycopy(addressBytes, 0, ci.header, 3 + idBytes.length, addressBytes.length);
					System.arraycopy(portBytes, 0, ci.header, 3 + idBytes.length + addressBytes.length, portBytes.length);
					connections.put(id, ci);
				}
				// A null remoteChannel means no route exists yet for this id, so the group is
				// looked up and the route opened before this frame is sent.
				if(ci.remoteChannel == null){
					RequestState group = proxyManager.findUdpMonitorGroup(id, destAddress, port);				
					connectViaProxy(ci, group, buffer);
				}else {
					forwardData(ci, buffer);
				}				
			}
		} catch (Exception e) {
			LogUtil.e(tag+"读取本地请求异常", e);
			// Any failure here, including one thrown from connectViaProxy or connectAndSend,
			// closes the local key, and a ProxyException's code is also reported to the manager.
			SocksUtil.closeKey(selectionKey);
			if(e instanceof SocksUtil.ProxyException){
				proxyManager.reportExceptionCode(((SocksUtil.ProxyException)e).getErrorCode());
			}
		}
	}
	
	/**
	 * Opens a non-blocking datagram channel on an ephemeral port, connected to the given peer (the
	 * relay's bound address or the real target), registers it and sends the current frame. Holding
	 * the proxyManager lock serialises this with other code locking the same manager.
	 */
	private void connectAndSend(ConnectionInfo connectionObj, String remoteAddress, 
			int remotePort, ByteBuffer buffer) throws Exception{
		synchronized (proxyManager) {			
			DatagramChannel remoteChannel = DatagramChannel.open();
			try {
				// If the manager will not protect the socket, a ProxyException with the protect
				// code is thrown before anything is bound.
				if (!proxyManager.protectDatagramSocket(remoteChannel.socket())) {
					throw new SocksUtil.ProxyException(ICGVpnProxyManager.EXCEPTION_CODE_PROTECT, "VPN保护机制失败");
				} 
				remoteChannel.configureBlocking(false);
				connectionObj.remoteAddress = remoteAddress;
				connectionObj.remotePort = remotePort;
				//绑定随机的本地端口
				remoteChannel.socket().bind(new InetSocketAddress(0));
				remoteChannel.connect(new InetSocketAddress(remoteAddress, remotePort));
			} catch (Exception e) {
				// The half-made channel is closed and the error passes to the caller;
				// remoteChannel is left unset.
				SocksUtil.closeDatagramChannel(remoteChannel);
				throw e;
			}
			// The ConnectionInfo attachment is what run uses to route readiness on this channel to
			// handleRemoteRead.
			remoteChannel.register(selector, SelectionKey.OP_READ, connectionObj);
			connectionObj.remoteChannel = remoteChannel;
			if(connectionObj.proxyChannel != null){
				LogUtil.d(tag+"连接到代理服务器("+remoteAddress+":"+remotePort+")");
			}else {
				LogUtil.d(tag+"连接到普通目标服务器("+remoteAddress+":"+remotePort+")");
			}			
			forwardData(connectionObj, buffer);
		}
	}
	
	/**
	 * Sends the payload left in buffer (positioned just after the frame's port): direct routes
	 * send it as is, proxied routes prepend the SOCKS5 UDP request header first. On error both
	 * channels of the id are closed and its entry dropped.
	 */
	private void forwardData(ConnectionInfo ci, ByteBuffer buffer){
		try {
			if (ci.proxyChannel == null) {
				if (ci.remoteChannel != null && ci.remoteChannel.isConnected()) {
					// A connected DatagramChannel write sends the whole remaining buffer as one
					// datagram.
					ci.remoteChannel.write(buffer);
				} else {
					LogUtil.d(tag + "普通远端还没连接上，不能发送数据-" + ci.id);
				}
			} else {
				if(!ci.proxyChannel.isConnected()){
					LogUtil.d(tag + "代理连接通道已经断开，不能发送udp包-" + ci.id);
				}else {	
					//数据包代理远端还是连接了，那就把数据发送过去
					if (ci.remoteChannel != null && ci.remoteChannel.isConnected()) {
						//现在先不考虑分片问题（把所有FRG设置为0x00）						
						int buffSize = 3 + 1 ;
						int additionLen = 0;
						if(ci.addressType == 0x01){
							additionLen = 4;
						}else {
							additionLen = 16;
						}
						//地址、端口和8字节附加数据
						buffSize += (additionLen + 2 + 8);
						byte[] addressBytes = null;
						if(ci.addressType == 0x01){
							// targetHost holds a literal address, so getByName only parses it back
							// to bytes.
							addressBytes = Inet4Address.getByName(ci.targetHost).getAddress();
						}else {
							addressBytes = Inet6Address.getByName(ci.targetHost).getAddress();
						}						
						// Bytes 0 to 2 stay zero from array creation; e.g. a 100-byte IPv4 payload
						// gives a 118-byte datagram.
						byte[] sendData = new byte[buffSize + buffer.remaining()];
						sendData[3] = ci.addressType;
						System.arraycopy(addressBytes, 0, sendData, 4, additionLen);
						sendData[4 + additionLen] = (byte) (ci.targetPort >> 8);
						sendData[4 + additionLen + 1] = (byte) (ci.targetPort & 0xFF);
						// extraBytes must hold at least 8 bytes; connectViaProxy sets it from the
						// relay's reply before the first send.
						System.arraycopy(ci.extraBytes, 0, sendData, buffSize - 8, 8);
						buffer.get(sendData, buffSize, buffer.remaining());						
						// The shared buffer is reused for the assembled datagram; if it exceeds
						// 65520 bytes put throws, and the catch below closes the route.
						buffer.clear();
						buffer.put(sendData);
						buffer.flip();
						ci.remoteChannel.write(buffer);
					}else{
						LogUtil.d(tag + "代理远端还没连接上，不能发送数据-" + ci.id);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(tag+"发送数据到目标地址（"+ci.remoteAddress+":"+ci.remotePort+")发生异常", e);
			//出错时关闭代理连接和远端连接
			SocksUtil.closeChannel(ci.proxyChannel);
			SocksUtil.closeDatagramChannel(ci.remoteChannel);			
			if (connections != null) {
				connections.remove(ci.id);
			}
		}
	}
	
	/**
	 * Any outcome that leaves proxyOk false falls back to a direct connection after broadcasting
	 * errorCode.
	 */
	private void connectViaProxy(ConnectionInfo ci, RequestState group, ByteBuffer buffer) throws Exception{
		// Proxying is tried only when a group exists and its order monitor's waitForUpdate returns
		// true.
		if(group != null && group.orderMonitor.waitForUpdate()){
			//通过代理服务器
			SocketChannel channel = SocketChannel.open();
			try {
				// The control channel stays blocking, so the connect and the SOCKS5 exchange below
				// wait on this thread; errors propagate to handleLocalRead.
				if(!proxyManager.protectSocket(channel.socket())){
					throw new SocksUtil.ProxyException(ICGVpnProxyManager.EXCEPTION_CODE_PROTECT, "VPN保护机制失败");
				}
				channel.connect(new InetSocketAddress(group.orderMonitor.getDomain(), Integer.parseInt(group.orderMonitor.getPort())));
			} catch (Exception e) {
				SocksUtil.closeChannel(channel);
				throw e;
			}
			boolean proxyOk = false;
			// OTHER is what the broadcast carries when credential is null, when auth returns a
			// value not handled below, or when the connect reply has a status other than 0, 4 or
			// 10.
			String errorCode = ICGVpnProxyManager.EXCEPTION_CODE_OTHER;
			Socket socket = channel.socket();
			Pair<String, String> credential = proxyManager.buildProxyCredential(group, 
					socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
			if(credential != null){
				byte[] buff = new byte[1500];
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				OrderResult order = new OrderResult();
				int auth = SocksUtil.socks5Auth(buff, credential.first, credential.second, in, out, order);
				LogUtil.d(tag+group.appMonitor.getAppName()+"代理服务器协商结果："+auth);
				// Auth outcomes: -2 applies the order result but falls back with the order code, 0
				// succeeds, -4 clears the monitor's proxy details and falls back with the frozen
				// code, -8 counts as success only if an order update succeeds, and -5 retries on a
				// new connection after a successful update.
				if(auth == -2){
					proxyManager.applyOrderResult(group, order);
					errorCode = ICGVpnProxyManager.EXCEPTION_CODE_ORDER;
				}else if(auth == 0){
					proxyOk = true;
					proxyManager.applyOrderResult(group, order);
				}else if(auth == -4){
					group.orderMonitor.setProxyInfo(group.orderMonitor.getStatus(), null, null, null);
					errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FROZEN;
				}else if(auth == -8){
					if(proxyManager.requestOrderUpdate(group)){						
						proxyOk = true;						
					}else{
						errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FAIL;
					}
				}else if(auth == -5){
					if(proxyManager.requestOrderUpdate(group)){
						//摧毁再来一次
						SocksUtil.closeSocket(socket);
						//递归一下
						connectViaProxy(ci, group, buffer);
						// The recursive call has already sent this frame by some route; each retry
						// happens only while requestOrderUpdate keeps returning true.
						return;
					}else{
						errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FAIL;
					}
				}
				if(proxyOk){
					//协商通过后再向代理服务器发起请求
					String localAddress = socket.getLocalAddress().getHostAddress();
					// The reply gives the relay address and port that datagrams go to, plus the
					// extra bytes placed in every request header.
					SocksReply reply = SocksUtil.socks5Connect(buff, (byte) 4, 
							ci.addressType, localAddress, 0, in, out);
					LogUtil.d(tag+group.appMonitor.getAppName()+"代理服务器连接结果："+reply.replyStatus);
					if(reply.replyStatus == 0){
						// These are stored before connectAndSend because forwardData needs
						// proxyChannel and extraBytes to build the header.
						ci.monitorGroup = group;
						//数据包代理服务器也连接上了，那就保存下通道，同时把数据发送过去
						ci.proxyChannel = channel;						
						ci.extraBytes = reply.extraBytes;						
						connectAndSend(ci, reply.boundAddress, reply.boundPort, buffer);
					}else if(reply.replyStatus == 10){
						// proxyOk stays true after a successful retry, so the recursive call
						// alone handles this packet.
						if(proxyManager.requestOrderUpdate(group)){
							SocksUtil.closeSocket(socket);
							//递归一下
							connectViaProxy(ci, group, buffer);
						}else{
							errorCode = ICGVpnProxyManager.EXCEPTION_CODE_FAIL;
							proxyOk = false;
						}
					}else if(reply.replyStatus == 4){
						// Status 4 falls back with a null error code, so the broadcast carries no
						// code.
						proxyOk = false;
						errorCode = null;
					}else {
						proxyOk = false;
					}
				}
			}
			
			//后续的分支
			if(!proxyOk){
				//没有可用的代理连接，那就只能直接连接
				proxyManager.postExceptionBroadcast(group, errorCode);
				// Closing the socket releases the proxy control connection before the direct route
				// is opened.
				SocksUtil.closeSocket(socket);
				//直连远端，最后把数据发送过去
				connectAndSend(ci, ci.targetHost, ci.targetPort, buffer);
			}
		}else {
			//没有可用的代理连接，那就只能直接连接
			//状态不为3时发送异常广播
			connectAndSend(ci, ci.targetHost, ci.targetPort, buffer);
			// The direct route is opened first, so if it throws no broadcast is sent; a group with
			// status 3 is not reported.
			if (group != null && group.orderMonitor.getStatus() != 3){
				proxyManager.postExceptionBroadcast(group, ICGVpnProxyManager.EXCEPTION_CODE_ORDER);
			}
		}
	}
	
	/**
	 * Reads one datagram, rebuilds a local frame around it and writes that frame to the local
	 * channel; an empty read does nothing and end of stream closes only this key.
	 */
	private void handleRemoteRead(SelectionKey key, ByteBuffer buffer){
		DatagramChannel channel = (DatagramChannel)key.channel();
		ConnectionInfo connectionInfo = (ConnectionInfo)key.attachment();
		if (connectionInfo != null) {
			try{
				buffer.clear();
				int readLen = channel.read(buffer);
				if (readLen < 0) {
					//远端读取连接断开
					String type = connectionInfo.proxyChannel == null ? "普通":"代理";
					LogUtil.d(tag+type+"远端读取到到末尾（id:"+connectionInfo.id+")");
					SocksUtil.closeKey(key);
				} else if (readLen != 0) {
					buffer.flip();
					byte[] sendData;
					// Relay datagrams are read as 4 bytes (reserved, fragment, address type), the
					// address and port, then 8 extra bytes; the frame keeps 5 header bytes, the
					// address and port and the payload, so its size is the datagram size plus 5
					// minus the 12 dropped bytes, e.g. 4+6+8+100 = 118 gives 111.
					if(connectionInfo.proxyChannel != null && connectionInfo.proxyChannel.isConnected()){
						//只有从通过代理的服务器远端传过来的以下的如此拼装
						// 在跳过目标地址和端口后就是真实的传回内容了
						int infoLen = buffer.remaining() + 5 - 12;
						sendData = new byte[infoLen];
						//将请求前5字节拷贝来
						System.arraycopy(connectionInfo.header, 0, sendData, 0, 5);
						//跳过4字节
						for(int i=0; i<4; i++){
							buffer.get();
						}
						//读走地址+端口
						int addressPortLen = 0;
						// The frame's address and port come from the relay datagram, while bytes 0
						// to 4 (length placeholder, type, id) come from the stored header.
						if(connectionInfo.addressType == 0x01){
							//ipv4只要读4+2，写4+2
							addressPortLen = 6;
						}else {
							//ipv6只要读16+2，写16+2
							addressPortLen = 18;
						}
						//拷贝地址+端口到缓冲
						buffer.get(sendData, 5, addressPortLen);
						//跳过8字节附加数据
						for(int i=0; i<8; i++){
							buffer.get();
						}
						//在跳过目标地址和端口后就是真实的传回内容了
						buffer.get(sendData, 5 + addressPortLen, buffer.remaining());
					}else {
						// Direct routes reuse the whole stored header, 11 bytes for IPv4 and 23
						// for IPv6, so a 100-byte IPv4 reply becomes a 111-byte frame carrying the
						// original target address.
						int originLen = -1;
						if(connectionInfo.addressType == 0x01){
							originLen = 3 + 4 + 4;
						}else {
							originLen = 3 + 16 + 4;
						}
						int resultLen = originLen + buffer.remaining();
						sendData = new byte[resultLen];
						//将原请求的包头拷贝过来
						System.arraycopy(connectionInfo.header, 0, sendData, 0, originLen);
						//将返回数据的内容填充
						buffer.get(sendData, originLen, buffer.remaining());
					}
					//首2字节是整体的SOCKS5数据包长度
					byte[] lengthByte = NetworkAddressUtil.intToBytes(sendData.length - 2);
					// The prefix counts everything after itself, e.g. 109 for a 111-byte frame,
					// and overwrites the length bytes copied from the request header.
					sendData[0] = lengthByte[3];
					sendData[1] = lengthByte[2];
					buffer.clear();
					buffer.put(sendData);
					buffer.flip();
					if(connectionInfo.localChannel.isConnected()){
						// The local channel is non-blocking, so a write may send only part of the
						// frame; the loop repeats until all of it is written.
						while(buffer.hasRemaining()){
							connectionInfo.localChannel.write(buffer);
						}
					}else {
						LogUtil.d(tag+"本地通道已经关闭无法接收远端数据");
						throw new Exception("local channel is closed");
					}
				}
			}catch(Exception e){
				LogUtil.e(tag+"读取远端数据包发生异常", e);
				// Closes this remote key and the proxy control channel and forgets the id, so the
				// next local frame with that id sets up a new route; the local channel stays open.
				SocksUtil.closeKey(key);
				SocksUtil.closeChannel(connectionInfo.proxyChannel);
				if (connections != null) {
					connections.remove(connectionInfo.id);
				}				
			}
		}
	}
}
