package com.cn21.flowcon.service;

import android.net.VpnService;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-ins (Robolectric shadows) for a phone's device parts, applied by the host's configuration
 * (src/test/resources/robolectric.properties) to the start and every test: for directed traffic the
 * tun (VpnService.Builder and its descriptor), the native tun2socks library (ICGVpnLibHelper's
 * natives), the kernel's owner of an app's socket (/proc/net on a device; on the host every socket
 * is this process's own) and protecting a UDP socket from the tun; and mounted external storage.
 */
public class DeviceStandIns {
	/** Device part: the tun that VpnService.Builder sets up. */
	@Implements(VpnService.Builder.class)
	public static class Tun {
		static final List<String> allowed = new CopyOnWriteArrayList<>();
		@RealObject
		VpnService.Builder builder;

		@Implementation
		protected VpnService.Builder addAddress(String address, int prefixLength) {
			return builder;
		}

		@Implementation
		protected VpnService.Builder addRoute(String address, int prefixLength) {
			return builder;
		}

		@Implementation
		protected VpnService.Builder addAllowedApplication(String packageName) {
			allowed.add(packageName);
			return builder;
		}

		@Implementation
		protected ParcelFileDescriptor establish() throws IOException {
			return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
		}
	}

	/** Device part: the tun's descriptor, handed to native code as a raw fd (none on the host). */
	@Implements(ParcelFileDescriptor.class)
	public static class TunFd extends ShadowParcelFileDescriptor {
		@Implementation
		protected int detachFd() {
			return -1;
		}

		@Implementation
		protected void close() {
		}
	}

	/** Device part: the native tun2socks library; runs until stopped, hands out the SOCKS address it was given. */
	@Implements(ICGVpnLibHelper.class)
	public static class Tun2Socks {
		static final BlockingQueue<String> socks = new LinkedBlockingQueue<>();
		static final Semaphore stop = new Semaphore(0);

		@Implementation
		protected static int runVpn(int fd, int mtu, String ip, String mask, String socksAddr, String udp, int dns)
				throws InterruptedException {
			socks.add(socksAddr);
			stop.acquire();
			return 0;
		}

		@Implementation
		protected static void stopVpn() {
			stop.release();
		}
	}

	/** Device part: the kernel's owner (uid) of an app's local port; on the host every socket is the test's. */
	@Implements(ProcNetUidFinder.class)
	public static class SocketOwners {
		static final Map<String, String> uids = new ConcurrentHashMap<>();

		@Implementation
		public String findUidTcp(String port) {
			return uids.get(port);
		}

		@Implementation
		public String findUidUdp(String port) {
			return uids.get(port);
		}
	}

	/** Device part: protecting a UDP socket from the tun (Robolectric covers TCP only). */
	@Implements(VpnService.class)
	public static class Vpn extends ShadowVpnService {
		@Implementation
		protected boolean protect(DatagramSocket socket) {
			return true;
		}
	}

	/** Device part: external storage, mounted as on a phone (Robolectric provides its folder). */
	@Implements(Environment.class)
	public static class Storage extends ShadowEnvironment {
		@Implementation
		protected static String getExternalStorageState() {
			return Environment.MEDIA_MOUNTED;
		}
	}
}
