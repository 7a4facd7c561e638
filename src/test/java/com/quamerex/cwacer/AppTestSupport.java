package com.quamerex.cwacer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.httputil.request.RequestCall;
import com.quamerex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import okhttp3.OkHttpClient;

/** Base of the app's screen tests: a fresh stub server per class, started before CwApplication runs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Screens of earlier tests stay registered on the bus: each test starts with a new one, as a new process does. */
	@Before
	public void newEventBus() throws Exception {
		Field f = EventBus.class.getDeclaredField("defaultInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until cond holds: answers come from OkHttp's threads. */
	protected static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper once the app's HTTP client runs no call, so every answer has been handled. */
	protected static void answersArrive() throws Exception {
		Field f = RequestCall.class.getDeclaredField("client");
		f.setAccessible(true);
		OkHttpClient client = (OkHttpClient) f.get(null);
		await(() -> client.dispatcher().runningCallsCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs r with the app pointed at a socket that takes its requests and answers none; they fail once r is done. */
	protected static void whileServerSilent(Runnable r) throws IOException {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			System.setProperty("cw.server", "http://127.0.0.1:" + silent.getLocalPort() + "/api/");
			r.run();
		} finally {
			System.setProperty("cw.server", server.base + "api/");
		}
	}

	/** A finger drag on v from height from to height to: down, a short first move, the rest, up. */
	protected static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		float[] ys = {from, from + (to - from) / 10, to, to};
		for (int k = 0; k < 4; k++) {
			MotionEvent e = MotionEvent.obtain(t, t + k * 50, actions[k], 50, ys[k], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Logs the phone in on the server and saves its token and level as LoginActivity does. */
	protected static void login(String phone) {
		TCWGlobalConstants.saveToken(server.app.tokenFor(phone));
		TCWGlobalConstants.saveAppMember(server.app.user(phone).level);
	}
}
