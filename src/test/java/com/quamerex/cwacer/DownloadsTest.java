/*
 * Robolectric tests for the recommended-app list on ManagerMoreActivity and the download SDK
 * behind it, checked through the strings the test server records in server.report.reports, each a
 * report name and a package such as DOWNLOAD_START org.sample.weather. Before each test, freshSdk
 * clears the report client's static instance and builds it again on the current application.
 * Helpers open the list and wait for its first page of 20 rows, start a download by tapping a row
 * and running the requested service, and find a notification by its title and text. A test sets
 * server.report.apkHold to a latch before a download and counts it down after pausing or
 * cancelling.
 */
package com.quamerex.cwacer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.view.ManagerMoreActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.refreshlib.PullToRefreshListView;
import com.quamerex.stub.AppHost;
import com.zendalia.base.download.HjDownLoadManager;
import com.zendalia.base.download.HjDownloadItem;
import com.zendalia.base.download.receiver.HjDownloadReceiver;
import com.zendalia.rsdk.report.HjReportClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** J27 recommended apps, J28 download with its notification actions, J29 install report. */
public class DownloadsTest extends AppTestSupport {
	/**
	 * The current test's application, used for system services, broadcasts and the SDK's
	 * getInstance calls.
	 */
	Application app;

	@Before
	public void freshSdk() throws Exception {
		// The SDK's singletons outlive a test's application (CwApplication met the one an earlier test
		// built): build them on this one, as CwApplication does.
		app = RuntimeEnvironment.getApplication();
		// The static sHjReportClient is cleared by reflection, so getInstance builds a new client
		// on this application instead of returning one built for an earlier test.
		Field client = HjReportClient.class.getDeclaredField("sHjReportClient");
		client.setAccessible(true);
		client.set(null, null);
		// The download receiver is unregistered from this application before the client is set up
		// again.
		HjDownloadReceiver.unregisterReceiver(app);
		HjReportClient.getInstance(app).initWithAppIdAndChannelId("YOUR_HJ_APP_ID", "20015a", "YOUR_HJ_APP_KEY");
	}

	static ListView list(Activity a) {
		// The pull-to-refresh wrapper holds the real ListView, which getRefreshableView returns.
		return ((PullToRefreshListView) a.findViewById(R.id.common_ptrlistview)).getRefreshableView();
	}

	ManagerMoreActivity more() {
		ManagerMoreActivity a = Robolectric.buildActivity(ManagerMoreActivity.class).setup().get();
		// The first page holds 20 apps, so a count of 20 means the answer has arrived.
		await(() -> list(a).getCount() == 20);
		return a;
	}

	/** A finger pulling the list up from its bottom. */
	static void pullUp(ListView l) {
		View v = (View) l.getParent();
		// Selecting the last row scrolls the list to its end, and the always-true await lets
		// layout run; the drag then starts 5 pixels above the parent's bottom and moves 400 pixels
		// up.
		l.setSelection(l.getCount() - 1);
		await(() -> true);
		float from = v.getHeight() - 5;
		swipe(v, from, from - 400);
	}

	/** Taps "下载" on row i and starts the service it asks for. */
	static void download(ListView l, int i) {
		l.getAdapter().getView(i, null, l).findViewById(R.id.btn_down).performClick();
		// The click only asks for the download service; runServices starts it.
		AppHost.runServices();
	}

	Notification shown(String title, String text) {
		Notification[] n = new Notification[1];
		// Each poll scans every notification and keeps the last one whose title matches, then
		// compares its text, since the same title appears with a different text in each download
		// state.
		await(() -> {
			for (Notification x : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				if (title.equals(x.extras.getString(Notification.EXTRA_TITLE))) n[0] = x;
			}
			return n[0] != null && text.equals(String.valueOf(n[0].extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		return n[0];
	}

	static String url(String pkg) {
		// The URL the download manager keys an item by, e.g. org.sample.weather gives server.base
		// followed by report/apk/org.sample.weather.apk.
		return server.base + "report/apk/" + pkg + ".apk";
	}

	int exposed() {
		// Counts the reports that start with EXPOSURE and a space; tests compare this count before
		// and after the list shows.
		return (int) server.report.reports.stream().filter(r -> r.startsWith("EXPOSURE ")).count();
	}

	@Test
	public void managerTabLinkListsRecommendedAppsAndReportsExposure() {
		AppInfo mm = new AppInfo();
		mm.pname = "com.tencent.mm";
		// Only one installed app is set before home opens and its manager tab is clicked.
		TCWGlobalConstants.packageList = new ArrayList<>(List.of(mm));
		TCWGlobalConstants.saveBaiduDownload(true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.main_manager_rd).performClick();
		// The link is null until the manager tab's view is built, hence the null check.
		await(() -> home.findViewById(R.id.tv_down_more) != null && home.findViewById(R.id.tv_down_more).isShown());
		home.findViewById(R.id.tv_down_more).performClick();
		assertEquals(ManagerMoreActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The count is taken before the list opens, so the first page's 20 exposures can be told
		// apart from earlier ones.
		int before = exposed();
		ListView l = list(more());
		View row = l.getAdapter().getView(1, null, l);
		assertEquals("天气", ((TextView) row.findViewById(R.id.tv_down_name)).getText().toString());
		assertEquals("生活", ((TextView) row.findViewById(R.id.tv_down_desc)).getText().toString());
		await(() -> exposed() == before + 20);
		assertTrue(server.report.reports.contains("EXPOSURE org.sample.photos"));
	}

	@Test
	public void pullUpLoadsNextPageAndStopsAtTheLast() throws Exception {
		ListView l = list(more());
		pullUp(l);
		// The second page adds one app, 21 in all, and its row is reported as exposed too.
		await(() -> l.getCount() == 21);
		assertEquals("文件", ((TextView) l.getAdapter().getView(20, null, l).findViewById(R.id.tv_down_name)).getText().toString());
		await(() -> server.report.reports.contains("EXPOSURE org.sample.files"));
		pullUp(l);
		// A pull at the last page must not ask for more: after running for 300, no APPS 3 report
		// appears and the count stays 21.
		AppHost.run(300);
		assertFalse(server.report.reports.contains("APPS 3"));
		assertEquals(21, l.getCount());
	}

	@Test
	public void failedPullUpStopsAndAsksTheSamePageNextTime() throws Exception {
		ListView l = list(more());
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The active network is saved and set to null so the pull fails, then put back for the
		// retry.
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		pullUp(l);
		await(() -> "请求数据失败".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(cm).setActiveNetworkInfo(on);
		pullUp(l);
		// The retry asks for the same second page, adding just one row.
		await(() -> l.getCount() == 21);
		assertEquals("文件", ((TextView) l.getAdapter().getView(20, null, l).findViewById(R.id.tv_down_name)).getText().toString());
	}

	@Test
	public void downloadShowsNotificationThatPausesContinuesAndCancels() throws Exception {
		ListView l = list(more());
		// The latch is set before the download starts.
		server.report.apkHold = new CountDownLatch(1);
		download(l, 1);
		Notification n = shown("天气", "点击暂停下载");
		assertTrue(server.report.reports.contains("DOWNLOAD_START org.sample.weather"));
		HjDownloadItem item = HjDownLoadManager.getInstance(app).getDownloadItem(url("org.sample.weather"));
		assertTrue(item.getSavePath().startsWith(Environment.getExternalStorageDirectory() + "/zendalia/download/"));
		// Sending the content intent acts as a tap; the test then waits for the item's state to
		// read 3.
		n.contentIntent.send();
		await(() -> item.getCurrentState() == 3);
		// The latch is released only after the pause, and the saved file must still be under 20000
		// bytes.
		server.report.apkHold.countDown();
		n = shown("天气", "点击继续下载");
		assertTrue(new File(item.getSavePath()).length() < 20000);
		// A second tap resumes the download, and the finished file must match the server's APK
		// byte for byte.
		n.contentIntent.send();
		shown("天气", "点击安装");
		await(() -> server.report.reports.contains("DOWNLOAD_SUCCESS org.sample.weather"));
		assertArrayEquals(server.report.apk("org.sample.weather"), Files.readAllBytes(new File(item.getSavePath()).toPath()));

		server.report.apkHold = new CountDownLatch(1);
		download(l, 2);
		// Sending the delete intent acts as swiping the notification away, and the item leaves the
		// manager.
		shown("阅读", "点击暂停下载").deleteIntent.send();
		await(() -> HjDownLoadManager.getInstance(app).getDownloadItem(url("org.sample.reader")) == null);
		server.report.apkHold.countDown();
		// After the latch is released and time runs, no success report comes for the removed
		// download.
		AppHost.run(300);
		assertFalse(server.report.reports.contains("DOWNLOAD_SUCCESS org.sample.reader"));
	}

	@Test
	public void installingTheDownloadedAppSendsInstallReport() throws Exception {
		download(list(more()), 3);
		await(() -> server.report.reports.contains("DOWNLOAD_SUCCESS org.sample.music"));
		// The package is marked installed, then PACKAGE_ADDED is broadcast as the system would;
		// the test expects an INSTALL report and a changed notification.
		AppHost.installApps("org.sample.music");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.sample.music")));
		await(() -> server.report.reports.contains("INSTALL org.sample.music"));
		shown("音乐", "点击打开应用");
	}
}
