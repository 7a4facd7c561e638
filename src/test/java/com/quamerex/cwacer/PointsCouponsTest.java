/*
 * Robolectric tests for the points, coupon, membership privilege and purchase record screens, each
 * logging a user in and checking against values held by server.app. Lists are ListViews inside
 * PullToRefreshListView; drag scrolls to one end and swipes, then reports whether that end's load
 * view shows, which tells whether more pages remain. failedPullUp points the cw.server property at
 * a local port with nothing listening, pulls up, then restores the test server's address. Paged
 * screens are reached through the pager tags android:switcher:<pager id>:<index>.
 */
package com.quamerex.cwacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quamerex.cwacer.view.CouponActivity;
import com.quamerex.cwacer.view.MemberPrivilegeActivity;
import com.quamerex.cwacer.view.MyPointActivity;
import com.quamerex.cwacer.view.MyPointRecordActivity;
import com.quamerex.cwacer.view.PayRecordActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.refreshlib.PullToRefreshListView;
import com.quamerex.stub.AppApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J14-J19: points and exchange, point records, coupons, coupon pick, member privileges, purchase records. */
public class PointsCouponsTest extends AppTestSupport {
	static final String SEED = "13800138000";

	/**
	 * setup runs the activity through create, start, resume and visible before it is returned.
	 */
	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.common_ptrlistview)).getRefreshableView();
	}

	/**
	 * Builds row i straight from the adapter with no view to reuse, so rows that are off screen
	 * can be read too.
	 */
	static View row(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	/** The status icon of a coupon row. */
	static int icon(View row) {
		// Returns the drawable resource id the icon was made from, so tests compare it against
		// R.drawable values.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_coupon_status)).getDrawable()).getCreatedFromResId();
	}

	/** The record list of tab i of a paged screen, once it has loaded. */
	static ListView tab(FragmentActivity a, int i) {
		View v = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
		// The tab counts as loaded once it has rows or shows its empty image, so both filled and
		// empty tabs end the wait.
		await(() -> list(v).getCount() > 0 || v.findViewById(R.id.list_empty_img).getVisibility() == View.VISIBLE);
		return list(v);
	}

	/** A finger drag on the pull list, down from its top or (up) up from its bottom: whether it shows a load. */
	static boolean drag(ListView l, boolean up) {
		ViewGroup v = (ViewGroup) l.getParent();
		l.setSelection(up ? l.getCount() - 1 : 0);
		await(() -> true);
		// The drag starts 5 pixels inside the chosen edge and moves 400 pixels away from it, e.g.
		// on a 1000 pixel view pulling up goes from 995 to 595; child 0 is read as the top load
		// view and child 2 as the bottom one.
		float from = up ? v.getHeight() - 5 : 5, to = up ? from - 400 : from + 400;
		swipe(v, from, to);
		return v.getChildAt(up ? 2 : 0).isShown();
	}

	/** A pull-up while the server can't be reached: it fails with a toast and the list stays as it was. */
	static void failedPullUp(ListView l) {
		// The row and toast counts are taken first, so the new toast can be detected and the list
		// shown to be unchanged.
		int n = l.getCount(), toasts = ShadowToast.shownToastCount();
		System.setProperty("cw.server", "http://127.0.0.1:1/api/");
		assertTrue(drag(l, true));
		await(() -> ShadowToast.shownToastCount() > toasts);
		// The address is restored as soon as the toast arrives, before the remaining checks.
		System.setProperty("cw.server", server.base + "api/");
		assertEquals("请求失败", ShadowToast.getTextOfLatestToast());
		assertEquals(n, l.getCount());
	}

	@Test
	public void pointsExchangeLowersBalanceAndAppearsInOutRecords() {
		login(SEED);
		int before = server.app.user(SEED).points;
		MyPointActivity a = open(MyPointActivity.class, null);
		await(() -> text(a.findViewById(R.id.tv_point)).equals("" + before));
		ListView goods = a.findViewById(R.id.common_ptrlistview);
		// Two goods are listed; row 0 costs 100 points, and tapping row 1 only shows a toast.
		assertEquals(2, goods.getCount());
		assertEquals("100M流量", text(row(goods, 0).findViewById(R.id.cw_mypoint_name)));
		row(goods, 0).findViewById(R.id.cw_btn_mypoint).performClick();
		// Confirming the dialog makes the exchange, and both the screen and the server drop by
		// 100.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure).performClick();
		await(() -> text(a.findViewById(R.id.tv_point)).equals("" + (before - 100)));
		assertEquals(before - 100, server.app.user(SEED).points);

		// Dialogs are reset so that a null latest dialog proves the second tap opened none.
		ShadowDialog.reset();
		row(goods, 1).findViewById(R.id.cw_btn_mypoint).performClick();
		assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		a.findViewById(R.id.btn_record).performClick();
		MyPointRecordActivity r = open(MyPointRecordActivity.class, shadowOf(a).getNextStartedActivity());
		// Tab 1 holds outgoing records; its first row is the exchange just made, at -100.
		ListView out = tab(r, 1);
		assertEquals("兑换 100M流量", text(row(out, 0).findViewById(R.id.tv_getcredit_desc)));
		assertEquals("-100", text(row(out, 0).findViewById(R.id.tv_getcredit_num)));
	}

	@Test
	public void pointRecordsPageByTenAndStopAtTheLast() {
		login(SEED);
		MyPointRecordActivity a = open(MyPointRecordActivity.class, null);
		// For each tab: the first page has 10, a failed pull keeps 10, a good pull adds fewer than
		// 10, another pull up shows no load view, and a pull down reloads back to 10.
		for (int i = 0; i < 2; i++) {
			ListView l = tab(a, i);
			assertEquals(10, l.getCount());
			failedPullUp(l);
			assertTrue(drag(l, true));
			await(() -> l.getCount() > 10);
			assertTrue(l.getCount() < 20);
			assertFalse(drag(l, true));
			assertTrue(drag(l, false));
			await(() -> l.getCount() == 10);
		}
	}

	@Test
	public void recordScreensLeftWhileLoadingCloseTheirDialogsAndStayUp() throws Exception {
		login(SEED);
		whileServerSilent(() -> {
			for (Class<? extends FragmentActivity> c : new Class[] {MyPointRecordActivity.class, PayRecordActivity.class}) {
				ActivityController<? extends FragmentActivity> screen = Robolectric.buildActivity(c).setup();
				// Two dialogs are waited for while the server is silent, then the screen is
				// destroyed and each dialog must be closed.
				await(() -> ShadowDialog.getShownDialogs().size() == 2);
				screen.pause().stop().destroy();
				for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
					assertFalse(d.isShowing());
				}
				// Reset so that the next screen's dialog count starts from zero.
				ShadowDialog.reset();
			}
		});
		// The held answers arrive only after both screens are gone.
		answersArrive();
	}

	@Test
	public void myCouponsPageByTenAndShowEachStatus() {
		login(SEED);
		CouponActivity a = open(CouponActivity.class, null);
		ListView l = list(a.getWindow().getDecorView());
		await(() -> l.getCount() > 0);
		assertEquals(10, l.getCount());
		// Rows 0, 3 and 4 of the seed user's first page are an unused, a used and an expired
		// coupon.
		View unused = row(l, 0), used = row(l, 3), expired = row(l, 4);
		assertEquals("未使用", text(unused.findViewById(R.id.tv_coupon_status)));
		assertEquals("5", text(unused.findViewById(R.id.tv_coupon_money)));
		assertEquals("有效期限 ：2027-12-31", text(unused.findViewById(R.id.tv_coupon_time)));
		// An unused coupon hides its status icon; used and expired ones show their own drawables.
		assertEquals(View.GONE, unused.findViewById(R.id.iv_coupon_status).getVisibility());
		assertEquals("已使用", text(used.findViewById(R.id.tv_coupon_status)));
		assertEquals(R.drawable.icon_isused, icon(used));
		assertEquals("已过期", text(expired.findViewById(R.id.tv_coupon_status)));
		assertEquals(R.drawable.icon_overdue, icon(expired));
		failedPullUp(l);
		assertTrue(drag(l, true));
		// The second page brings the total to 13, and after it a pull up shows no load view.
		await(() -> l.getCount() == 13);
		assertFalse(drag(l, true));
		assertTrue(drag(l, false));
		await(() -> l.getCount() == 10);
	}

	@Test
	public void checkoutCouponPickReturnsIdAndPrice() {
		login(SEED);
		// Each pick is {coupontype, expected id, price, row count}: type 2 lists two coupons with
		// C1 first, and type 1 lists one, C3.
		Object[][] picks = {{2, "C1", 5.0, 2}, {1, "C3", 10.0, 1}};
		for (Object[] p : picks) {
			CouponActivity a = open(CouponActivity.class, new Intent().putExtra("coupontype", (int) p[0]));
			ListView l = list(a.getWindow().getDecorView());
			await(() -> l.getCount() > 0);
			assertEquals(p[3], l.getCount());
			// Tapping the coupon's background returns RESULT_OK with its id and price and finishes
			// the screen, the result BuyingTest feeds to checkout.
			row(l, 0).findViewById(R.id.rl_coupon_bg).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			assertEquals(p[1], shadowOf(a).getResultIntent().getStringExtra("couponid"));
			assertEquals(p[2], shadowOf(a).getResultIntent().getDoubleExtra("couponprice", 0));
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void privilegesShowTheTierWithValidityAndEachTiersPrivileges() {
		// An empty installed-app list is set for this test and set back to null at its end.
		TCWGlobalConstants.packageList = new ArrayList<>();
		login(SEED);
		ActivityController<MemberPrivilegeActivity> c = Robolectric.buildActivity(MemberPrivilegeActivity.class, new Intent().putExtra("currMember", "GOLD")).setup();
		MemberPrivilegeActivity a = c.get();
		await(() -> text(a.findViewById(R.id.tv_center_time)).equals("有效期 : 2027-12-31"));
		assertTrue(((RadioButton) a.findViewById(R.id.rd_gold)).isChecked());
		assertEquals("黄金会员", text(a.findViewById(R.id.tv_member)));
		// Clicking radio i must show fragment tabs[i], whose grid has 3 privileges, with last[i]
		// as the name at position i.
		String[] tabs = {"OrdinaryFragment", "GoldFragment", "BdiamondFragment"}, last = {"定制流量", "黄金应用", "钻石应用"};
		int[] ids = {R.id.rd_ordinary, R.id.rd_gold, R.id.rd_bdiamond};
		for (int i = 0; i < 3; i++) {
			a.findViewById(ids[i]).performClick();
			await(() -> true);
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(tabs[i]);
			assertTrue(f.getView().isShown());
			GridView g = f.getView().findViewById(R.id.privilege_grid);
			assertEquals(3, g.getCount());
			assertEquals(last[i], text(g.getAdapter().getView(i, null, g).findViewById(R.id.tv_vip_name)));
		}
		// Made again while the diamond tab shows: the answer shows the gold tab alone.
		MemberPrivilegeActivity r = c.recreate().get();
		// Waits for the reload to fill privilegesInfoList before checking which tab shows.
		await(() -> !r.privilegesInfoList.isEmpty());
		assertTrue(r.getSupportFragmentManager().findFragmentByTag("GoldFragment").getView().isShown());
		assertFalse(r.getSupportFragmentManager().findFragmentByTag("BdiamondFragment").getView().isShown());
		// This user's validity is permanent, and the screen opens on the ordinary tab.
		login("13900000002");
		MemberPrivilegeActivity b = open(MemberPrivilegeActivity.class, null);
		await(() -> text(b.findViewById(R.id.tv_center_time)).equals("有效期 : 永久有效"));
		assertTrue(((RadioButton) b.findViewById(R.id.rd_ordinary)).isChecked());
		TCWGlobalConstants.packageList = null;
	}

	@Test
	public void privilegesAnsweredAfterTheUserLeftShowOnReturnOrAreDropped() {
		TCWGlobalConstants.packageList = new ArrayList<>();
		login(SEED);
		// Home pressed while loading: the answer comes while the screen is stopped.
		ActivityController<MemberPrivilegeActivity> c = Robolectric.buildActivity(MemberPrivilegeActivity.class).create().start().resume();
		// The state is saved before stop, as when Home is pressed, and the answer arrives while
		// the screen is stopped.
		c.pause().saveInstanceState(new Bundle()).stop();
		await(() -> !c.get().privilegesInfoList.isEmpty());
		c.restart().start().resume().visible();
		await(() -> true);
		assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("GoldFragment").getView().isShown());
		// Back pressed while loading: the answer comes after the screen is gone.
		ActivityController<MemberPrivilegeActivity> d = Robolectric.buildActivity(MemberPrivilegeActivity.class).create().start().resume();
		// finish then destroy; the answer still fills privilegesInfoList after the screen is gone.
		d.get().finish();
		d.pause().stop().destroy();
		await(() -> !d.get().privilegesInfoList.isEmpty());
		TCWGlobalConstants.packageList = null;
	}

	@Test
	public void purchaseRecordsListTheUsersOrders() {
		login(SEED);
		PayRecordActivity a = open(PayRecordActivity.class, null);
		// Each tab holds a single order: a flow package in tab 0 and a membership in tab 1, with
		// its description and amount.
		String[][] orders = {{"10元1G定向流量", "10.00元"}, {"黄金会员12个月", "100.00元"}};
		for (int i = 0; i < 2; i++) {
			ListView l = tab(a, i);
			assertEquals(1, l.getCount());
			View r = row(l, 0);
			assertEquals(orders[i][0], text(r.findViewById(R.id.tv_pay_desc)));
			assertEquals(orders[i][1], text(r.findViewById(R.id.tv_pay_num)));
			assertEquals("支付成功", text(r.findViewById(R.id.tv_pay_status)));
			// One order means there is no further page, so a pull up shows no load view.
			assertFalse(drag(l, true));
		}
	}

	@Test
	public void purchaseRecordsPageByTenAndAskAFailedPageAgain() {
		login("13900000003");
		List<AppApi.Order> orders = server.app.user("13900000003").orders;
		// SEED has one order in each tab, so adding each 11 times gives this user 11 per tab: 10
		// on the first page and 1 on the second.
		for (AppApi.Order o : server.app.user(SEED).orders) {
			for (int k = 0; k < 11; k++) {
				orders.add(o);
			}
		}
		PayRecordActivity a = open(PayRecordActivity.class, null);
		for (ListView l : new ListView[] {tab(a, 0), tab(a, 1)}) {
			assertEquals(10, l.getCount());
			failedPullUp(l);
			assertTrue(drag(l, true));
			await(() -> l.getCount() == 11);
		}
	}

	@Test
	public void aNewUserSeesTheEmptyViews() {
		login("13900000001");
		CouponActivity c = open(CouponActivity.class, null);
		await(() -> c.findViewById(R.id.list_empty_img).isShown());
		assertEquals("亲，您暂时没有可用的优惠券哦", text(c.findViewById(R.id.tv_record_prompt)));
		String[] prompts = {"您还没有获取记录哦", "您还没有兑换记录哦", "您还没有购买记录哦", "您还没有购买记录哦"};
		FragmentActivity[] screens = {open(MyPointRecordActivity.class, null), open(PayRecordActivity.class, null)};
		for (int i = 0; i < 4; i++) {
			// i / 2 picks the screen and i % 2 the tab: 0 and 1 are MyPointRecordActivity's tabs,
			// 2 and 3 are PayRecordActivity's.
			ListView l = tab(screens[i / 2], i % 2);
			// The empty view is looked up two levels above the ListView.
			View v = (View) l.getParent().getParent();
			assertEquals(0, l.getCount());
			assertTrue(v.findViewById(R.id.list_empty_img).isShown());
			assertEquals(prompts[i], text(v.findViewById(R.id.tv_record_prompt)));
		}
	}
}
