package com.quamerex.stub;

import com.cn21.flowcon.utils.Md5Hex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for the operator's proxy that directed traffic goes through (the order's domain:port
 * handed out by FlowconApi). SOCKS5 with the operator's additions, relaying for real, on loopback
 * only:
 * - greeting: the proxy picks the operator's method 81;
 * - auth 01 ULEN "orderId|package" PLEN md5(orderId|key|address), answered with 19 bytes: 01, status
 *   (00 ok, FC order not usable, FE no flow left, FB key expired, F8 key about to expire: refresh,
 *   this connection goes on), the order status, the balance and today's use (uint32 LE, in the
 *   order ICGVpnProxyManager.applyOrderResult reads them), balance + use (int64 LE);
 * - request 05 CMD 00 ATYP(01/04) ADDR PORT: the password must match the order's key (or the key it just
 *   replaced) for ADDR, else 0A. CMD 01 connects to ADDR:PORT; CMD 04 opens a UDP relay and answers
 *   its address plus an 8-byte token; datagrams 00 00 00 ATYP DST PORT token DATA go to DST, and
 *   answers come back in the same form. The UDP relay lives as long as this TCP connection.
 * Every byte relayed for an order is counted on it (FlowconApi.use).
 */
public class UpstreamProxy {
    private final FlowconApi api;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    UpstreamProxy(FlowconApi api) throws IOException {
        this.api = api;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "upstream-proxy-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "upstream-proxy");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
            in.readFully(methods);
            boolean custom = indexOf(methods, (byte) 0x81) >= 0;
            out.write(new byte[] {5, custom ? (byte) 0x81 : (byte) 0xFF});
            if (!custom) {
                return;
            }
            in.readUnsignedByte();
            String[] user = new String(field(in), "UTF-8").split("\\|");
            String password = new String(field(in), "UTF-8");
            FlowconApi.Order o = api.order(user[0]);
            long now = System.currentTimeMillis();
            int status = o == null ? 1 : o.orderStatus != 3 ? 0xFC : o.flowBalance <= 0 ? 0xFE
                    : o.keyExpires <= now ? 0xFB : o.keyExpires - now < FlowconApi.KEY_WARN_MS ? 0xF8 : 0;
            ByteBuffer r = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            r.put((byte) 1).put((byte) status).put((byte) (o == null ? 0 : o.orderStatus));
            long balance = o == null ? 0 : o.flowBalance, used = o == null ? 0 : o.dayUsedFlow;
            r.putInt((int) Math.min(balance, 0xFFFFFFFFL)).putInt((int) Math.min(used, 0xFFFFFFFFL)).putLong(balance + used);
            out.write(r.array());
            if (status != 0 && status != 0xF8) {
                return;
            }
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] addr = new byte[head[3] == 4 ? 16 : 4];
            in.readFully(addr);
            int port = in.readUnsignedShort();
            InetAddress target = InetAddress.getByAddress(addr);
            String ip = target.getHostAddress();
            if (!password.equals(Md5Hex.md5(o.orderId + "|" + o.orderKey + "|" + ip))
                    && !password.equals(Md5Hex.md5(o.orderId + "|" + o.prevKey + "|" + ip))) {
                out.write(new byte[] {5, 0x0A, 0, 1, 0, 0, 0, 0, 0, 0});
            } else if (head[1] == 4) {
                udp(c, out, o);
            } else if (head[1] != 1 || !target.isLoopbackAddress()) {
                out.write(new byte[] {5, head[1] != 1 ? (byte) 7 : 2, 0, 1, 0, 0, 0, 0, 0, 0});
            } else {
                Socket t;
                try {
                    t = new Socket();
                    t.connect(new InetSocketAddress(target, port), 3000);
                } catch (IOException e) {
                    out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                    return;
                }
                try (Socket up = t) {
                    out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    Thread back = new Thread(() -> pump(up, c, o), "upstream-proxy-back");
                    back.setDaemon(true);
                    back.start();
                    pump(c, up, o);
                    back.join(30_000);
                }
            }
        } catch (Exception e) {
            // the client went away mid-handshake
        }
    }

    /** CMD 04: a UDP relay for the order while the control connection c stays open. */
    private void udp(Socket c, OutputStream out, FlowconApi.Order o) throws IOException {
        byte[] token = new byte[8];
        random.nextBytes(token);
        try (DatagramSocket relay = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ByteBuffer r = ByteBuffer.allocate(18).put(new byte[] {5, 0, 0, 1}).put(relay.getLocalAddress().getAddress())
                    .putShort((short) relay.getLocalPort()).put(token);
            out.write(r.array());
            Thread t = new Thread(() -> {
                byte[] buf = new byte[65535];
                SocketAddress client = null;
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        relay.receive(p);
                        ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
                        if (client == null || client.equals(p.getSocketAddress())) {
                            byte[] dst = new byte[buf[3] == 4 ? 16 : 4];
                            b.position(4);
                            b.get(dst);
                            int port = b.getShort() & 0xFFFF;
                            byte[] got = new byte[8];
                            b.get(got);
                            InetAddress to = InetAddress.getByAddress(dst);
                            if (Arrays.equals(got, token) && to.isLoopbackAddress()) {
                                client = p.getSocketAddress();
                                api.use(o, b.remaining());
                                relay.send(new DatagramPacket(buf, b.position(), b.remaining(), to, port));
                            }
                        } else {
                            byte[] from = p.getAddress().getAddress();
                            ByteBuffer w = ByteBuffer.allocate(4 + from.length + 2 + 8 + p.getLength());
                            w.put(new byte[] {0, 0, 0, (byte) (from.length == 16 ? 4 : 1)}).put(from)
                                    .putShort((short) p.getPort()).put(token).put(buf, 0, p.getLength());
                            api.use(o, p.getLength());
                            relay.send(new DatagramPacket(w.array(), w.capacity(), client));
                        }
                    }
                } catch (IOException e) {
                    // relay closed
                }
            }, "upstream-proxy-udp");
            t.setDaemon(true);
            t.start();
            while (c.getInputStream().read() >= 0) {
                // the relay lives as long as the control connection
            }
        }
    }

    private void pump(Socket from, Socket to, FlowconApi.Order o) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                api.use(o, n);
                to.getOutputStream().write(buf, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static byte[] field(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedByte()];
        in.readFully(b);
        return b;
    }

    private static int indexOf(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }
}
