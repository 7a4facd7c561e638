package com.zendalia.rsdk.report;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.quamerex.stub.StubServer;
import com.zendalia.base.download.HjDownloadItem;
import com.zendalia.rsdk.report.raw.bean.DownloadBean;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.bean.HjRecommendListBean;
import com.zendalia.rsdk.report.raw.inner.AbstractDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.raw.listener.IHjRequestRecommendListListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HjReportClientTest {
    private static final String PKG = "org.sample.notes";
    private StubServer server;
    private Application app;
    private HjReportClient client;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        client = HjReportClient.getInstance(app);
        client.initWithAppIdAndChannelId("YOUR_HJ_APP_ID", "20015a", "YOUR_HJ_APP_KEY");
    }

    @After
    public void stop() {
        client.release();
        server.stop();
    }

    @Test
    public void startFetchesAndStoresDailyConfig() throws Exception {
        await(() -> app.getSharedPreferences("hj_settings", 0).getLong("clean_interval", 0) == 3600_000L);
        assertEquals(1, app.getSharedPreferences("hj_app_list_sp_msdk", 0).getInt("is_report_crash_log_swith", 0));
    }

    @Test
    public void recommendListComesPageByPage() throws Exception {
        Got first = new Got(), second = new Got(), third = new Got();
        client.requestRecommendList(1, first);
        client.requestRecommendList(2, second);
        client.requestRecommendList(3, third);
        assertEquals(1, first.await().code);
        assertEquals(20, first.list.size());
        assertEquals(PKG, ((HjRecommendListBean) first.list.get(0)).getPackageName());
        assertEquals(0, second.await().code);
        assertEquals("org.sample.files", ((HjRecommendListBean) second.list.get(0)).getPackageName());
        assertTrue(third.await().empty);
    }

    @Test
    public void exposureReachesServer() throws Exception {
        Got got = expose();
        assertEquals(List.of(PKG), got.list);
        assertEquals(List.of("EXPOSURE " + PKG), server.report.reports.stream().filter(r -> r.startsWith("EXPOSURE")).toList());
    }

    @Test
    public void downloadReportsStartThenDownloadsWithNotificationAndReportsSuccess() throws Exception {
        expose();
        HjDownloadBean bean = bean();
        HjDownloadItem[] done = new HjDownloadItem[1];
        CountDownLatch finished = new CountDownLatch(1);
        client.downloadItemWithShow(bean, new AbstractDownloadListener() {
            public void finish(HjDownloadItem item) { done[0] = item; finished.countDown(); }
            public void downloading(HjDownloadItem item) { }
            public void start(HjDownloadItem item) { }
            public void stop(HjDownloadItem item) { }
            public void error(HjDownloadItem item, int code, String text) { }
            public void installed(HjDownloadItem item) { }
        });
        assertTrue(finished.await(10, SECONDS));
        assertTrue(server.report.reports.contains("DOWNLOAD_START " + PKG));
        assertArrayEquals(server.report.apk(PKG), Files.readAllBytes(new File(done[0].getSavePath()).toPath()));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("记事本", n.extras.getString(Notification.EXTRA_TITLE));
        await(() -> server.report.reports.contains("DOWNLOAD_SUCCESS " + PKG));
    }

    @Test
    public void packageAddedSendsInstallReport() throws Exception {
        expose();
        Got started = new Got();
        client.reportDownloadStart(bean(), started);
        assertEquals(0, started.await().code);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        await(() -> server.report.reports.contains("INSTALL " + PKG));
    }

    @Test
    public void serverRefusalReachesListener() throws Exception {
        client.release();
        client = HjReportClient.getInstance(app);
        client.initWithAppIdAndChannelId("YOUR_HJ_APP_ID", "20015a", "WRONG_KEY");
        Got got = new Got();
        client.requestRecommendList(1, got);
        assertEquals(1003, got.await().code);
        assertEquals("sign error", got.msg);
    }

    @Test
    public void unreachableServerReachesListener() throws Exception {
        server.stop();
        Got got = new Got();
        client.requestRecommendList(1, got);
        assertEquals(-2, got.await().code);
    }

    private Got expose() throws Exception {
        Got got = new Got();
        client.reportExposure(new HashSet<>(List.of(PKG, "not.in.catalogue")), got);
        assertEquals(0, got.await().code);
        return got;
    }

    private static HjDownloadBean bean() {
        HjDownloadBean bean = new HjDownloadBean();
        bean.setPackageName(PKG);
        bean.setName("记事本");
        bean.setNetType(4);
        return bean;
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Records the outcome of any SDK callback. */
    static class Got implements IHjRequestRecommendListListener, IHjReportListener, IHjReportSuccessListener,
            IHjDownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        int code = Integer.MIN_VALUE;
        String msg;
        List<?> list;
        boolean empty;

        Got await() throws InterruptedException {
            assertTrue(done.await(10, SECONDS));
            return this;
        }

        public void onEmpty() { empty = true; done.countDown(); }
        public void onSuccessRecommendList(int hasMore, List<HjRecommendListBean> l) { code = hasMore; list = l; done.countDown(); }
        public void onSuccess(int c, List<String> l) { code = c; list = l; done.countDown(); }
        public void onSuccess(int c) { code = c; done.countDown(); }
        public void onSuccess(int c, DownloadBean b) { code = c; done.countDown(); }
        public void onFaild(int c, String m) { code = c; msg = m; done.countDown(); }
        public void onFaild(int c, String m, HjDownloadBean b) { onFaild(c, m); }
    }
}
