package com.quamerex.cwacer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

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

	/** Logs the phone in on the server and saves its token and level as LoginActivity does. */
	protected static void login(String phone) {
		TCWGlobalConstants.saveToken(server.app.tokenFor(phone));
		TCWGlobalConstants.saveAppMember(server.app.user(phone).level);
	}
}
