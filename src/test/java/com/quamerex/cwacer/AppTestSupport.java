package com.quamerex.cwacer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.httputil.request.RequestCall;
import com.quamerex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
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

	/** Logs the phone in on the server and saves its token and level as LoginActivity does. */
	protected static void login(String phone) {
		TCWGlobalConstants.saveToken(server.app.tokenFor(phone));
		TCWGlobalConstants.saveAppMember(server.app.user(phone).level);
	}
}
