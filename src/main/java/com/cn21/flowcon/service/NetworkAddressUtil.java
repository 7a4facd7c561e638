/*
 * Helpers for local networking: picking a private IPv4 range that no local interface already uses,
 * probing local TCP ports by connecting to them, and converting between bytes, numbers and IP
 * address text. selectPrivateAddress returns one PrivateAddressCandidate, and findAvailablePort
 * calls isPortAvailable once per port. The conversion methods keep no state. When a conversion
 * fails inside their try blocks, they log it and return a sentinel value (-1, 0 or a text of -1
 * groups) instead of throwing.
 */
package com.cn21.flowcon.service;

import com.cn21.flowcon.utils.LogUtil;
import com.cn21.flowcon.utils.Md5Hex;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络地址相关工具类
 */
public class NetworkAddressUtil {

    /**
     * Describes one private range: the local address to use, the range's network address with its
     * prefix length, and the peer address placed next to it.
     */
    public static class PrivateAddressCandidate {
        public final String ipAddress;
        public final String subnet;
        public final int prefixLength;
        public final String router;

        public PrivateAddressCandidate(String ipAddress, String subnet, int prefixLength, String router) {
            this.ipAddress = ipAddress;
            this.subnet = subnet;
            this.prefixLength = prefixLength;
            this.router = router;
        }
    }

    public static PrivateAddressCandidate selectPrivateAddress() throws Exception {
        // Keys are the first octet of each range, so an in-use range can be dropped by key while
        // scanning interfaces.
        Map<String, PrivateAddressCandidate> candidates = new HashMap<String, PrivateAddressCandidate>();
        candidates.put("10", new PrivateAddressCandidate("10.0.0.1", "10.0.0.0", 8, "10.0.0.2"));
        candidates.put("172", new PrivateAddressCandidate("172.16.0.1", "172.16.0.0", 12, "172.16.0.2"));
        candidates.put("192", new PrivateAddressCandidate("192.168.0.1", "192.168.0.0", 16, "192.168.0.2"));
        candidates.put("169", new PrivateAddressCandidate("169.254.1.1", "169.254.1.0", 24, "169.254.1.2"));
        List<NetworkInterface> netInterfaces = null;
        try {
            netInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            throw new Exception("selectPrivateAddress failed", e);
        }
        // Only IPv4 addresses are checked. Any local address inside a range removes that range's
        // candidate.
        for (NetworkInterface netInterface : netInterfaces) {
            Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
            List<InetAddress> addressList = Collections.list(inetAddresses);
            for (InetAddress inetAddress : addressList) {
                String ipAddress = inetAddress.getHostAddress();
                if (inetAddress instanceof Inet4Address) {
                    if (ipAddress.startsWith("10.")) {
                        candidates.remove("10");
                    } else if (ipAddress.startsWith("172.") && (inetAddress.getAddress()[1] & 0xF0) == 16) {
                        candidates.remove("172");
                    } else if (ipAddress.startsWith("192.168")) {
                        candidates.remove("192");
                    }
                }
            }
        }
        if (candidates.size() > 0) {
            // The first value returned follows HashMap iteration order, not the order of the put
            // calls, so no preference among the free ranges is guaranteed.
            for (PrivateAddressCandidate privateAddressCandidate : candidates.values()) {
                return privateAddressCandidate;
            }
        }
        throw new Exception("no private address available");
    }

    /**
     * 判断本地端口是否被占用（连接被拒绝时视为可用）
     */
    public static boolean isPortAvailable(int port) {
        Socket testSocket = null;
        try {
            testSocket = new Socket();
            // InetSocketAddress(port) uses the wildcard address. A successful connect means
            // something already listens there, so the port counts as taken.
            testSocket.connect(new InetSocketAddress(port), 1000);
            return false;
        } catch (SocketTimeoutException e) {
            LogUtil.log(e);
            return false;
        } catch (IOException e) {
            LogUtil.log(e);
            return true;
        } catch (Exception e) {
            // Reached, for example, when the port is outside 0 to 65535 and InetSocketAddress
            // throws IllegalArgumentException. Such ports count as unavailable.
            LogUtil.log(e);
            return false;
        } finally {
            if (testSocket != null) {
                try {
                    testSocket.close();
                } catch (IOException e) {
                    LogUtil.log(e);
                }
            }
        }
    }

    /**
     * 从startPort开始依次查找可用端口
     * 如果没找到返回值为0
     */
    public static int findAvailablePort(int startPort, int range) {
        // Tries ports from startPort up to but not including startPort + range. If range is 0 or
        // negative, no port is tried and the result is 0. Each probe can wait up to the 1000 ms
        // connect timeout.
        int endPort = startPort + range;
        for (int port = startPort; port < endPort; port++) {
            if (isPortAvailable(port)) {
                return port;
            }
        }
        return 0;
    }

    public static int parseHexInt(String hex) {
        // The -1 default is returned on any parse failure, for example "ffffffff", which exceeds
        // int. A valid input of "-1" also yields -1, so callers cannot tell the two apart.
        int value = -1;
        try {
            value = Integer.parseInt(hex, 16);
        } catch (Exception e) {
            LogUtil.e("转换十六进制字符串为数字失败", e);
        }
        return value;
    }

    /**
     * byte数组转为ipv4文本
     */
    public static String toIpv4String(byte[] bytes) {
        return toIpv4String(bytes, 0, bytes.length);
    }

    /**
     * byte数组转为ipv4文本
     */
    public static String toIpv4String(byte[] bytes, int offset, int length) {
        // Only exactly four bytes are converted. An offset past the array end throws inside the
        // try, which is caught and gives the sentinel.
        if (length == 4) {
            try {
                StringBuilder sb = new StringBuilder("");
                int endIndex = offset + length;
                for (int i = offset; i < endIndex; i++) {
                    // Masking with 0xff turns signed bytes into 0 to 255, so (byte)0xC0 prints as
                    // 192 rather than -64.
                    sb.append(bytes[i] & 0xff);
                    if (i < (endIndex - 1)) {
                        sb.append(".");
                    }
                }
                return sb.toString();
            } catch (Exception e) {
                LogUtil.e("转换IPv4地址失败", e);
            }
        }
        return "-1.-1.-1.-1";
    }

    /**
     * byte数组转为ipv6文本
     */
    public static String toIpv6String(byte[] bytes) {
        return toIpv6String(bytes, 0, bytes.length);
    }

    /**
     * byte数组转为ipv6文本
     */
    public static String toIpv6String(byte[] bytes, int offset, int length) {
        if (length == 16) {
            try {
                StringBuilder sb = new StringBuilder(Md5Hex.toHex(bytes, offset, length));
                // Each inserted colon shifts later positions right by one, so the insert points
                // are 4, 9, 14, and so on up to 34. That gives eight colon-separated groups of
                // four hex digits, with no zero compression.
                int addOne = 0;
                for (int i = 4; i < 32; i += 4) {
                    sb.insert(i + addOne, ":");
                    addOne++;
                }
                return sb.toString();
            } catch (Exception e) {
                LogUtil.e("转换IPv6地址失败", e);
            }
        }
        return "-1:-1:-1:-1:-1:-1:-1:-1";
    }

    /**
     * 将int转为高字节在前，低字节在后的byte数组
     */
    public static byte[] intToBytes(int n) {
        // Big-endian layout: 0x0A000001 becomes {10, 0, 0, 1}.
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xff);
        b[2] = (byte) (n >> 8 & 0xff);
        b[1] = (byte) (n >> 16 & 0xff);
        b[0] = (byte) (n >> 24 & 0xff);
        return b;
    }


    /**
     * 将byte数字转为int大端模式（低位在后，高位在前）
     */
    public static int bytesToIntBigEndian(final byte[] src, int offset, int size) {
        int value = 0;
        int endIndex = offset + size;
        for (int i = offset; i < endIndex; i++) {
            try {
                int temp = src[i] & 0xFF;
                // The first byte gets the largest shift. For {0x01, 0x02} with size 2, the first
                // byte shifts by 8, giving 0x0102 = 258.
                int lefForwardCount = (size - (i - offset) - 1);
                if (lefForwardCount > 0) {
                    temp <<= (lefForwardCount * 8);
                }
                value |= temp;
            } catch (Exception e) {
                LogUtil.e("字节数组转换成功数字（低位在后，高位在前）失败", e);
                // A bad index resets the result to 0, which cannot be told apart from an all-zero
                // input.
                value = 0;
                break;
            }
        }
        return value;
    }

    /**
     * 将byte数字转为int小端模式（低位在前，高位在后）
     */
    public static int bytesToIntLittleEndian(final byte[] src, int offset, int size) {
        int value = 0;
        int endIndex = offset + size;
        for (int i = offset; i < endIndex; i++) {
            try {
                int temp = src[i] & 0xFF;
                // Byte i is shifted by 8 × (i - offset), so {0x01, 0x02} gives 0x0201 = 513.
                int lefForwardCount = (i - offset);
                if (lefForwardCount > 0) {
                    temp <<= (lefForwardCount * 8);
                }
                value |= temp;
            } catch (Exception e) {
                LogUtil.e("字节数组转换成功数字（低位在前，高位在后）失败", e);
                value = 0;
                break;
            }
        }
        return value;
    }

    /**
     * 将byte数字转为long小端模式（低位在前，高位在后）
     */
    public static long bytesToLongLittleEndian(final byte[] src, int offset, int size) {
        long value = 0;
        int endIndex = offset + size;
        for (int i = offset; i < endIndex; i++) {
            try {
                // A long temp lets shifts reach 56 bits, so up to eight bytes fit without overlap.
                long temp = src[i] & 0xFF;
                long lefForwardCount = (i - offset);
                if (lefForwardCount > 0) {
                    temp <<= (lefForwardCount * 8);
                }
                value |= temp;
            } catch (Exception e) {
                LogUtil.e("字节数组转换成功数字（低位在前，高位在后）失败", e);
                value = 0;
                break;
            }
        }
        return value;
    }
}
