/*
 * Exercises HjReportClient against a local StubServer under Robolectric: the config fetched at
 * start, the carrier code added to request URLs, paged recommend lists, and three failure routes
 * (a refused signature, an HTTP error status and an unreachable server). Each test clears the
 * client singleton by reflection so the client starts on this test's application, and stop
 * releases it and shuts the server down. SDK callbacks land in a Got, whose latch lets a test
 * block until the first callback arrives, while await polls for results the SDK writes to shared
 * preferences.
 */
package com.zendalia.rsdk.report;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.quamerex.stub.StubServer;
import com.zendalia.base.utils.CommonInfoProducer;
import com.zendalia.rsdk.report.raw.bean.DownloadBean;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.bean.HjRecommendListBean;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.raw.listener.IHjRequestRecommendListListener;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HjReportClientTest {
    private StubServer server;
    private Application app;
    private HjReportClient client;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // A client that an earlier test's application started outlives it: start one on this application.
        Field earlier = HjReportClient.class.getDeclaredField("sHjReportClient");
        earlier.setAccessible(true);
        earlier.set(null, null);
        client = HjReportClient.getInstance(app);
        // The key must match the one the server checks; serverRefusalReachesListener uses a wrong
        // one to get a refusal.
        client.initWithAppIdAndChannelId("YOUR_HJ_APP_ID", "20015a", "YOUR_HJ_APP_KEY");
    }

    @After
    public void stop() {
        client.release();
        server.stop();
    }

    @Test
    public void startFetchesAndStoresDailyConfig() throws Exception {
        // The start's config answer is stored in hj_settings; 3600_000 ms is one hour.
        await(() -> app.getSharedPreferences("hj_settings", 0).getLong("clean_interval", 0) == 3600_000L);
        assertEquals(1, app.getSharedPreferences("hj_app_list_sp_msdk", 0).getInt("is_report_crash_log_swith", 0));
    }

    @Test
    public void requestsCarryTheCarrierCode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Operator 46001 should appear in URLs split as mcc=460 and mno=01; the location
        // permissions let the producer read it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("46001");
        // CommonInfoProducer keeps a single cached instance; clearing it makes getInstance read
        // the operator set above.
        Field built = CommonInfoProducer.class.getDeclaredField("sInstance");
        built.setAccessible(true);
        synchronized (CommonInfoProducer.class) {
            // The start's requests may be building one without these: build another after them
            built.set(null, null);
        }
        String url = CommonInfoProducer.getInstance(app).appendCommonParameter(HjNetworkUrlSettings.APPS + "?");
        assertTrue(url, url.contains("&mno=01&") && url.contains("&mcc=460&"));
    }

    @Test
    public void recommendListComesPageByPage() throws Exception {
        Got first = new Got(), second = new Got(), third = new Got();
        // Three pages requested together; each page's answer reaches its own listener.
        client.requestRecommendList(1, first);
        client.requestRecommendList(2, second);
        client.requestRecommendList(3, third);
        // Page 1 answers hasMore 1 with 20 items, page 2 answers 0, and page 3 gets the empty
        // callback.
        assertEquals(1, first.await().code);
        assertEquals(20, first.list.size());
        assertEquals("org.sample.notes", ((HjRecommendListBean) first.list.get(0)).getPackageName());
        assertEquals(0, second.await().code);
        assertEquals("org.sample.files", ((HjRecommendListBean) second.list.get(0)).getPackageName());
        assertTrue(third.await().empty);
    }

    @Test
    public void serverRefusalReachesListener() throws Exception {
        client.release();
        client = HjReportClient.getInstance(app);
        // With the wrong key the server answers code 1003 and the message "sign error", passed
        // through onFaild.
        client.initWithAppIdAndChannelId("YOUR_HJ_APP_ID", "20015a", "WRONG_KEY");
        Got got = new Got();
        client.requestRecommendList(1, got);
        assertEquals(1003, got.await().code);
        assertEquals("sign error", got.msg);
    }

    @Test
    public void serverErrorStatusReachesListener() throws Exception {
        client.release();
        // Points the client at a path the server doesn't serve, so the HTTP 404 status reaches the
        // listener as the code.
        System.setProperty("cw.report.server", server.base + "gone/");
        client = HjReportClient.getInstance(app);
        client.initWithAppIdAndChannelId("YOUR_HJ_APP_ID", "20015a", "YOUR_HJ_APP_KEY");
        Got got = new Got();
        client.requestRecommendList(1, got);
        assertEquals(404, got.await().code);
    }

    @Test
    public void unreachableServerReachesListener() throws Exception {
        // With the server stopped the connection fails, which the listener receives as code -2.
        server.stop();
        Got got = new Got();
        client.requestRecommendList(1, got);
        assertEquals(-2, got.await().code);
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms give about 10 s; idling the main looper each round lets posted
        // callbacks run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more after the loop, so the test fails when time runs out.
        assertTrue(condition.call());
    }

    /** Records the outcome of any SDK callback. */
    static class Got implements IHjRequestRecommendListListener, IHjReportListener, IHjReportSuccessListener,
            IHjDownloadListener {
        /**
         * A count of 1 releases await on the first callback; any later one only overwrites the
         * fields.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Integer.MIN_VALUE marks a code that no callback has set.
         */
        int code = Integer.MIN_VALUE;
        String msg;
        List<?> list;
        boolean empty;

        Got await() throws InterruptedException {
            // Fails the test if no callback arrives within 10 s.
            assertTrue(done.await(10, SECONDS));
            return this;
        }

        public void onEmpty() { empty = true; done.countDown(); }
        /**
         * hasMore goes into code, so page tests read 1 or 0 from it.
         */
        public void onSuccessRecommendList(int hasMore, List<HjRecommendListBean> l) { code = hasMore; list = l; done.countDown(); }
        public void onSuccess(int c, List<String> l) { code = c; list = l; done.countDown(); }
        public void onSuccess(int c) { code = c; done.countDown(); }
        public void onSuccess(int c, DownloadBean b) { code = c; done.countDown(); }
        public void onFaild(int c, String m) { code = c; msg = m; done.countDown(); }
        /**
         * A download failure is recorded like any other failure; the bean is dropped.
         */
        public void onFaild(int c, String m, HjDownloadBean b) { onFaild(c, m); }
    }
}
