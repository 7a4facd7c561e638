/*
 * Drives the app's screens under Robolectric against the test server, following user paths: splash
 * routing, the guide pager, the double-back exit, the forced upgrade, each bottom tab of
 * HomeActivity, and how the installed-app list reaches TCWGlobalConstants.packageList. Small
 * static helpers read and click views, pop the next started activity and wait for tab fragments,
 * so each test reads as a sequence of user actions. Tests share global state through
 * TCWGlobalConstants, shared preferences and the server's app and order fields, so noAppList
 * resets packageList before each test and tests that change server fields put them back in finally
 * blocks. Most waits poll a condition through await, often running queued services or the main
 * looper inside it.
 */
package com.quamerex.cwacer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Switch;
import android.widget.TextView;

import com.cn21.flowcon.service.ICGVpnProxyManager;
import com.google.gson.Gson;
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.service.GetAppService;
import com.quamerex.cwacer.service.UpdateService;
import com.quamerex.cwacer.view.*;
import com.quamerex.cwacer.view.fragment.GoldHomeFragment;
import com.quamerex.cwacer.view.fragment.OrdinaryHomeFragment;
import com.quamerex.cwacer.view.splash.GuideActivity;
import com.quamerex.cwacer.view.splash.InitActivity;
import com.quamerex.cwacer.view.splash.SplashActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.cwlib.data.model.FlowsInfo;
import com.quamerex.cwlib.data.response.BaseResp;
import com.quamerex.cwlib.httputil.TCWSharedPreferencesUtil;
import com.quamerex.stub.AppApi;
import com.quamerex.stub.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start, guide, exit, upgrade, the four home tabs and the installed-app refresh, from the running app. */
public class StartAndHomeTest extends AppTestSupport {
	/**
	 * Account key passed both to login and to server.app.user, so the test's session and the
	 * server-side user record it edits are the same one.
	 */
	static final String SEED = "13800138000";

	@Before
	public void noAppList() {
		// An empty, non-null list lets tests add apps straight into it; tests that need the fetch
		// path set it to null themselves.
		TCWGlobalConstants.packageList = new ArrayList<>();
	}

	static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// Gives an empty string rather than failing when the id is not in the current layout, so
		// await conditions can poll before a tab's views exist.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	static void click(Activity a, int id) {
		// A missing id throws NullPointerException here, which fails the test at the absent view.
		a.findViewById(id).performClick();
	}

	static Intent next(Activity a, Class<?> expected) {
		// Pops rather than peeks, so consecutive calls check consecutive launches; when nothing
		// was started the null intent fails with NullPointerException before the assertion.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static HomeActivity home() {
		// setup runs the activity through create, start, resume and visible, so home's fragments
		// and first requests are under way before the test acts.
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	static View tab(HomeActivity home, String tag) {
		// Switching tabs commits a fragment transaction that may not have run yet, so this waits
		// until a fragment is added under the tag before returning its root view.
		await(() -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	static Fragment tier(HomeActivity home) {
		// The tier page is the child fragment HomeFragment places in fl_home_tier; its class,
		// GoldHomeFragment or OrdinaryHomeFragment, shows which tier home chose, and it is null
		// while the slot is empty.
		return home.getSupportFragmentManager().findFragmentByTag("HomeFragment").getChildFragmentManager()
				.findFragmentById(R.id.fl_home_tier);
	}

	/** The item view the grid or list shows at position i (its listeners bound). */
	static View item(View root, int list, int i) {
		AdapterView<?> v = root.findViewById(list);
		// A null convertView makes the adapter build a fresh row with its listeners, so the test
		// can click it without the AdapterView laying out.
		return v.getAdapter().getView(i, null, v);
	}

	static List<Integer> ids() {
		List<Integer> ids = new ArrayList<>();
		// Ids in list order, compared by tests with the ids the reported list is expected to keep.
		for (AppInfo a : TCWGlobalConstants.packageList) ids.add(a.id);
		return ids;
	}

	/** Splash left to itself: where it goes after its wait. */
	static Intent splash() {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		await(() -> {
			// Advances the main looper 500 ms per round until the splash starts something, so its
			// delayed start fires without the test hard-coding the delay.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void j1SplashReportsAppsThenGuideOnFirstRunElseHome() {
		// Three installed packages with packageList null make the splash build and report the
		// list; because isFristEnter is unset, the first run goes to the guide.
		AppHost.installApps("com.tencent.mm", "org.sample.other", "com.sina.weibo");
		TCWGlobalConstants.packageList = null;
		assertEquals(GuideActivity.class.getName(), splash().getComponent().getClassName());
		await(() -> TCWGlobalConstants.packageList != null);
		// Two ids for three installed packages: the list keeps only the entries the report
		// returned with ids.
		assertEquals(Arrays.asList(101, 103), ids());
		assertTrue(TCWGlobalConstants.getBaiduDownload());
		// Same preference file and key the guide clears; false marks the guide as seen, so the
		// second splash goes straight to HomeActivity.
		TCWSharedPreferencesUtil.setBoolean("isFristEnter", "isFristEnter", false);
		assertEquals(HomeActivity.class.getName(), splash().getComponent().getClassName());
	}

	@Test
	public void j2GuideLastPageOpensHome() {
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
		AdapterView<?> pages = g.findViewById(R.id.image_gallery);
		assertEquals(4, pages.getAdapter().getCount());
		// Position 3 is the fourth and last page; tapping it must clear isFristEnter before
		// opening home.
		pages.performItemClick(null, 3, 3);
		assertFalse(TCWSharedPreferencesUtil.getBoolean("isFristEnter", "isFristEnter", true));
		next(g, HomeActivity.class);
		assertTrue(g.isFinishing());
	}

	@Test
	public void j2GuideSwipesOnTheLastPageOpenHomeOnce() {
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
		AdapterView<?> pages = g.findViewById(R.id.image_gallery);
		// Starts on the last page so each leftward drag, x from 200 to 100, tries to move past it.
		pages.setSelection(3);
		for (int i = 0; i < 2; i++) {
			// One down time per gesture, with event times 100 ms apart, so the gallery sees press,
			// move and release in order.
			long t = SystemClock.uptimeMillis();
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		assertFalse(TCWSharedPreferencesUtil.getBoolean("isFristEnter", "isFristEnter", true));
		next(g, HomeActivity.class);
		assertTrue(g.isFinishing());
		// Two swipes past the end start home only once; the second finds nothing more to launch.
		assertNull(shadowOf(g).getNextStartedActivity());
	}

	@Test
	public void j3DoubleBackExits() {
		HomeActivity home = home();
		// The first back press only shows the toast and starts nothing.
		home.onBackPressed();
		assertEquals("再点击一次退出程序！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		home.onBackPressed();
		Intent exit = next(home, InitActivity.class);
		// Masks out only the CLEAR_TOP bit, since other flags may be set on the intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Built from the exit intent, InitActivity clears packageList and finishes without opening
		// another screen.
		InitActivity init = Robolectric.buildActivity(InitActivity.class, exit).setup().get();
		assertNull(TCWGlobalConstants.packageList);
		assertTrue(init.isFinishing());
		assertNull(shadowOf(init).getNextStartedActivity());
	}

	@Test
	public void j3DoubleBackOnTheSplashOpensNothingAfterItsWait() {
		SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 100 ms lets the splash send its upgrade request before the test waits for the answer to
		// schedule the long start.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		// The upgrade answer has set the 3000 ms wait.
		await(() -> shadowOf(getMainLooper()).getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 2000);
		a.onBackPressed();
		a.onBackPressed();
		next(a, InitActivity.class);
		a.finish(); // the CLEAR_TOP to InitActivity finishes the splash; the host doesn't do it
		// Four seconds covers the 3000 ms wait; nothing started afterwards shows the splash
		// dropped its scheduled start once it had left.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void j4ForcedUpgradeDownloadsAndInstalls() throws Exception {
		// Both flags on the shared server app make the splash's check demand a forced upgrade;
		// finally switches them back for later tests.
		server.app.upgrade = server.app.forceUpgrade = true;
		try {
			SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			await(() -> "为了更好的用户体验请升级新版本".equals(ShadowToast.getTextOfLatestToast()));
			// Peek leaves the service intent queued so runServices can still run it.
			Intent update = shadowOf(a).peekNextStartedService();
			assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
			assertEquals(server.app.api + server.app.apkPath, update.getStringExtra("apkUrl"));
			// Runs queued services until UpdateService has downloaded the apk and started the
			// installer.
			await(() -> {
				AppHost.runServices();
				return shadowOf(a).peekNextStartedActivity() != null;
			});
			Intent install = shadowOf(a).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The downloaded file's bytes must equal what the server holds at apkPath.
			assertArrayEquals(server.app.files.get(server.app.apkPath), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
			// Four seconds on, the splash is still open: a forced upgrade keeps it from moving on.
			assertFalse(a.isFinishing());
		} finally {
			server.app.upgrade = server.app.forceUpgrade = false;
		}
	}

	@Test
	public void j5HomeTabShowsTheTierPageAndSwitchesTheVpn() {
		login(SEED);
		AppApi.Order order = server.app.user(SEED).orders.get(0);
		String paid = order.paidTime;
		// A paid time of now, as ISO date-time with the T replaced by a space, so the first order
		// counts as effective; the old value is restored in finally.
		order.paidTime = LocalDateTime.now().toString().replace('T', ' ');
		try {
			HomeActivity home = home();
			// Waiting for GoldHomeFragment also waits for the order, coupon and privilege answers
			// read below.
			await(() -> tier(home) instanceof GoldHomeFragment);
			assertTrue(home.hasEffectiveOrder);
			assertEquals(2, home.couponSize);
			assertEquals(3, home.privilegesInfoList.size());
			// The first grid row of the gold page, clicked to open the purchase screen for flow F1
			// with the coupon count.
			View flow = item(tier(home).getView(), R.id.home_grid, 0);
			assertEquals("5元500M定向流量", ((TextView) flow.findViewById(R.id.tv_format)).getText().toString());
			flow.findViewById(R.id.ll_flow).performClick();
			Intent select = next(home, ManagerNewSelectActivity.class);
			assertEquals("F1", ((FlowsInfo) select.getSerializableExtra("payinfo")).id);
			assertEquals(2, select.getIntExtra("couponSize", 0));

			Switch vpn = home.findViewById(R.id.sw_vpn);
			// Turning the switch on first asks for VPN consent through startActivityForResult.
			vpn.performClick();
			await(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
			// With a null prepare result, VpnService.prepare reports consent as already given for
			// the code that runs after the result.
			ShadowVpnService.setPrepareResult(null); // the user consents
			shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			// Running services starts the proxy until the status text reads the on message.
			await(() -> {
				AppHost.runServices();
				return text(home, R.id.tv_vpn_status).equals("免流服务已开启");
			});
			assertTrue(vpn.isChecked());
			// The second click turns it off; the proxy manager must end in FC_STAGE_CLOSE.
			vpn.performClick();
			await(() -> {
				AppHost.runServices();
				return text(home, R.id.tv_vpn_status).equals("免流服务未开启");
			});
			assertEquals(ICGVpnProxyManager.FC_STAGE_CLOSE, ICGVpnProxyManager.getInstance().getManagerStage());

			// A list without the gold tier's entry leaves the page as it is.
			home.privilegesInfoList.subList(1, home.privilegesInfoList.size()).clear();
			((GoldHomeFragment) tier(home)).showData();
		} finally {
			order.paidTime = paid;
		}
	}

	@Test
	public void j6FlowTabAsksLoginThenListsPackages() {
		HomeActivity home = home();
		click(home, R.id.main_pay_rd);
		// With no login, the flow tab opens LoginActivity and asks to come back afterwards.
		assertTrue(next(home, LoginActivity.class).getBooleanExtra("islogin_return", false));
		login(SEED);
		click(home, R.id.main_pay_rd);
		View pay = tab(home, "PayFragment");
		await(() -> ((AdapterView<?>) pay.findViewById(R.id.home_grid)).getAdapter().getCount() == 3);
		// Checks the second package's box; pressing pay then passes F2 to the purchase screen.
		item(pay, R.id.home_grid, 1).findViewById(R.id.cb_format).performClick();
		pay.findViewById(R.id.btn_pay).performClick();
		Intent select = next(home, ManagerNewSelectActivity.class);
		assertEquals("F2", ((FlowsInfo) select.getSerializableExtra("payinfo")).id);
		assertEquals(2, select.getIntExtra("couponSize", 0));
	}

	@Test
	public void j7AppManagerListsInstalledAppsWithTheirLevels() {
		login(SEED);
		// After login, three entries go straight into packageList, with name and package equal.
		for (String p : new String[] {"com.tencent.mm", "com.sina.weibo", "com.tencent.qqlive"}) {
			AppInfo a = new AppInfo();
			a.pname = a.appName = p;
			TCWGlobalConstants.packageList.add(a);
		}
		HomeActivity home = home();
		click(home, R.id.main_manager_rd);
		View manager = tab(home, "ManagerNewFragment");
		// The manager tab matches the list with the server and shows all three rows.
		await(() -> ((AdapterView<?>) manager.findViewById(R.id.common_ptrlistview)).getAdapter().getCount() == 3);
		assertEquals("可定制的应用 ： 3 款", text(home, R.id.tv_show_num));
		String[] labels = {"打开应用", "打开应用", "钻石会员专属"}, levels = {"DEFAULT", "GOLD", "DIAMOND"};
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], ((TextView) item(manager, R.id.common_ptrlistview, i).findViewById(R.id.btn_app_open)).getText().toString());
			// Each row's button label follows its level, and the level is written back into the
			// packageList entry at the same position.
			assertEquals(levels[i], TCWGlobalConstants.packageList.get(i).level);
		}
	}

	@Test
	public void j7LoginBeforeTheAppListArrivesMatchesOnceItDoes() {
		AppHost.installApps("com.tencent.mm");
		// A null packageList means the login arrives before any app list exists.
		TCWGlobalConstants.packageList = null;
		HomeActivity home = home();
		click(home, R.id.main_manager_rd);
		View manager = tab(home, "ManagerNewFragment");
		login(SEED);
		// Posts LoginEvent on the default EventBus, the signal the manager tab waits on to match
		// the list.
		EventBus.getDefault().post(new LoginEvent());
		// The match waits for the list: no loading dialog meanwhile.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		await(() -> {
			// Running services runs GetAppService, which supplies the list; only then does the
			// match run and fill the one row.
			AppHost.runServices();
			return ((AdapterView<?>) manager.findViewById(R.id.common_ptrlistview)).getAdapter().getCount() == 1;
		});
		assertEquals("打开应用", ((TextView) item(manager, R.id.common_ptrlistview, 0).findViewById(R.id.btn_app_open)).getText().toString());
	}

	/** Home with one listed app, its requests answered, then its app manager tab clicked. */
	static ActivityController<HomeActivity> managerWithOneApp() {
		AppInfo a = new AppInfo();
		a.pname = a.appName = "com.tencent.mm";
		TCWGlobalConstants.packageList.add(a);
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		// Waits for the tier page so home's first requests are answered before the manager tab is
		// clicked.
		await(() -> tier(c.get()) != null);
		click(c.get(), R.id.main_manager_rd);
		// Returns the controller so tests can destroy or recreate the activity.
		return c;
	}

	@Test
	public void j7AppManagerAnswerAfterHomeIsGoneIsDropped() throws Exception {
		ActivityController<HomeActivity> c = managerWithOneApp();
		// Runs the tab transaction now so the request goes out before the activity is destroyed.
		c.get().getSupportFragmentManager().executePendingTransactions(); // the tab asks for the match
		c.pause().stop().destroy();
		// The answer lands after destroy; the test passes if handling it throws nothing.
		answersArrive();
	}

	@Test
	public void j5HomeAnswerAfterHomeIsGoneIsDropped() throws Exception {
		// The request fails after the screen is gone.
		whileServerSilent(() -> Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy());
		answersArrive();
	}

	@Test
	public void j7RecreatedHomeHidesTheTabThatWasShown() {
		ActivityController<HomeActivity> c = managerWithOneApp();
		View manager = tab(c.get(), "ManagerNewFragment");
		await(() -> ((AdapterView<?>) manager.findViewById(R.id.common_ptrlistview)).getAdapter().getCount() == 1);
		// Recreates once the manager list is filled; after the looper idles, the restored
		// fragments must show home and hide the manager tab.
		HomeActivity home = c.recreate().get();
		shadowOf(getMainLooper()).idle();
		assertFalse(home.getSupportFragmentManager().findFragmentByTag("HomeFragment").isHidden());
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("ManagerNewFragment").isHidden());
	}

	@Test
	public void j8MeTabShowsTheUserAndOpensItsScreens() {
		login(SEED);
		HomeActivity home = home();
		click(home, R.id.main_me_rd);
		// Waiting for the nickname waits for the user answer that fills the whole me tab.
		await(() -> text(home, R.id.tv_my_nick).equals("小青"));
		assertEquals("黄金会员", text(home, R.id.tv_my_member));
		assertEquals("300", text(home, R.id.tv_my_point));
		assertEquals("3 张", text(home, R.id.tv_my_coupon));
		click(home, R.id.ll_my_head);
		assertEquals("小青", next(home, UserInfoActivity.class).getStringExtra("nickName"));
		click(home, R.id.tv_my_privilege);
		assertEquals("GOLD", next(home, MemberPrivilegeActivity.class).getStringExtra("currMember"));
		click(home, R.id.ll_my_point);
		next(home, MyPointActivity.class);
		click(home, R.id.ll_my_coupon);
		assertEquals(0, next(home, CouponActivity.class).getIntExtra("coupontype", -1));
		click(home, R.id.tv_my_record);
		next(home, PayRecordActivity.class);
		click(home, R.id.tv_my_use);
		next(home, UseActivity.class);
		// Product, problem and about rows open DescTextActivity with desc_id 1, 2 and 3 in that
		// order.
		int[] rows = {R.id.tv_my_product, R.id.tv_my_problem, R.id.tv_my_about};
		for (int i = 0; i < 3; i++) {
			click(home, rows[i]);
			assertEquals(i + 1, next(home, DescTextActivity.class).getIntExtra("desc_id", 0));
		}
	}

	@Test
	public void j30WaitingScreenGetsTheAppListThroughGetAppService() {
		AppHost.installApps("com.tencent.mm", "com.netease.cloudmusic");
		TCWGlobalConstants.packageList = null;
		HomeActivity home = home();
		// With packageList null, home starts GetAppService to build the list.
		assertEquals(GetAppService.class.getName(), shadowOf(home).peekNextStartedService().getComponent().getClassName());
		await(() -> {
			AppHost.runServices();
			return tier(home) instanceof OrdinaryHomeFragment;
		});
		// The ordinary tier shows once the list arrives; two installed packages come back with ids
		// 101 and 104.
		assertEquals(Arrays.asList(101, 104), ids());
	}

	@Test
	public void headerErrorsRequestFailureAndNoToken() throws Exception {
		HomeActivity home = home();
		// A null response counts as a network error: true, with a toast.
		assertTrue(HomeActivity.headerError(home, null));
		assertEquals("网络错误，请重试！", ShadowToast.getTextOfLatestToast());
		// A non-200 code shows the server's own errorMsg.
		assertTrue(HomeActivity.headerError(home, resp("502", "fail", "余额不足")));
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		// An empty errorMsg falls back to the fixed system-error text.
		assertTrue(HomeActivity.headerError(home, resp("500", "fail", "")));
		assertEquals("系统异常,请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertFalse(HomeActivity.headerError(home, resp("200", "success", "")));
		// No token: the me tab asks to log in and sends nothing.
		click(home, R.id.main_me_rd);
		await(() -> text(home, R.id.tv_my_nick).equals("未登录 , 点击登录"));
		click(home, R.id.ll_my_point);
		next(home, LoginActivity.class);
		// A token the server doesn't know: 503 -> login.
		TCWGlobalConstants.saveToken("stale");
		HomeActivity again = home();
		click(again, R.id.main_me_rd);
		await(() -> shadowOf(again).peekNextStartedActivity() != null);
		next(again, LoginActivity.class);
		// The server gone: 请求失败.
		String api = System.getProperty("cw.server");
		// Port 0 gets a free port; closing the socket at the end of this block leaves nothing
		// listening there, so requests are refused.
		try (ServerSocket gone = new ServerSocket(0)) {
			System.setProperty("cw.server", "http://127.0.0.1:" + gone.getLocalPort() + "/api/");
		}
		try {
			ShadowToast.reset();
			login(SEED);
			click(home(), R.id.main_me_rd);
			await(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Puts the server address back for later tests.
			System.setProperty("cw.server", api);
		}
	}

	static BaseResp resp(String code, String respCode, String msg) {
		// Lenient Gson JSON with unquoted keys and single quotes; msg goes in raw, so a quote
		// inside it would break the string.
		return new Gson().fromJson("{header:{errorCode:'" + code + "',respCode:'" + respCode + "',errorMsg:'" + msg + "'}}", BaseResp.class);
	}
}
