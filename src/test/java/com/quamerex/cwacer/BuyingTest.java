/*
 * Robolectric tests that drive the buying screens against the test server reached as server.app:
 * app selection in ManagerNewSelectActivity, flow checkout in SelectorPayActivity, membership
 * checkout through PayMemberActivity and SelectorPayMemberActivity, and the pages they lead to.
 * Before each test, seedUser sets the seed user's level to GOLD, logs in and fills
 * TCWGlobalConstants.packageList with four apps, so grid positions 0 to 3 stand for ids 101, 102,
 * 103 and 105. Helpers click a view and return the Intent the activity starts next, which a test
 * asserts on or replays to build the following screen. Tests that edit the server's seed arrays or
 * the static PayTask.answerPaid put them back in a finally block.
 */
package com.quamerex.cwacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quamerex.cwacer.view.CouponActivity;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.view.LoginActivity;
import com.quamerex.cwacer.view.ManagerNewSelectActivity;
import com.quamerex.cwacer.view.MemberPrivilegeActivity;
import com.quamerex.cwacer.view.PayFailActivity;
import com.quamerex.cwacer.view.PayMemberActivity;
import com.quamerex.cwacer.view.PaySuccessActivity;
import com.quamerex.cwacer.view.SelectorPayActivity;
import com.quamerex.cwacer.view.SelectorPayMemberActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.cwlib.data.model.FlowsInfo;
import com.quamerex.stub.AppApi;
import com.quamerex.stub.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** J21-J25: choosing apps, buying a flow package or a membership, the success and failure pages. */
public class BuyingTest extends AppTestSupport {
	/**
	 * Phone number of the seeded server user; tests read its level, orders and coupons back from
	 * server.app under this key.
	 */
	static final String SEED = "13800138000";

	@Before
	public void seedUser() {
		// GOLD gives the cap of 4 that the "2 /4" counter checks; a test that needs the lower cap
		// sets DEFAULT itself before opening the screen.
		server.app.user(SEED).level = "GOLD";
		// The login follows the level change; membershipWithCoveringCouponRaisesTheLevel repeats
		// the same pair when it lowers the level.
		login(SEED);
		// A new list for each test, so apps that an earlier test added or removed do not carry
		// over; the order of the calls below fixes grid positions 0 to 3.
		TCWGlobalConstants.packageList = new ArrayList<>();
		app(101, "com.tencent.mm");
		app(102, "com.tencent.mobileqq");
		app(103, "com.sina.weibo");
		// Id 105 is the fourth row, which chooseAppsUnderTheServersCapAndLevel expects to be
		// locked for a GOLD user.
		app(105, "com.tencent.qqlive");
	}

	/**
	 * Appends an installed-app record whose appName is the text after the last dot, e.g.
	 * com.sina.weibo gives weibo; a name with no dot is kept whole because lastIndexOf returns -1
	 * and the substring starts at 0.
	 */
	static void app(int id, String pname) {
		AppInfo a = new AppInfo();
		a.id = id;
		a.pname = pname;
		a.appName = pname.substring(pname.lastIndexOf('.') + 1);
		TCWGlobalConstants.packageList.add(a);
	}

	/**
	 * Builds the flow passed as the payinfo extra, with trafficName set to the id as well; the id
	 * is what a test checks arrives on the next screen.
	 */
	static FlowsInfo flow(String id, double price) {
		FlowsInfo f = new FlowsInfo();
		f.id = id;
		f.trafficName = id;
		f.price = price;
		return f;
	}

	/**
	 * Throws ClassCastException if the view under id is not a TextView, and NullPointerException
	 * if the layout has no such id.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The grid row at position i of the app selection screen, once the server's answer is shown. */
	static View row(Activity a, int i) {
		ViewGroup grid = a.findViewById(R.id.app_grid);
		// The grid fills only after the server answers, so the poll waits until position i exists;
		// the clickable rl_app inside the row is returned, not the row itself.
		await(() -> grid.getChildCount() > i);
		return grid.getChildAt(i).findViewById(R.id.rl_app);
	}

	/**
	 * Opens the selection screen with flow F1 at price 5 and couponSize 2;
	 * chooseAppsUnderTheServersCapAndLevel checks that F1 is passed on to checkout.
	 */
	static ManagerNewSelectActivity select() {
		return Robolectric.buildActivity(ManagerNewSelectActivity.class, new Intent()
				.putExtra("payinfo", flow("F1", 5)).putExtra("couponSize", 2)).setup().get();
	}

	/** Clicks id, then waits for the next screen the activity starts. */
	static Intent next(Activity a, int id) {
		a.findViewById(id).performClick();
		// A one-slot array lets the lambda keep what it finds; getNextStartedActivity removes the
		// intent from the queue, so it has to be stored on the poll that first sees it.
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A finger pull down from the top of the screen's pull list. */
	static void pullDown(Activity a) {
		// Drags sv_home from y 5 to y 405, which is 400 pixels downward from near its top.
		swipe(a.findViewById(R.id.sv_home), 5, 405);
	}

	/** The number of items the grid or list id under root shows. */
	static int count(View root, int id) {
		// Reads the adapter's item count, not the number of child views, so items that are not
		// laid out still count; the view must be an AdapterView with an adapter set.
		return ((AdapterView<?>) root.findViewById(id)).getAdapter().getCount();
	}

	/** The fragment under tag once its view is made. */
	static Fragment fragment(FragmentActivity a, String tag) {
		// Both the fragment and its view are required, since a fragment can be findable by tag
		// before its view has been created.
		await(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Takes the fragment's view down and makes it again, as a pager does with a page it scrolls away from and back to. */
	static void remake(FragmentActivity a, Fragment f) {
		FragmentManager fm = a.getSupportFragmentManager();
		// Each commit is run at once, so the detach has torn down the old view before the attach
		// builds a new one, and callers can read f.getView() right after.
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
	}

	/** The stub server's seed list (its flows or tiers), for a test to change and put back. */
	static JsonArray seed(String name) throws Exception {
		// Field.get returns the server's own array, not a copy, so changes alter later answers and
		// the caller has to undo them; name has to be a JsonArray field such as tiers or flows.
		Field f = AppApi.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JsonArray) f.get(server.app);
	}

	@Test
	public void chooseAppsUnderTheServersCapAndLevel() {
		ManagerNewSelectActivity a = select();
		// Rows 0 and 2 are ids 101 and 103, so the counter reads 2 picked of the cap of 4.
		row(a, 0).performClick();
		row(a, 2).performClick();
		assertTrue(text(a, R.id.tv_app_num).endsWith("2 /4"));
		// Row 3 (id 105) is locked for a GOLD user: its button shows the lock text, and a click
		// opens a dialog instead of selecting the app.
		View locked = row(a, 3);
		assertEquals("钻石会员专属", ((TextView) locked.findViewById(R.id.btn_app_open)).getText().toString());
		locked.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("成为钻石会员才可以定制qqlive应用哦，快去购买会员吧", ((TextView) d.findViewById(R.id.dialog_title_content)).getText().toString());
		// The middle dialog button starts PayMemberActivity; that intent is taken off the queue
		// here, so next() below sees only the checkout intent.
		d.findViewById(R.id.dialog_btn_middle).performClick();
		assertEquals(PayMemberActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Confirming sends the chosen ids joined by '|' in grid order, together with the payinfo
		// that select() passed in.
		Intent pay = next(a, R.id.header_right_text);
		assertEquals(SelectorPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("101|103", pay.getStringExtra("packages"));
		assertEquals("F1", ((FlowsInfo) pay.getSerializableExtra("payinfo")).id);
	}

	@Test
	public void pullDownReloadsTheAppsAndDropsTheChoice() {
		// Pulled before the installed apps are known: the list comes once GetAppService has them.
		TCWGlobalConstants.packageList = null;
		// Only two packages are installed, so once the service has run the reloaded grid has rows
		// 0 and 1, which are ids 101 and 103.
		AppHost.installApps("com.tencent.mm", "com.sina.weibo");
		ManagerNewSelectActivity a = select();
		pullDown(a);
		// Runs the service that the pull asked for, so the app list gets built from the installed
		// packages.
		AppHost.runServices();
		row(a, 0).performClick();
		row(a, 1).performClick();
		assertTrue(text(a, R.id.tv_app_num).endsWith("2 /4"));
		// WeChat is gone from the phone: the reloaded list starts with no choice.
		TCWGlobalConstants.packageList.remove(0);
		// The second pull reloads from a list of one app, so the test waits for the grid to shrink
		// to a single row before it reads the counter.
		pullDown(a);
		ViewGroup grid = a.findViewById(R.id.app_grid);
		await(() -> grid.getChildCount() == 1);
		assertTrue(text(a, R.id.tv_app_num).endsWith("0 /4"));
		row(a, 0).performClick();
		// Only 103 is sent, which shows that the earlier picks of 101 and 103 were cleared by the
		// reload.
		assertEquals("103", next(a, R.id.header_right_text).getStringExtra("packages"));
	}

	@Test
	public void flowWithCoveringCouponEndsOnSuccessPageWithOrderDetails() {
		SelectorPayActivity pay = Robolectric.buildActivity(SelectorPayActivity.class, new Intent()
				.putExtra("payinfo", flow("F1", 5)).putExtra("packages", "101").putExtra("couponSize", 2)).setup().get();
		// The coupon row starts CouponActivity for a result; receiveResult then hands back coupon
		// C1 worth 5.0, as if the user had picked it.
		Intent coupons = next(pay, R.id.rl_coupon);
		assertEquals(CouponActivity.class.getName(), coupons.getComponent().getClassName());
		shadowOf(pay).receiveResult(coupons, Activity.RESULT_OK, new Intent().putExtra("couponid", "C1").putExtra("couponprice", 5.0));
		// Price 5 minus the 5.0 coupon leaves 0, so btn_pay leads to the success page without any
		// payment row being chosen first.
		assertEquals("0元", text(pay, R.id.tv_pay_money));
		Intent done = next(pay, R.id.btn_pay);
		assertEquals(PaySuccessActivity.class.getName(), done.getComponent().getClassName());
		String no = done.getStringExtra("orderid");
		// The order id from the success intent is looked up on the server to check that it is
		// paid, carries C1 and lists the package of id 101.
		AppApi.Order o = server.app.order(no);
		assertTrue(o.paid);
		assertEquals("C1", o.couponId);
		assertEquals("[com.tencent.mm]", o.apps.toString());
		// Only C1's status is checked; the user's other coupons are not asserted.
		for (AppApi.Coupon c : server.app.user(SEED).coupons) {
			if (c.id.equals("C1")) assertEquals("已使用", c.status);
		}
		// J24: the success page shows the server's order details.
		PaySuccessActivity s = Robolectric.buildActivity(PaySuccessActivity.class, done).setup().get();
		// The page fills its fields from the server's answer after setup, so the test waits for
		// the order code before reading the other fields.
		await(() -> text(s, R.id.cw_pay_success_code).equals(no));
		assertEquals("定制流量包", text(s, R.id.tv_product_name));
		assertEquals(SEED, text(s, R.id.cw_pay_success_phone));
		assertEquals("5元500M定向流量", text(s, R.id.cw_pay_success_name));
		// The amount shown is what was paid after the coupon, with two decimals.
		assertEquals("0.00元", text(s, R.id.cw_pay_success_money));
	}

	@Test
	public void pricedFlowEndsOnFailurePageAndStaysUnpaid() {
		// Runs the same checkout once for each payment row, ll_pay_zfb and then ll_pay_wx.
		for (int method : new int[] {R.id.ll_pay_zfb, R.id.ll_pay_wx}) {
			SelectorPayActivity pay = Robolectric.buildActivity(SelectorPayActivity.class, new Intent()
					.putExtra("payinfo", flow("F2", 10)).putExtra("packages", "101")).setup().get();
			pay.findViewById(method).performClick();
			// With PayTask.answerPaid false, the F2 checkout at price 10 ends on PayFailActivity.
			Intent done = next(pay, R.id.btn_pay);
			assertEquals(PayFailActivity.class.getName(), done.getComponent().getClassName());
			List<AppApi.Order> orders = server.app.user(SEED).orders;
			// The newest order is the last one in the user's list; it stays unpaid and records the
			// channel that the clicked row maps to.
			AppApi.Order o = orders.get(orders.size() - 1);
			assertFalse(o.paid);
			assertEquals(method == R.id.ll_pay_zfb ? "ALI_PAY" : "WECHAT_PAY", o.payChannel);
			// J25: the failure page leads home.
			PayFailActivity f = Robolectric.buildActivity(PayFailActivity.class, done).setup().get();
			assertEquals(HomeActivity.class.getName(), next(f, R.id.header_right_text).getComponent().getClassName());
		}
		// Only a test may have the billing stand-in answer paid: then the success page opens.
		PayTask.answerPaid = true;
		try {
			SelectorPayActivity pay = Robolectric.buildActivity(SelectorPayActivity.class, new Intent()
					.putExtra("payinfo", flow("F2", 10)).putExtra("packages", "101")).setup().get();
			pay.findViewById(R.id.ll_pay_zfb).performClick();
			assertEquals(PaySuccessActivity.class.getName(), next(pay, R.id.btn_pay).getComponent().getClassName());
		} finally {
			// answerPaid is static, so it is reset in finally; otherwise it would carry into later
			// tests even when an assertion above has failed.
			PayTask.answerPaid = false;
		}
	}

	@Test
	public void membershipWithCoveringCouponRaisesTheLevel() {
		// DEFAULT makes home greet an ordinary member before the purchase; the test logs in again
		// after the change.
		server.app.user(SEED).level = "DEFAULT";
		login(SEED);
		HomeActivity before = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The member line is null until home's view is built, hence the null check inside the
		// poll.
		await(() -> before.findViewById(R.id.tv_member_curr) != null && text(before, R.id.tv_member_curr).startsWith("尊敬的普通会员"));
		PayMemberActivity m = Robolectric.buildActivity(PayMemberActivity.class).setup().get();
		Fragment[] tab = new Fragment[1];
		// The pager's first tab is found under the tag that FragmentPagerAdapter gives its pages,
		// android:switcher:<pager id>:<position>.
		await(() -> (tab[0] = m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")) != null);
		View gold = tab[0].getView();
		assertEquals("黄金会员特权", ((TextView) gold.findViewById(R.id.tv_member_status)).getText().toString());
		// Tapping pay before picking a plan is refused with a toast.
		gold.findViewById(R.id.btn_pay).performClick();
		assertEquals("请选择支付商品", ShadowToast.getTextOfLatestToast());
		ViewGroup plans = gold.findViewById(R.id.member_grid);
		await(() -> plans.getChildCount() > 0);
		// Once the first plan's box is checked, the second pay tap starts
		// SelectorPayMemberActivity, whose intent is replayed to build that screen.
		plans.getChildAt(0).findViewById(R.id.cb_member).performClick();
		gold.findViewById(R.id.btn_pay).performClick();
		Intent buy = shadowOf(m).getNextStartedActivity();
		SelectorPayMemberActivity pay = Robolectric.buildActivity(SelectorPayMemberActivity.class, buy).setup().get();
		Intent coupons = next(pay, R.id.rl_coupon);
		// Coupon C3 worth 10.0 is handed back; checkout then ends on the success page, and the
		// server raises the user to GOLD.
		shadowOf(pay).receiveResult(coupons, Activity.RESULT_OK, new Intent().putExtra("couponid", "C3").putExtra("couponprice", 10.0));
		Intent done = next(pay, R.id.btn_pay);
		assertEquals(PaySuccessActivity.class.getName(), done.getComponent().getClassName());
		assertEquals("GOLD", server.app.user(SEED).level);
		// Screens already open learn the new level at once.
		await(() -> text(before, R.id.tv_member_curr).startsWith("尊敬的黄金会员"));
		PaySuccessActivity s = Robolectric.buildActivity(PaySuccessActivity.class, done).setup().get();
		// The success page's header button leads home, and a new HomeActivity built from that
		// intent also shows the gold greeting.
		Intent home = next(s, R.id.header_right_text);
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		await(() -> h.findViewById(R.id.tv_member_curr) != null && text(h, R.id.tv_member_curr).startsWith("尊敬的黄金会员"));
	}

	@Test
	public void memberTabsKeepTheirPlansWhenMadeAgain() {
		// The controller is kept so that recreate can rebuild the same activity later.
		ActivityController<PayMemberActivity> c = Robolectric.buildActivity(PayMemberActivity.class).setup();
		String tag = "android:switcher:" + R.id.pager + ":0";
		Fragment gold = fragment(c.get(), tag);
		// Waits for the gold tab's two plans to load before its view is remade.
		await(() -> count(gold.getView(), R.id.member_grid) == 2);
		remake(c.get(), gold);
		// The counts are read right after the remake, without waiting, so the tab must refill its
		// grids from data it already holds: 2 plans and 3 privileges.
		assertEquals(2, count(gold.getView(), R.id.member_grid));
		assertEquals(3, count(gold.getView(), R.id.vip_grid));
		// Rotated: the activity is made again, and the pager's tabs with it.
		c.recreate();
		// c.get() now returns the recreated activity, so the tab is looked up again by tag on it.
		View again = fragment(c.get(), tag).getView();
		assertEquals("黄金会员特权", ((TextView) again.findViewById(R.id.tv_member_status)).getText().toString());
		assertEquals(2, count(again, R.id.member_grid));
	}

	@Test
	public void goldAndDiamondPrivilegesNeedTheirOwnEntry() throws Exception {
		// tiers is the server's live array; the deep copy keeps the full list for the restore.
		JsonArray tiers = seed("tiers");
		JsonArray all = tiers.deepCopy();
		// The server lists the privileges of one tier only, under the gold name.
		synchronized (server.app) {
			// Removing index 2 before index 0 keeps the indices valid: of three tiers, only the
			// middle one is left, and it moves to index 0.
			tiers.remove(2);
			tiers.remove(0);
			server.app.user(SEED).level = "DEFAULT";
		}
		try {
			MemberPrivilegeActivity m = Robolectric.buildActivity(MemberPrivilegeActivity.class).setup().get();
			// Neither the gold tab nor the diamond tab shows any privilege, so neither reuses the
			// one remaining entry.
			assertEquals(0, count(fragment(m, "GoldFragment").getView(), R.id.privilege_grid));
			m.findViewById(R.id.rd_bdiamond).performClick();
			assertEquals(0, count(fragment(m, "BdiamondFragment").getView(), R.id.privilege_grid));
		} finally {
			synchronized (server.app) {
				// Removing the single remaining tier and then adding every tier from the copy
				// leaves the three in their first order.
				tiers.remove(0);
				tiers.addAll(all);
			}
		}
	}

	@Test
	public void flowTabPaysTheFlowAsReloaded() throws Exception {
		String phone = "13900003333";
		login(phone);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.main_pay_rd).performClick();
		Fragment pay = fragment(home, "PayFragment");
		// The pay tab lists the server's three flows, and it must reach three again after the
		// remake below.
		await(() -> count(pay.getView(), R.id.home_grid) == 3);
		remake(home, pay);
		await(() -> count(pay.getView(), R.id.home_grid) == 3);
		AdapterView<?> grid = pay.getView().findViewById(R.id.home_grid);
		// The row is built straight from the adapter, and its cb_format box is clicked to pick the
		// first flow.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.cb_format).performClick();
		// Logging in again reloads the list, at the prices the server now gives.
		JsonObject f1 = seed("flows").get(0).getAsJsonObject();
		synchronized (server.app) {
			f1.addProperty("price", 4.5);
		}
		try {
			LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) l.findViewById(R.id.cw_register_phone_edit)).setText(phone);
			l.findViewById(R.id.cw_register_getverifycode_text).performClick();
			// Waits for the server to issue an SMS code for this phone, then types it back in.
			await(() -> server.app.smsCodes.containsKey(phone));
			((EditText) l.findViewById(R.id.cw_register_verifycode_edit)).setText(server.app.smsCodes.get(phone));
			l.findViewById(R.id.cw_register_button).performClick();
			// After the login, the grid that is still open must show 4.5, so the list reloads in
			// place.
			await(() -> ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_format_price)).getText().toString().equals("4.5元"));
			pay.getView().findViewById(R.id.btn_pay).performClick();
			Intent select = shadowOf(home).getNextStartedActivity();
			assertEquals(ManagerNewSelectActivity.class.getName(), select.getComponent().getClassName());
			// The selection screen gets the reloaded price of 4.5, not the 5 the flow had when it
			// was checked; a delta of 0 requires an exact match.
			assertEquals(4.5, ((FlowsInfo) select.getSerializableExtra("payinfo")).price, 0);
		} finally {
			synchronized (server.app) {
				f1.addProperty("price", 5);
			}
		}
	}

	@Test
	public void flowTabLeftBeforeItsAnswer() throws Exception {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		// Home's own privileges, three entries, are loaded first, so the only request left pending
		// is the pay tab's.
		await(() -> c.get().privilegesInfoList.size() == 3);
		whileServerSilent(() -> {
			c.get().findViewById(R.id.main_pay_rd).performClick();
			// Runs the tab switch at once, so its request goes out while the server is silent,
			// before the activity is destroyed.
			c.get().getSupportFragmentManager().executePendingTransactions();
			c.pause().stop().destroy();
		});
		// The request fails once the screen is gone: its loading dialog closes, and nothing else happens.
		Dialog loading = ShadowDialog.getLatestDialog();
		// The dialog is captured before the poll, which only waits for it to stop showing.
		await(() -> !loading.isShowing());
	}

	@Test
	public void checksShowTheirMessages() {
		// The server's cap, not the device's idea of the level: a lapsed membership allows 2.
		server.app.user(SEED).level = "DEFAULT";
		// The screen is opened after the level change, so the cap it reads is 2.
		ManagerNewSelectActivity a = select();
		// Waits for the grid to load before tapping confirm with nothing picked.
		row(a, 0);
		a.findViewById(R.id.header_right_text).performClick();
		assertEquals("请选择要免流的应用", ShadowToast.getTextOfLatestToast());
		row(a, 0).performClick();
		row(a, 1).performClick();
		// A third pick goes over the cap of 2 and is refused with a toast.
		row(a, 2).performClick();
		assertEquals("您只能选择2个应用哦", ShadowToast.getTextOfLatestToast());
		SelectorPayActivity pay = Robolectric.buildActivity(SelectorPayActivity.class, new Intent()
				.putExtra("payinfo", flow("F2", 10))).setup().get();
		pay.findViewById(R.id.btn_pay).performClick();
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
	}
}
