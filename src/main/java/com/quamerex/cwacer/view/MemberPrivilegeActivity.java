/*
 * Shows the member privilege screen: a header with avatar, nickname and tier from the intent
 * extras, and three tier tabs, each backed by a fragment. onCreate registers with EventBus. If the
 * global package list is null it starts GetAppService, and the privileges request runs only when a
 * GetAppEvent arrives; otherwise the request runs at once. A successful response fills
 * privilegesInfoList, sets the validity text, checks the matching radio button, colours the two
 * divider lines and calls switchContent. switchContent finds or creates that tab's fragment, and
 * showFrag hides the current fragment and adds or shows the new one. Tab clicks take the same
 * colour-then-switchContent path.
 */
package com.quamerex.cwacer.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.GetAppEvent;
import com.quamerex.cwacer.service.GetAppService;
import com.quamerex.cwacer.utils.PackageUtil;
import com.quamerex.cwacer.view.fragment.BdiamondFragment;
import com.quamerex.cwacer.view.fragment.GoldFragment;
import com.quamerex.cwacer.view.fragment.OrdinaryFragment;
import com.quamerex.cwacer.widget.CircleImageView;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.PrivilegesInfo;
import com.quamerex.cwlib.data.request.UserVipPrivilegesReq;
import com.quamerex.cwlib.data.response.UserVipPrivilegesResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;

public class MemberPrivilegeActivity extends FragmentActivity {
	/**
	 * Index i here, in pageTabId and in fragmentArr all refer to the same tab: 0 ordinary, 1 gold,
	 * 2 diamond. Each class's simple name is also the fragment's tag, which is how instances the
	 * FragmentManager already holds are found again.
	 */
	private static final Class[] pageFragmentClass = { OrdinaryFragment.class, GoldFragment.class, BdiamondFragment.class };

	/**
	 * Radio button ids, in the same order as pageFragmentClass; switchContent picks which fragment
	 * class to create by switching on these ids.
	 */
	private static final int[] pageTabId = { R.id.rd_ordinary, R.id.rd_gold, R.id.rd_bdiamond };
	// 头像
	private CircleImageView ivCenterHead;
	// 会员
	private ImageView ivMember;
	// 昵称
	private TextView tvCenterNick;
	private TextView tvMember;
	// 时间
	private TextView tvTime;
	/**
	 * One slot per tab, filled by switchContent when that tab is first selected; a slot stays null
	 * until then.
	 */
	private Fragment[] fragmentArr;
	private RadioGroup radioGroup;
	/**
	 * The two divider lines mark the chosen tab by colour: both clr_77c6ff for ordinary, left
	 * white and right clr_77c6ff for gold, both white for diamond.
	 */
	private TextView lineLeft;
	private TextView lineRight;
	/**
	 * Each successful privileges response appends its entries; nothing in this class clears the
	 * list.
	 */
	public ArrayList<PrivilegesInfo> privilegesInfoList = new ArrayList<PrivilegesInfo>();
	/**
	 * -1 means this instance has shown no fragment yet, so the first showFrag hides only tabs
	 * restored after recreation.
	 */
	private int curIdx = -1;
	private RequestManager mRequestManager;
	private WeiXinLoadingDialog loadingDialog;
	private String headUrl;
	private String nickName;
	private String currMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_privilege_activity);
		// Registered before any request can start, so that a GetAppEvent reaches
		// onEventMainThread; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		mRequestManager = Glide.with(this);
		initDisplay();
		// A null package list defers the request: only the service is started here, and the
		// request runs from onEventMainThread.
		if (TCWGlobalConstants.packageList == null) {
			startService(new Intent(this, GetAppService.class));
		} else {
			doUserVipPrivilegesReq();
		}
	}

	/**
	 * EventBus calls this on the main thread for each GetAppEvent, and each call sends a new
	 * privileges request.
	 */
	public void onEventMainThread(GetAppEvent event) {
		doUserVipPrivilegesReq();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Closed here, while its window still exists; a request still loading cancels it later.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initDisplay() {
		((TextView) findViewById(R.id.header_title)).setText("会员特权");
		findViewById(R.id.header_left_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvCenterNick = (TextView) findViewById(R.id.tv_center_nick);
		ivCenterHead = (CircleImageView) findViewById(R.id.iv_center_head);
		ivMember = (ImageView) findViewById(R.id.iv_member);
		tvMember = (TextView) findViewById(R.id.tv_member);
		tvTime = (TextView) findViewById(R.id.tv_center_time);
		// Any of these extras may be absent. The nickname and avatar then keep their layout
		// defaults, and any tier other than "GOLD" or "DIAMOND" shows as ordinary.
		headUrl = getIntent().getStringExtra("headurl");
		nickName = getIntent().getStringExtra("nickName");
		currMember = getIntent().getStringExtra("currMember");
		if (!TextUtils.isEmpty(nickName)) {
			tvCenterNick.setText(nickName);
		}
		if (headUrl != null) {
			// The avatar is not written to Glide's disk cache; if loading fails, icon_head is
			// shown instead.
			mRequestManager.load(headUrl).centerCrop().error(R.drawable.icon_head).diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(ivCenterHead);
		}
		if (!TextUtils.isEmpty(currMember) && currMember.equals("GOLD")) {
			ivMember.setImageResource(R.drawable.pic_gold);
			tvMember.setText("黄金会员");
		} else if (!TextUtils.isEmpty(currMember) && currMember.equals("DIAMOND")) {
			ivMember.setImageResource(R.drawable.pic_diamond);
			tvMember.setText("钻石会员");
		} else {
			ivMember.setImageResource(R.drawable.pic_ordinary);
			tvMember.setText("普通会员");
		}

		// The array is sized from pageFragmentClass while the loop below runs over pageTabId; both
		// have three entries, so the indexes line up.
		fragmentArr = new Fragment[pageFragmentClass.length];
		for (int i = 0; i < pageTabId.length; i++) {
			// Copied into a final local so that each anonymous listener keeps its own tab index.
			final int index = i;
			findViewById(pageTabId[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (index) {
					case 0:
						lineLeft.setBackgroundColor(getResources().getColor(R.color.clr_77c6ff));
						lineRight.setBackgroundColor(getResources().getColor(R.color.clr_77c6ff));
						switchContent(index);
						break;
					case 1:
						lineLeft.setBackgroundColor(getResources().getColor(R.color.clr_ffffff));
						lineRight.setBackgroundColor(getResources().getColor(R.color.clr_77c6ff));
						switchContent(index);
						break;
					case 2:
						lineLeft.setBackgroundColor(getResources().getColor(R.color.clr_ffffff));
						lineRight.setBackgroundColor(getResources().getColor(R.color.clr_ffffff));
						switchContent(index);
						break;
					}
				}
			});
		}
		// These fields are assigned after the tab listeners are created. The listeners read
		// lineLeft and lineRight only when a click happens, and clicks come after onCreate has
		// returned.
		radioGroup = (RadioGroup) findViewById(R.id.main_bottombar_RadioGroup);
		lineRight = (TextView) findViewById(R.id.line_right);
		lineLeft = (TextView) findViewById(R.id.line_left);
	}

	/**
	 * Points fragmentArr[idx] at the tab's fragment, then calls showFrag. It reuses a fragment the
	 * FragmentManager already holds under the class's simple-name tag (for idx 1, "GoldFragment"),
	 * for example after recreation. Otherwise it creates a new fragment from the class name.
	 */
	public void switchContent(int idx) {
		FragmentManager fm = getSupportFragmentManager();
		if (idx >= 0 && idx < pageFragmentClass.length) {
			Fragment fragment = fm.findFragmentByTag(pageFragmentClass[idx].getSimpleName());
			if (fragment != null) {
				fragmentArr[idx] = fragment;
			} else {
				switch (pageTabId[idx]) {
				case R.id.rd_ordinary:
					if (fragment == null) {
						// Fragment.instantiate is reached here through the subclass name. It
						// builds the fragment from its class name using the empty constructor.
						fragmentArr[idx] = OrdinaryFragment.instantiate(this, pageFragmentClass[idx].getName());
					}
					break;
				case R.id.rd_gold:
					if (fragment == null) {
						fragmentArr[idx] = GoldFragment.instantiate(this, pageFragmentClass[idx].getName());
					}
					break;
				case R.id.rd_bdiamond:
					if (fragment == null) {
						fragmentArr[idx] = BdiamondFragment.instantiate(this, pageFragmentClass[idx].getName());
					}
					break;
				}
			}
		}
		showFrag(idx, fm);
	}

	// 先hide掉当前显示的fragment，再show想要显示的fragment
	private void showFrag(int idx, FragmentManager fm) {
		// Selecting the tab that is already current does nothing, so repeated clicks commit no
		// transactions. Nor does a server answer that comes after the screen is destroyed; one
		// that comes while it is stopped still shows its tab on return.
		if (curIdx != idx && !fm.isDestroyed()) {
			FragmentTransaction ft = fm.beginTransaction();
			// The previous tab is hidden only if it is added. For example, switching from 0 to 2
			// hides the ordinary fragment and adds or shows the diamond fragment in one
			// transaction.
			if (curIdx >= 0 && fragmentArr[curIdx].isAdded())
				ft.hide(fragmentArr[curIdx]);
			if (curIdx < 0) {
				// A recreated activity gets its tabs back as they were left, so any other tab still
				// shown is hidden.
				for (int i = 0; i < pageFragmentClass.length; i++) {
					Fragment restored = fm.findFragmentByTag(pageFragmentClass[i].getSimpleName());
					if (restored != null && i != idx)
						ft.hide(restored);
				}
			}
			if (!fragmentArr[idx].isAdded()) {
				// The first time a tab is shown, it is added under its simple-name tag so that
				// findFragmentByTag can return it later. After that it is only hidden or shown,
				// which keeps its view and state.
				ft.add(R.id.main_view, fragmentArr[idx], pageFragmentClass[idx].getSimpleName());
			} else {
				ft.show(fragmentArr[idx]);
			}
			// Committing is permitted even after the state has been saved; a change committed then
			// is not part of the saved state.
			ft.commitAllowingStateLoss();
			// curIdx changes only when a transaction is committed, so a skipped call leaves the
			// current tab as it was.
			curIdx = idx;
		}
	}

	/**
	 * 获取会员特权
	 */
	private void doUserVipPrivilegesReq() {
		// A dialog still shown from an earlier request is closed before the new one replaces it.
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}
		// The callbacks below cancel whichever dialog this field refers to when they run.
		loadingDialog = WeiXinLoadingDialog.show(this);
		OkHttpUtils.post().url("user/vip/privileges").params(new Gson().toJson(new UserVipPrivilegesReq(PackageUtil.getPackagesId())))
				.build().execute(new GenericsMyCallback<UserVipPrivilegesResp>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						loadingDialog.cancel();
						Toast.makeText(MemberPrivilegeActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(UserVipPrivilegesResp response, int id) {
						loadingDialog.cancel();
						// When HomeActivity.headerError returns true, none of the UI updates below
						// run.
						if (!HomeActivity.headerError(MemberPrivilegeActivity.this, response)) {
							privilegesInfoList.addAll(Arrays.asList(response.body.privileges));
							// The tier is chosen by matching the server's display name. "普通会员" is
							// ordinary with permanent validity, "黄金会员" is gold, and any other name
							// is diamond. radioGroup.check does not call a button's
							// OnClickListener, so each branch sets the line colours and calls
							// switchContent itself.
							if (response.body.memberName.equals("普通会员")) {
								tvTime.setText("有效期 : 永久有效");
								radioGroup.check(R.id.rd_ordinary);
								lineLeft.setBackgroundColor(getResources().getColor(R.color.clr_77c6ff));
								lineRight.setBackgroundColor(getResources().getColor(R.color.clr_77c6ff));
								switchContent(0);
							} else if (response.body.memberName.equals("黄金会员")) {
								tvTime.setText("有效期 : " + response.body.validateTime);
								lineLeft.setBackgroundColor(getResources().getColor(R.color.clr_ffffff));
								lineRight.setBackgroundColor(getResources().getColor(R.color.clr_77c6ff));
								radioGroup.check(R.id.rd_gold);
								switchContent(1);
							} else {
								tvTime.setText("有效期 : " + response.body.validateTime);
								lineLeft.setBackgroundColor(getResources().getColor(R.color.clr_ffffff));
								lineRight.setBackgroundColor(getResources().getColor(R.color.clr_ffffff));
								radioGroup.check(R.id.rd_bdiamond);
								switchContent(2);
							}
						}
					}
				});
	}

}
