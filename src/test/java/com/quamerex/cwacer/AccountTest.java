/*
 * Screen tests of login, account texts and profile editing, driving real activities under
 * Robolectric against the stub server that AppTestSupport starts for each class. The helpers type
 * into fields, tap views and wait for toasts, because answers arrive on HTTP threads and reach the
 * screen only when the main looper runs. A test that needs a user either goes through the SMS code
 * flow, typing the code the server stored, or calls login(SEED) to save a server token directly.
 * Checks on the home screen then wait for the me tab to reload after the app's bus events.
 */
package com.quamerex.cwacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quamerex.cwacer.view.DescTextActivity;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.view.LoginActivity;
import com.quamerex.cwacer.view.MemberPrivilegeActivity;
import com.quamerex.cwacer.view.MyUserInfoEditActivity;
import com.quamerex.cwacer.view.ShowDialogActivity;
import com.quamerex.cwacer.view.UseActivity;
import com.quamerex.cwacer.view.UserInfoActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.httputil.TCWSharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class AccountTest extends AppTestSupport {
	/**
	 * A phone the server already has a user for; tests log it in through login() instead of the
	 * SMS screens.
	 */
	static final String SEED = "13800138000";

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() runs create, start and resume, so the views are laid out and clickable on
		// return.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String toastAfter(Activity a, int id) {
		// Clears the recorded toast so that the wait ends only on a toast this tap produced.
		ShadowToast.reset();
		click(a, id);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static void sendCode(LoginActivity a, String phone) {
		type(a, R.id.cw_register_phone_edit, phone);
		// The server then keeps the code in server.app.smsCodes under this phone, where callers
		// read it.
		assertEquals("短信验证码已发送", toastAfter(a, R.id.cw_register_getverifycode_text));
	}

	@Test
	public void j9LogInFromThePayTab() {
		HomeActivity home = open(HomeActivity.class, null);
		click(home, R.id.main_me_rd);
		// The me tab's views exist only after the tab is shown, so the test waits before reading
		// the nickname.
		await(() -> home.findViewById(R.id.tv_my_nick) != null);
		assertEquals("未登录 , 点击登录", text(home, R.id.tv_my_nick));
		click(home, R.id.main_pay_rd);
		// Tapping the pay tab while logged out starts LoginActivity; the intent is kept so the
		// result can be sent back to home later.
		Intent asked = shadowOf(home).getNextStartedActivity();
		LoginActivity login = open(LoginActivity.class, asked);
		sendCode(login, "13900001111");
		type(login, R.id.cw_register_verifycode_edit, server.app.smsCodes.get("13900001111"));
		click(login, R.id.cw_register_button);
		await(login::isFinishing);
		// Login saves the server's token, the member level "DEFAULT" and the phone number, opens
		// ShowDialogActivity and returns RESULT_OK.
		assertEquals(server.app.user("13900001111").token, TCWGlobalConstants.getToken());
		assertEquals("DEFAULT", TCWGlobalConstants.getAppMember());
		assertEquals("13900001111", TCWSharedPreferencesUtil.getString("phoneNumber", "phoneNumber", null));
		assertEquals(ShowDialogActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// LoginEvent: the me tab loads the new user.
		await(() -> text(home, R.id.tv_my_nick).equals("用户1111"));
		// Delivering the login result to home leaves the pay tab selected.
		shadowOf(home).receiveResult(asked, Activity.RESULT_OK, null);
		assertTrue(((RadioButton) home.findViewById(R.id.main_pay_rd)).isChecked());
	}

	@Test
	public void j9LoginChecks() {
		LoginActivity a = open(LoginActivity.class, null);
		assertEquals("手机号码不能为空", toastAfter(a, R.id.cw_register_getverifycode_text));
		type(a, R.id.cw_register_phone_edit, "2");
		// This toast comes while typing, with no tap, so it is read without toastAfter.
		assertEquals("请正确输入手机号", ShadowToast.getTextOfLatestToast());
		// Eleven digits that start with 2 pass the typing check, but the code tap rejects them.
		type(a, R.id.cw_register_phone_edit, "23800138000");
		assertEquals("请输入正确的手机号码", toastAfter(a, R.id.cw_register_getverifycode_text));
		// Blanks are caught at the tap as well.
		type(a, R.id.cw_register_phone_edit, "           ");
		type(a, R.id.cw_register_verifycode_edit, "1234");
		assertEquals("请输入11位手机号码！", toastAfter(a, R.id.cw_register_button));
		type(a, R.id.cw_register_phone_edit, "13800138000");
		type(a, R.id.cw_register_verifycode_edit, "    ");
		assertEquals("请输入验证码！", toastAfter(a, R.id.cw_register_button));
		// A phone with a space and a 3-digit code leave the button disabled; a fourth digit
		// enables it, and the tap then rejects the space.
		type(a, R.id.cw_register_phone_edit, "1380013 800");
		type(a, R.id.cw_register_verifycode_edit, "123");
		assertFalse(a.findViewById(R.id.cw_register_button).isEnabled());
		type(a, R.id.cw_register_verifycode_edit, "1234");
		assertEquals("请输入不带空格的手机号码", toastAfter(a, R.id.cw_register_button));
		sendCode(a, "13900002222");
		// Picks a code that must differ from the stored one: "1111" if the stored code is "0000",
		// else "0000".
		type(a, R.id.cw_register_verifycode_edit, server.app.smsCodes.get("13900002222").equals("0000") ? "1111" : "0000");
		assertEquals("验证码错误", toastAfter(a, R.id.cw_register_button));
		assertFalse(a.isFinishing());
	}

	@Test
	public void j10Texts() {
		// Each desc_id is paired by index with its text resource and its title.
		int[] ids = {1, 2, 3, 5};
		int[] texts = {R.string.product_desc, R.string.problem, R.string.about_us, R.string.agreement};
		String[] titles = {"产品介绍", "常见问题", "关于我们", "用户注册服务协议"};
		for (int i = 0; i < ids.length; i++) {
			DescTextActivity a = open(DescTextActivity.class, new Intent().putExtra("desc_id", ids[i]));
			assertEquals(titles[i], text(a, R.id.header_title));
			assertEquals(a.getString(texts[i]), text(a, R.id.tv_desc));
		}
	}

	@Test
	public void j11WelfarePopup() {
		ShowDialogActivity a = open(ShowDialogActivity.class, null);
		click(a, R.id.btn_sub);
		assertEquals(MemberPrivilegeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The tap also closes the popup.
		assertTrue(a.isFinishing());
	}

	@Test
	public void j12ChangeAvatar() throws Exception {
		login(SEED);
		HomeActivity home = open(HomeActivity.class, null);
		click(home, R.id.main_me_rd);
		await(() -> home.findViewById(R.id.tv_my_nick) != null && text(home, R.id.tv_my_nick).equals(server.app.user(SEED).nickname));
		click(home, R.id.ll_my_head);
		UserInfoActivity info = open(UserInfoActivity.class, shadowOf(home).getNextStartedActivity());
		click(info, R.id.rl_user_info_head);
		// Waits for the popup window before tapping its gallery button.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_pick_gallery).performClick();
		// A 1000×800 PNG in the cache dir serves as the picked image; it is written before the
		// pick result is delivered.
		File png = new File(info.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent picker = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// Returning the file's URI as the pick result starts the upload, and the info screen
		// closes when it is done.
		shadowOf(info).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		await(info::isFinishing);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		String url = server.app.user(SEED).iconUrl;
		assertFalse(url.isEmpty());
		// MyEvent: the me tab reloads user/info and now holds the new icon.
		await(() -> {
			// Each try taps the head again and reads the headurl extra of the started activity,
			// until the reload has brought the new URL.
			click(home, R.id.ll_my_head);
			return url.equals(shadowOf(home).getNextStartedActivity().getStringExtra("headurl"));
		});
	}

	@Test
	public void j13EditNickname() {
		login(SEED);
		HomeActivity home = open(HomeActivity.class, null);
		click(home, R.id.main_me_rd);
		await(() -> home.findViewById(R.id.tv_my_nick) != null && text(home, R.id.tv_my_nick).equals(server.app.user(SEED).nickname));
		// Opens UserInfoActivity with the current nickname in its extras.
		UserInfoActivity info = open(UserInfoActivity.class, new Intent().putExtra("nickName", server.app.user(SEED).nickname));
		click(info, R.id.rl_nick);
		MyUserInfoEditActivity edit = open(MyUserInfoEditActivity.class, shadowOf(info).getNextStartedActivity());
		type(edit, R.id.single_edit, "大青");
		assertEquals("修改成功", toastAfter(edit, R.id.header_right_text));
		await(edit::isFinishing);
		// The server saved the name, and the me tab shows it after reloading.
		assertEquals("大青", server.app.user(SEED).nickname);
		await(() -> text(home, R.id.tv_my_nick).equals("大青"));
	}

	@Test
	public void j13NicknameChecks() {
		// Opens the editor directly with the extras type 1 and content "小青".
		MyUserInfoEditActivity a = open(MyUserInfoEditActivity.class, new Intent().putExtra("type", 1).putExtra("content", "小青"));
		type(a, R.id.single_edit, "");
		assertEquals("输入为空", toastAfter(a, R.id.header_right_text));
		// Longer than 12: the field refuses the rest.
		type(a, R.id.single_edit, "一二三四五六七八九十一二三");
		assertEquals(12, text(a, R.id.single_edit).length());
		// Neither failed check closes the editor.
		assertFalse(a.isFinishing());
	}

	@Test
	public void j20Tutorial() {
		UseActivity a = open(UseActivity.class, null);
		assertEquals("使用教程", text(a, R.id.header_title));
	}
}
