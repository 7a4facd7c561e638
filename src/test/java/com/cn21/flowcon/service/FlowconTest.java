/*
 * Drives ICGVpnProxyManager the way the app does, against a StubServer whose FlowconApi holds the
 * orders and whose upstream proxy carries the traffic. setUp clears the manager's singleton,
 * installs the bound app and listens for the manager's local stage, flow and order broadcasts.
 * open() then loads the orders and starts ICGVpnService, and the tunnel reports the SOCKS port it
 * was given. The helpers do what tun2socks does: socks() registers an app port and its uid before
 * speaking SOCKS5, and last() reads back the newest broadcast of an action. The tests check order
 * binding, service start and stop, TCP and UDP forwarding with flow counting, network changes and
 * order errors.
 */
package com.cn21.flowcon.service;

import static android.os.Looper.getMainLooper;
import static com.cn21.flowcon.service.ICGVpnProxyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.cn21.flowcon.service.DeviceStandIns.SocketOwners;
import com.cn21.flowcon.service.DeviceStandIns.Tun;
import com.cn21.flowcon.service.DeviceStandIns.Tun2Socks;
import com.quamerex.stub.AppHost;
import com.quamerex.stub.FlowconApi;
import com.quamerex.stub.StubServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/** Directed traffic through ICGVpnProxyManager as the app calls it, against StubServer and its UpstreamProxy. */
@RunWith(RobolectricTestRunner.class)
public class FlowconTest {
	static final InetAddress LOOP = InetAddress.getLoopbackAddress();
	/**
	 * The package the stub server's orders bind; setUp installs it so it has a uid.
	 */
	static final String BOUND = "com.tencent.mm";
	/**
	 * BOUND's uid as a string, the form that SocketOwners and the order monitors are keyed by.
	 */
	String uid;

	StubServer server;
	Application app;
	ICGVpnProxyManager mgr;
	ServiceController<ICGVpnService> service;
	/**
	 * Every broadcast received, in arrival order; as a copy-on-write list it can be iterated in
	 * last() while a delivery adds to it without throwing.
	 */
	final List<Intent> got = new CopyOnWriteArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Clears the singleton so that getInstance gives each test a new manager with no orders or
		// stage left from an earlier test.
		Field instance = ICGVpnProxyManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// BOUND is installed first because the uid lookup below needs the package to exist.
		AppHost.installApps(BOUND);
		uid = "" + app.getPackageManager().getApplicationInfo(BOUND, 0).uid;
		// The receiver is registered through LocalBroadcastManager, which delivers on the main
		// looper, so last() idles the looper before reading.
		IntentFilter filter = new IntentFilter(ACTION_VPN_STAGE);
		filter.addAction(ACTION_VPN_FLOW);
		filter.addAction(ACTION_VPN_ORDER);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		mgr = ICGVpnProxyManager.getInstance();
		mgr.init(app, "YOUR_APP_ID", "YOUR_APP_SECRET", "cwacer", 0);
	}

	@After
	public void tearDown() {
		// service is null when a test never opened the tunnel or destroyed the service itself, as
		// serviceStartsListensAndStops does.
		if (service != null) {
			mgr.stopAgentVpn();
			service.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	String token() {
		return server.app.tokenFor("13800138000");
	}

	/** Loads the orders and starts the service as the system would; returns the SOCKS port tun2socks was given. */
	int open() throws Exception {
		// Clears what an earlier start recorded, so the poll below waits for this start's port.
		Tun.allowed.clear();
		Tun2Socks.socks.clear();
		mgr.requestOrdersData(token());
		// A null prepare result makes VpnService.prepare report consent as already given, so no
		// consent screen is needed.
		ShadowVpnService.setPrepareResult(null);
		mgr.beginAgentVpn();
		// Builds the service from the intent that beginAgentVpn started, then runs onCreate and
		// onStartCommand as the system would.
		service = Robolectric.buildService(ICGVpnService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		// Waits up to 10 s for the tunnel to report its SOCKS port; if none arrives, socks is null
		// and parseInt throws, which fails the test.
		String socks = Tun2Socks.socks.poll(10, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
		return Integer.parseInt(socks);
	}

	/** What tun2socks does for an app's connection from appPort: SOCKS5 CONNECT to 127.0.0.1:target. */
	Socket socks(int socks, int appPort, int target) throws IOException {
		Socket s = new Socket(LOOP, socks);
		s.setSoTimeout(10_000);
		// Maps the app's port to this socket's local port and the app's port to BOUND's uid before
		// any SOCKS bytes, so the service can tell which app owns the connection.
		ICGVpnLibHelper.recordTunVisitPort(appPort, s.getLocalPort());
		SocketOwners.uids.put("" + appPort, uid);
		// SOCKS5 greeting: version 5, one method, method 0 (no authentication); byte 1 of the
		// reply is the method chosen.
		s.getOutputStream().write(new byte[] {5, 1, 0});
		assertEquals(0, read(s, 2)[1]);
		s.getOutputStream().write(new byte[] {5, 1, 0, 1, 127, 0, 0, 1, (byte) (target >> 8), (byte) target});
		// The IPv4 reply is 10 bytes, and it is read and dropped so that the stream then starts at
		// the echoed data.
		read(s, 10);
		return s;
	}

	/** Sends msg from the bound app to a loopback echo server and returns what comes back. */
	String echo(int socks, int appPort, String msg) throws IOException {
		// Port 0 takes a free port; try-with-resources closes the listener once the echo has been
		// read.
		try (ServerSocket echo = new ServerSocket(0, 5, LOOP)) {
			new Thread(() -> {
				try (Socket c = echo.accept()) {
					// Copies until the client closes, so the thread serves one connection.
					c.getInputStream().transferTo(c.getOutputStream());
				} catch (IOException ignored) {
				}
			}).start();
			try (Socket s = socks(socks, appPort, echo.getLocalPort())) {
				s.getOutputStream().write(msg.getBytes());
				return new String(read(s, msg.length()));
			}
		}
	}

	static byte[] read(Socket s, int n) throws IOException {
		byte[] b = new byte[n];
		// A new DataInputStream on each call loses nothing because it reads no further ahead than
		// the bytes it returns; readFully throws EOFException if the peer closes early.
		new DataInputStream(s.getInputStream()).readFully(b);
		return b;
	}

	Intent last(String action) {
		shadowOf(getMainLooper()).idle();
		Intent last = null;
		for (Intent i : got) {
			// Keeps the newest match; the result is null when no broadcast of that action arrived.
			last = action.equals(i.getAction()) ? i : last;
		}
		return last;
	}

	@Test
	public void initThenOrdersLoadAndBindTheirApps() throws Exception {
		// Loading orders returns JSON with resCode 0 and leaves the stage closed.
		assertEquals(0, new JSONObject(mgr.requestOrdersData(token())).getInt("resCode"));
		assertEquals(FC_STAGE_CLOSE, mgr.getManagerStage());
		// Reads the order snapshot by reflection to check that BOUND's uid is bound to CW1001 and
		// that the order has the server's key and the upstream proxy's port.
		Field f = ICGVpnProxyManager.class.getDeclaredField("monitorSnapshot");
		f.setAccessible(true);
		ProxyManager orders = (ProxyManager) f.get(mgr);
		assertEquals("CW1001", orders.getAppMonitor(uid).getOrderId());
		ProxyManager.OrderMonitor order = orders.getOrderMonitor("CW1001");
		assertEquals(server.flowcon.order("CW1001").orderKey, order.getKey());
		assertEquals("" + server.flowcon.proxy.port(), order.getPort());
		// 3L << 30 is 3221225472 bytes. The test keeps the OrderMonitor it read before the reload,
		// so the reload must update that same object.
		server.flowcon.order("CW1001").flowBalance = 3L << 30; // 3 GB
		mgr.requestOrdersData(token());
		assertEquals(3L << 30, order.getRemainFlow());
	}

	@Test
	public void serviceStartsListensAndStops() throws Exception {
		int socks = open();
		// The tunnel routes only the bound app.
		assertEquals(Arrays.asList(BOUND), Tun.allowed);
		try (Socket s = new Socket(LOOP, socks)) {
			s.getOutputStream().write(new byte[] {5, 1, 0});
			// The reply {5, 0} shows that the listener speaks SOCKS5 and takes no authentication.
			assertArrayEquals(new byte[] {5, 0}, read(s, 2));
		}
		assertEquals(FC_STAGE_OPEN, last(ACTION_VPN_STAGE).getIntExtra(DATA_VPN_STAGE, 0));
		mgr.stopAgentVpn();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		service = null;
		assertEquals(FC_STAGE_CLOSE, last(ACTION_VPN_STAGE).getIntExtra(DATA_VPN_STAGE, 0));
		// A refused connect shows that the SOCKS listener closed along with the service.
		try {
			new Socket(LOOP, socks).close();
			fail("listener still open");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void tunnelStoppedRightAfterStartEnds() throws Exception {
		Tun2Socks.socks.clear();
		// Starts with no stop permits left over from earlier tests.
		Tun2Socks.stop.drainPermits();
		// Starts the tunnel directly on /dev/null, without the service, and stops it at once; the
		// test checks that a stop this close to the start still ends the run.
		ICGVpnLibHelper.start(mgr, ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE),
				1500, "10.0.0.2", "", "1080", "", true);
		ICGVpnLibHelper.stop();
		assertNotNull(Tun2Socks.socks.poll(10, TimeUnit.SECONDS));
		// Polls every 20 ms for up to 10 s until the helper reports that it has stopped.
		for (long end = System.currentTimeMillis() + 10000; ICGVpnLibHelper.isRunning()
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertFalse(ICGVpnLibHelper.isRunning());
	}

	@Test
	public void boundAppsTcpGoesThroughTheProxyAndDirectWhenRefused() throws Exception {
		int socks = open();
		FlowconApi.Order o = server.flowcon.order("CW1001");
		long used = o.dayUsedFlow, balance = o.flowBalance;
		assertEquals("ping", echo(socks, 40001, "ping"));
		// 8 is the 4 bytes of "ping" sent plus the 4 echoed back, which the server counts because
		// the connection went through the proxy.
		assertEquals(used + 8, o.dayUsedFlow);
		// A flow entry holds the order id, the package, "mm", and the server's used flow and
		// balance as they were before this echo.
		assertEquals("CW1001|" + BOUND + "|mm|" + used + "|" + balance,
				last(ACTION_VPN_FLOW).getStringArrayListExtra(DATA_VPN_FLOW_LIST).get(0));
		// After a new balance is set and the used flow noted, the next flow broadcast must carry
		// both values.
		o.flowBalance = balance = 3L << 30; // 3 GB
		used = o.dayUsedFlow;
		assertEquals("pang", echo(socks, 40005, "pang"));
		assertEquals("CW1001|" + BOUND + "|mm|" + used + "|" + balance,
				last(ACTION_VPN_FLOW).getStringArrayListExtra(DATA_VPN_FLOW_LIST).get(0));
		// With a zero balance the echo still succeeds, but the server counter stays at its value
		// after "pang", so "pong" went direct; the order broadcast carries code 10006.
		o.flowBalance = 0;
		assertEquals("pong", echo(socks, 40002, "pong"));
		assertEquals(used + 8, o.dayUsedFlow);
		assertEquals("10006", last(ACTION_VPN_ORDER).getStringExtra(DATA_VPN_EXCEPTION));
	}

	@Test
	public void boundAppsUdpGoesThroughTheProxy() throws Exception {
		int socks = open();
		FlowconApi.Order o = server.flowcon.order("CW1001");
		long used = o.dayUsedFlow;
		// A CONNECT to port 7300 opens the udpgw stream; the echo socket answers four datagrams,
		// one for each frame sent below.
		try (DatagramSocket echo = new DatagramSocket(0, LOOP); Socket s = socks(socks, 40003, 7300)) {
			new Thread(() -> {
				try {
					for (int i = 0; i < 4; i++) {
						DatagramPacket p = new DatagramPacket(new byte[100], 100);
						echo.receive(p);
						echo.send(p);
					}
				} catch (IOException ignored) {
				}
			}).start();
			// Ties app port 40003 to udpgw id 7, the id that every frame carries.
			ICGVpnLibHelper.recordTunUdpID(40003, 7);
			int port = echo.getLocalPort();
			// udpgw frame: length (LE), flags, id 7 (LE), 127.0.0.1, port (BE), payload
			byte[] frame = {13, 0, 0, 7, 0, 127, 0, 0, 1, (byte) (port >> 8), (byte) port, 'p', 'i', 'n', 'g'};
			s.getOutputStream().write(frame);
			// Each reply has the same layout, so its payload starts at offset 9, after the flags,
			// id, address and port.
			assertEquals(13, read(s, 2)[0]);
			assertEquals("ping", new String(read(s, 13), 9, 4));
			// two frames in one write, then one frame split across two writes
			byte[] two = Arrays.copyOf(frame, 30);
			// The second copy of the frame fills bytes 15 to 29.
			System.arraycopy(frame, 0, two, 15, 15);
			s.getOutputStream().write(two);
			s.getOutputStream().write(frame, 0, 6);
			// The pause makes the 6-byte and 9-byte halves arrive as separate reads, which the
			// service has to join.
			Thread.sleep(200);
			s.getOutputStream().write(frame, 6, 9);
			// Three replies are expected: two from the double write and one from the split frame.
			for (int i = 0; i < 3; i++) {
				assertEquals(13, read(s, 2)[0]);
				assertEquals("ping", new String(read(s, 13), 9, 4));
			}
		}
		// 32 is four datagrams of 4 bytes counted in each direction.
		assertEquals(used + 32, o.dayUsedFlow);
	}

	@Test
	public void networkChangeClosesThenRestarts() throws Exception {
		open();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// On Wi-Fi the manager stops the service and broadcasts FC_STAGE_WIFI.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		service = null;
		assertEquals(FC_STAGE_WIFI, last(ACTION_VPN_STAGE).getIntExtra(DATA_VPN_STAGE, 0));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Back on mobile, ICGVpnService starts again without the test calling beginAgentVpn.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(getMainLooper()).idle();
		assertEquals(ICGVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void checkLocalMobileAsksTheGateway() {
		// The stub gateway counts 13800138000 as a local mobile number and 13900000000 as not one.
		assertEquals(MOBILE_TRUE, mgr.checkLocalMobile("13800138000"));
		assertEquals(MOBILE_FALSE, mgr.checkLocalMobile("13900000000"));
	}

	@Test
	public void proxyStatusBytesAndExpiredSession() throws Exception {
		int socks = open();
		FlowconApi.Order o = server.flowcon.order("CW1001");
		o.orderStatus = 5; // FC: frozen at the operator -> direct
		assertEquals("a", echo(socks, 40011, "a"));
		// The one-byte echo still arrives, and the order broadcast carries code 10007.
		assertEquals("10007", last(ACTION_VPN_ORDER).getStringExtra(DATA_VPN_EXCEPTION));
		o.orderStatus = 3;
		// Status 3 and a reload make the order usable again for the key-renewal cases.
		mgr.requestOrdersData(token());
		String key = o.orderKey;
		long used = o.dayUsedFlow;
		o.keyExpires = System.currentTimeMillis() + 1000; // F8: key renewed, the same connection goes on
		assertEquals("b", echo(socks, 40012, "b"));
		// prevKey holding the old key shows that the server renewed the key during this echo.
		assertEquals(key, o.prevKey);
		key = o.orderKey;
		o.keyExpires = 0; // FB: key renewed, connects again
		assertEquals("c", echo(socks, 40013, "c"));
		assertEquals(key, o.prevKey);
		// 4 is two bytes each for "b" and "c"; "a" went direct and is not counted.
		assertEquals(used + 4, o.dayUsedFlow);
		// The token "expired" makes the order request return resCode 10014, and the running
		// service then stops itself.
		assertEquals(10014, new JSONObject(mgr.requestOrdersData("expired")).getInt("resCode"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
