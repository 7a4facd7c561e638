/*
 * Helpers for a SOCKS5 exchange over blocking streams, plus data holders for proxy connections and
 * close helpers that log and swallow errors. socks5Auth negotiates the method and sends
 * credentials, and socks5Connect then sends the request and parses the reply. SOCKS5 requires the
 * auth exchange first on the same streams. Both calls overwrite one caller-supplied byte buffer at
 * every step and use readFully to get exact byte counts.
 */
package com.cn21.flowcon.service;

import android.text.TextUtils;

import com.cn21.flowcon.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Socks代理相关工具类
 */
public class SocksUtil
{
	/**
	 * VPN服务内部套接字连接处理异常
	 */
	public static class ProxyException extends Exception
	{
		public String errorCode = ICGVpnProxyManager.EXCEPTION_CODE_OTHER;
		
		/**
		 * Logs a warning when the exception is built, whether or not it is ever thrown.
		 */
		public ProxyException(String errorCode, String errorMessage)
		{
			super(errorMessage);
			
			LogUtil.w("VPN服务内部套接字连接处理过程发生异常导致需要关闭：" + errorMessage);
			
			this.errorCode = errorCode;
		}
		
		public String getErrorCode()
		{
			return this.errorCode;
		}
	}
	
	/**
	 * 流量信息相关的结果
	 */
	public static class OrderResult
	{
		/**
		 * 订单激活状态
		 */
		public int flowStatus = -1;
		
		/**
		 * 已使用流量
		 */
		public long usedFlow;
		
		/**
		 * 剩余流量
		 */
		public long remainFlow;
		
		/**
		 * 总流量
		 */
		public long totalFlow;
	}
	
	/**
	 * 代理通信请求
	 */
	public static class ProxyRequest
	{
		/**
		 * 发起请求的源Socket通道
		 */
		public SocketChannel channel;
		
		/**
		 * 源请求状态体对象
		 */
		public RequestState monitorGroup;
		
		/**
		 * 所使用的代理服务器地址
		 */
		public String host;
		
		/**
		 * 上述代理服务器的端口
		 */
		public int port;
		
		/**
		 * 账户
		 */
		public String account;
		
		/**
		 * 密码
		 */
		public String password;
		
		/**
		 * 订单状态信息
		 */
		public OrderResult result;
		
		/**
		 * 刷新后的订单是否有效
		 */
		public int status = 0;

		public boolean closed = false;
	}
	
	/**
	 * 套接字连接信息（供代理转发使用）
	 */
	public static class ConnectionInfo 
	{
		public RequestState monitorGroup;
		
		public String remoteAddress;
		public int id;
		public int remotePort;
		public byte[] header;
		
		//Socket相关参数
		public byte addressType;
		public String targetHost;
		public int targetPort;
		
		//连接通道和缓存对象
		public SocketChannel localChannel;		//本地发起连接通道
		public SocketChannel proxyChannel;	//远程代理连接通道
		public DatagramChannel remoteChannel;
		public byte[] extraBytes;
	}

	/**
	 * Socks代理协议转发响应信息
	 */
	public static class SocksReply {

		public int replyStatus;//代理服务器发起连接时返回的响应状态码
		
		//消息返回BODY
		public byte addressType;
		public String boundAddress;
		public int boundPort;
		public byte[] extraBytes;
	}
	
	/**
	 * 从socket读取一帧数据到codes数组的0开始位置
	 *
	 * @param inputStream    socket的输入流
	 * @param codes          要读取的数据帧
	 * @param len            要读取的字节数
	 * @throws IOException 网络流读取异常
	 */
	public static void readFully(InputStream inputStream, byte[] codes, int len) throws IOException
	{
		readFully(inputStream, codes, 0, len);
	}

	/**
	 * 从socket读取一帧数据到codes数组的指定位置
	 *
	 * @param inputStream    socket的输入流
	 * @param codes          要读取的数据帧
	 * @param offset         codes数组的存储起始位置
	 * @param len            要读取的字节数
	 * @throws IOException 网络流读取异常
	 */
	public static void readFully(InputStream inputStream, byte[] codes, int offset, int len) throws IOException
	{
		int readTotal = 0;//已读取的量
		int readCount = 0;//某一轮读到的量
		// Loops because one read may return fewer bytes than asked. A return of 0 or -1 at end of
		// stream throws, so callers never get a partial frame.
		while(readTotal < len)
		{
			readCount = inputStream.read(codes, offset + readTotal, len - readTotal);
			if(readCount <= 0)
			{
				throw new IOException("socks5认证过程突然断开");
			}
			readTotal += readCount;
		}
	}
	
	/**
	 * 通过socks5协议进行身份认证.
	 * 
	 * @param byteBuffer 原子数据报文缓存
	 * @param account 账户
	 * @param password 密码
	 * @param readStream 读取流
	 * @param sendStream 发送流
	 * @param result 订单状态信息（可为空）
	 * @return 应答包的第二个字节，缺少账户或密码时返回-7
	 * @throws IOException
	 */
	public static int socks5Auth(byte[] byteBuffer, String account, String password, InputStream readStream, OutputStream sendStream, OrderResult result) throws IOException
	{
		int index = 0;
		
		//不携带认证信息包的参数
		if(TextUtils.isEmpty(account) || TextUtils.isEmpty(password))
		{
			// Returns before writing anything, so the streams stay untouched.
			return -7;
		}
		
		//1、认证协议信息
		byteBuffer[index++] = 0x05;		//Socks协议版本号：Socks5的版本号固定是0x05
		byteBuffer[index++] = 2;		//METHODS个数
		byteBuffer[index++] = 0x02;		//METHOD1：用户名/密码认证
		byteBuffer[index++] = (byte) 0x81;		//METHOD2：ACCESS KEY认证（自定义）
		
		sendStream.write(byteBuffer, 0, index);
		sendStream.flush();
		
		//2、认证应答包
		readFully(readStream, byteBuffer, 2);
		
		//按服务器选定的认证方法处理
		switch(byteBuffer[1])
		{
			//账户认证
			case 0x02:
			{
				// Username/password sub-negotiation: version 1, name length, name, password
				// length, password. Account "ab" with password "xyz" gives
				// 1,2,'a','b',3,'x','y','z', 8 bytes. The two-byte reply lands in bytes 0 and 1.
				index = 0;
				byteBuffer[index++] = 1;
				byteBuffer[index++] = (byte)account.length();
				System.arraycopy(account.getBytes("UTF-8"), 0, byteBuffer, index, byteBuffer[1]);
				index += byteBuffer[1];
				byteBuffer[index++] = (byte)password.length();
				// byteBuffer[index - 1] is the password length just written, used both as copy
				// length and as the step for index.
				System.arraycopy(password.getBytes("UTF-8"), 0, byteBuffer, index, byteBuffer[index - 1]);
				index += byteBuffer[index - 1];
				sendStream.write(byteBuffer, 0, index);
				sendStream.flush();
				readFully(readStream, byteBuffer, 2);
			}
			break;
			
			//消息密钥认证
			case (byte) 0x81:
			{
				// Same credential layout as method 0x02, but the 19-byte reply also carries flow
				// data. Byte 2 is the flow status, bytes 3 and 7 start 4-byte used and remaining
				// counts, and byte 11 starts the 8-byte total, all little-endian.
				index = 0;
				byteBuffer[index++] = 1;
				byteBuffer[index++] = (byte)account.length();
				System.arraycopy(account.getBytes("UTF-8"), 0, byteBuffer, index, byteBuffer[1]);
				index += byteBuffer[1];
				byteBuffer[index++] = (byte)password.length();
				System.arraycopy(password.getBytes("UTF-8"), 0, byteBuffer, index, byteBuffer[index - 1]);
				index += byteBuffer[index - 1];
				sendStream.write(byteBuffer, 0, index);
				sendStream.flush();
				readFully(readStream, byteBuffer, 19);

				if(result != null)
				{
					result.flowStatus = byteBuffer[2];
					result.usedFlow = NetworkAddressUtil.bytesToLongLittleEndian(byteBuffer, 3, 4);
					result.remainFlow = NetworkAddressUtil.bytesToLongLittleEndian(byteBuffer, 7, 4);
					result.totalFlow = NetworkAddressUtil.bytesToLongLittleEndian(byteBuffer, 11, 8);
				}
			}
			break;
		}
		
		// After either sub-negotiation this is its status byte; otherwise it is the method the
		// server chose, such as 0xFF, read as -1, when no method was acceptable.
		return byteBuffer[1];
	}
	
	/**
	 * 连接Socks代理服务器.
	 * 
	 * @param byteBuffer 原子数据报文缓存
	 * @param command 连接类型（CONNECT 0x01; BIND 0x02; UDP ASSOCIATE 0x03）
	 * @param destAddrType 连接服务器地址类型 （IPV4 0x01; DOMAINNAME 0x03; IPV6 0x04）
	 * @param destAddr 目标服务器地址
	 * @param destPort 目标服务器端口
	 * @param readStream 读取流
	 * @param sendStream 发送流
	 * @return 代理服务器的响应信息
	 * @throws IOException
	 */
	public static SocksReply socks5Connect(byte[] byteBuffer, byte command, byte destAddrType, String destAddr, int destPort, InputStream readStream, OutputStream sendStream) throws IOException
	{
		int index = 0;
		
		//1、连接请求包
		byteBuffer[index++] =  0x05;  //Socks5的版本号固定是0x05
		byteBuffer[index++] =  command;
		byteBuffer[index++] =  0x00;//RSV保留字段，值长度为1字节
		
		byteBuffer[index++] = destAddrType;
		
		byte[] addressArray;
		
		// An unknown address type writes no address bytes, so the port follows ATYP directly.
		switch(destAddrType)
		{
			//IPV4
			case 0x01:
			{
				// The address bytes go right after ATYP in network order.
				addressArray = Inet4Address.getByName(destAddr).getAddress();
				System.arraycopy(addressArray, 0, byteBuffer, index, addressArray.length);
				
				index += addressArray.length;
			}
			break;
			
			//域名
			case 0x03:
			{
				addressArray = destAddr.getBytes("UTF-8");
				
				byteBuffer[index++] = (byte)addressArray.length;//地址域的第一个字节为域名长度，
				// byteBuffer[4] is the length byte just written. "example.com" gives length 11,
				// name bytes 5 to 15, and index 16 before the port.
				System.arraycopy(addressArray, 0, byteBuffer, index, byteBuffer[4]);
				index += byteBuffer[4];
			}
			break;
			
			//IPV6
			case 0x04:
			{
				addressArray = Inet6Address.getByName(destAddr).getAddress();
				System.arraycopy(addressArray, 0, byteBuffer, index, addressArray.length);
				index += addressArray.length;
			}
			break;
		}
		
		//端口两个字节,高字节表示端口高位字节，低位字节表示端口低位字节。
		byteBuffer[index++] = (byte)(destPort >> 8);
		byteBuffer[index++] = (byte)(destPort & 0xFF);
		
		//发送连接请求
		sendStream.write(byteBuffer, 0, index);
		sendStream.flush();
		
		/**
		 * | VER | STE | RSV | ATYP | BND.HOST..."LEN" | BND.HOST | BND.PORT |
		 * 其中：VER：代表socks的版本，socks5默认为0x05，占一个字节
		 * STE：0x00表示成功，0x01表示一般性失败，0x02表示现有的规则不允许的连接，0x03表示网络不可达，0x04表示主机不可达，
		 *      0x05表示连接被拒，0x06表示TTL超时，0x07表示不支持的命令，0x08表示不支持的地址类型，0x09 - 0xFF未定义
		 * RSV：保留字段，值长度为1字节
		 * ATYP: IPV4地址类型：0x01 域名：0x03 IPV6地址类型：0x04，占一个字节
		 * BND.HOST..."LEN" : 根据不同的地址类型，有不同的值，占不定个字节
		 * BND.PORT : 地址端口，2个字节，高字节表示端口高位字节，低位字节表示端口低位字节
		 */
		readFully(readStream, byteBuffer, 4);
		
		SocksReply reply = new SocksReply();
		// The status is kept even on failure. The bound address and port are read only when the
		// status is 0, so after a failure the rest of the reply stays unread.
		reply.replyStatus = byteBuffer[1];
		
		//0表示成功
		if(byteBuffer[1] == 0)
		{
			reply.addressType = byteBuffer[3];
			
			// An unknown address type reads no address bytes and goes straight to the port.
			switch(byteBuffer[3])
			{
				case 0x01:
					readFully(readStream, byteBuffer, 4);
					reply.boundAddress = NetworkAddressUtil.toIpv4String(byteBuffer, 0, 4);
					break;
					
				case 0x03:
					readFully(readStream, byteBuffer, 1);
					// The first byte holds the name length, and the name is read right after it,
					// starting at offset 1.
					readFully(readStream, byteBuffer, 1, byteBuffer[0]);
					reply.boundAddress = new String(byteBuffer, 1, byteBuffer[0], "UTF-8");
					break;
					
				case 0x04:
					readFully(readStream, byteBuffer, 16);
					reply.boundAddress = NetworkAddressUtil.toIpv6String(byteBuffer, 0, 16);
					break;
			}
	
			readFully(readStream, byteBuffer, 2);
			// Two bytes big-endian; 0x1F, 0x90 gives 8080.
			reply.boundPort = NetworkAddressUtil.bytesToIntBigEndian(byteBuffer, 0, 2);
			
			LogUtil.d("代理服务器连接返回的地址和端口：" + reply.boundAddress + "," + reply.boundPort);
			
			//命令0x04的响应额外携带8个字节
			if(command == 0x04)
			{
				reply.extraBytes = new byte[8];
	            readFully(readStream, reply.extraBytes, 8);
			}
		}
		
		return reply;
	}
	
	/**
	 * 关闭Selector.
	 * 
	 * @param selector
	 */
	public static void closeSelector(Selector selector)
	{
		// The close helpers skip null and log any IOException instead of throwing.
		if(selector != null)
		{
			try
			{
				selector.close();
			}
			catch(IOException ioe)
			{
				LogUtil.log(ioe);
			}
		}
	}
	
	/**
	 * 关闭Socket通道.
	 * 
	 * @param socketChannel
	 */
	public static void closeChannel(SocketChannel socketChannel)
	{
		if(socketChannel != null)
		{
		    try
		    {
		    	socketChannel.close();
		    }
		    catch(IOException ioe)
		    {
		    	LogUtil.log(ioe);
		    }
		}
	}

	/**
	 * 关闭UDP通道.
	 * 
	 * @param datagramChannel
	 */
	public static void closeDatagramChannel(DatagramChannel datagramChannel) {

		if(datagramChannel != null)
		{
		    try
		    {
		    	datagramChannel.close();
		    }
		    catch(IOException ioe)
		    {
		    	LogUtil.log(ioe);
		    }
		}
	}
	
	/**
	 * 关闭Socket.
	 * 
	 * @param socket
	 */
	public static void closeSocket(Socket socket)
	{
		if(socket != null)
		{
		    try
		    {
		    	socket.close();
		    }
		    catch(IOException ioe)
		    {
		    	LogUtil.log(ioe);
		    }
		}
	}
	
	/**
	 * 关闭套接字连接通道.
	 * 
	 * @param selectionKey
	 */
	public static void closeKey(SelectionKey selectionKey)
	{
		try
		{
			// Any failure here is logged, and cancel still runs; a null key would throw from
			// cancel outside the try.
			selectionKey.channel().close();
		}
		catch(Exception ex)
		{
			LogUtil.log(ex);
		}
		
		selectionKey.cancel();
	}
}
