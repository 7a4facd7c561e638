/*
 * Looks up the uid that owns a socket by scanning the kernel's /proc/net tables, the IPv4 file
 * first and the IPv6 file only if that finds nothing. findUidTcp and findUidUdp differ only in the
 * files they read; both hand each file to findUidInFile, which returns the uid column of the first
 * row whose port matches. When debugging is on, every scanned line is collected and logged only if
 * no uid was found.
 */
package com.cn21.flowcon.service;

import com.cn21.flowcon.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 协议记录抓uid
 */
public final class ProcNetUidFinder {
	/**
	 * Starts true, so scanned lines are collected until setDebugMode(false) is called.
	 */
	private boolean debugEnabled = true;

	public void setDebugMode(boolean debugMode) {
		debugEnabled = debugMode;
	}

	public synchronized String findUidTcp(String destPort){
		String uid = null;
		StringBuilder sbb = null;
		if (debugEnabled) {
			sbb = new StringBuilder();
		}
		File tcpFile = new File("/proc/net/tcp");
		if (tcpFile.exists()) {
			uid = findUidInFile(tcpFile, destPort, sbb);
		}
		if (uid == null) {
			// Try IPv6
			File tcp6File = new File("/proc/net/tcp6");
			if (tcp6File.exists()){
				uid = findUidInFile(tcp6File, destPort, sbb);
			}
		}
		if(debugEnabled){
			if(uid == null){
				if(sbb != null){
					LogUtil.d(sbb.toString());
				}
			}
		}
		return uid;
	}
	
	public synchronized String findUidUdp(String destPort) {
		String uid = null;
		StringBuilder sbb = null;
		if (debugEnabled) {
			sbb = new StringBuilder();			
		}
		File udpFile = new File("/proc/net/udp");
		if (udpFile.exists()) {
			uid = findUidInFile(udpFile, destPort, sbb);
		}
		if (uid == null) {
			File udp6File = new File("/proc/net/udp6");
			if (udp6File.exists()){
				uid = findUidInFile(udp6File, destPort, sbb);
			}
		}
		if(debugEnabled){
			if(uid == null){
				if(sbb != null){
					LogUtil.d(sbb.toString());
				}
			}
		}
		return uid;
	}	
	
	private synchronized String findUidInFile(File file, String destPort,
			StringBuilder sbb) {		
		BufferedReader reader = null;
		String uid = null;
		try {	
			reader = new BufferedReader(new FileReader(file));	
			String line;
			if (sbb != null) {
				sbb.append("扫描的文件：" + file.getPath());
				sbb.append("-->需要扫描的端口：" + destPort);
				sbb.append("\n");
			}
			do{
				line = reader.readLine();
				if(line == null){
					break;
				}
				line = line.trim();
				if (sbb != null) {					
					sbb.append(line);
					sbb.append("\n");
				}
				// Splitting into at most 10 fields keeps the trailing columns in the last one; the
				// second field holds address:port in hex and the eighth is the uid column.
				String[] fields = line.split("\\s+", 10);				
				if(fields.length > 7){
					//跳过表头行
					if (!"sl".equals(fields[0])) {
						String[] dest = fields[1].split(":", 2);
						if (dest.length > 1) {
							// The port is hex, e.g. 0100007F:1F90 gives 8080; a non-numeric
							// destPort makes parseInt throw, and the catch turns that into a
							// logged null result.
							int linePort = NetworkAddressUtil.parseHexInt(dest[1]);							
							if (Integer.parseInt(destPort) == linePort) {
								uid = fields[7];
								break;
							}
						}
					}
				}
			} while (true);
		} catch (Exception e) {
			LogUtil.e("读取网络tcp/udp协议记录失败", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.log(e);
				}
			}
		}
		return uid;
	}
}
