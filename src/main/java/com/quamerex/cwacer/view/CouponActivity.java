/*
 * Shows the user's coupons in a pull-to-refresh list, in one of three modes read from the
 * "coupontype" extra. Mode 0 pages the "coupons" endpoint ten at a time and tracks the page in
 * pageIndex. Modes 1 and 2 fetch the full list from "coupons/member" or "coupons/flow" and replace
 * the adapter's items. Every request cancels loadingDialog and ends the refresh in both callbacks,
 * then switches between the list and the cwEmpty view. In modes 1 and 2, tapping an unused coupon
 * returns its id and price to the caller with RESULT_OK. initDisplay must run before any load,
 * because it binds the list, the adapter and the empty view that the callbacks use.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonListAdapter;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.CouponsInfo;
import com.quamerex.cwlib.data.request.CouponsFlowReq;
import com.quamerex.cwlib.data.request.CouponsMemberReq;
import com.quamerex.cwlib.data.request.CouponsReq;
import com.quamerex.cwlib.data.response.CouponsFlowResp;
import com.quamerex.cwlib.data.response.CouponsResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshListView;

import java.util.Arrays;

import okhttp3.Call;

@SuppressWarnings("deprecation")
public class CouponActivity extends Activity {

	private CommonListAdapter<CouponsInfo> mAdapter;
	private PullToRefreshListView mListView;
	private WeiXinLoadingDialog loadingDialog;
	/**
	 * Page length used in mode 0 to detect the last page.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Zero-based page sent to the "coupons" endpoint in mode 0; modes 1 and 2 never change it.
	 */
	private int pageIndex = 0;

	private LinearLayout cwEmpty;
	/**
	 * Mode taken from the "coupontype" extra: 0, 1 and 2 each select an endpoint, and any other
	 * value loads nothing.
	 */
	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the platform rejects window feature requests
		// made after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_activity);
		initDisplay();
		loadDatas(false);
	}

	@Override
	public void onDestroy() {
		// Closed here, while its window still exists; a request still loading cancels it later.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 初始化基本视图
	 */
	private void initDisplay() {
		// Defaults to 0, so a launch without the extra shows the paged list and tapping a coupon
		// selects nothing. Mode 0 is titled "my coupons"; every other mode is titled "use coupon".
		this.type = getIntent().getIntExtra("coupontype", 0);
		if (this.type == 0) {
			new HeaderUtils(this, "我的优惠券").setLeftImage(R.drawable.icon_return,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
		} else {
			new HeaderUtils(this, "使用优惠券").setLeftImage(R.drawable.icon_return,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}
		mListView = (PullToRefreshListView) findViewById(R.id.common_ptrlistview);
		mAdapter = new CommonListAdapter<CouponsInfo>(this,
				mListView.getRefreshableView(), R.layout.item_coupon,
				new CommonAdapterCallback<CouponsInfo>() {

					@Override
					public String getId(CouponsInfo itemInfo) {
						return null;
					}

					@Override
					public void drawItemView(final CouponsInfo itemInfo,
							int position, View convertView, ViewGroup parent) {
						RelativeLayout rlBg = (RelativeLayout) convertView
								.findViewById(R.id.rl_coupon_bg);
						ImageView ivStatus = (ImageView) convertView
								.findViewById(R.id.iv_coupon_status);
						TextView tvMoney = (TextView) convertView
								.findViewById(R.id.tv_coupon_money);
						TextView tvName = (TextView) convertView
								.findViewById(R.id.tv_coupon_name);
						TextView tvDesc = (TextView) convertView
								.findViewById(R.id.tv_coupon_desc);
						TextView tvTime = (TextView) convertView
								.findViewById(R.id.tv_coupon_time);
						TextView tvStatus = (TextView) convertView
								.findViewById(R.id.tv_coupon_status);

						// Rows are recycled, so each branch resets the badge, background, colours
						// and click listener; otherwise a reused row would keep the previous
						// coupon's look or tap action. Any status other than the "unused" and
						// "used" strings is drawn as overdue.
						if (TextUtils.equals("未使用", itemInfo.status)) {
							ivStatus.setVisibility(View.GONE);
							rlBg.setBackgroundResource(R.drawable.bg_coupon);
							tvName.setTextColor(getResources().getColor(
									R.color.clr_2f94ff));
							tvDesc.setTextColor(getResources().getColor(
									R.color.clr_2f94ff));
							// Only the selection modes make an unused coupon tappable.
							if (type == 0) {
								rlBg.setOnClickListener(null);
							} else {
								rlBg.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										// The caller reads these values back under the extras
										// "couponid" and "couponprice".
										intent.putExtra("couponid", itemInfo.id);
										intent.putExtra("couponprice",
												itemInfo.price);
										setResult(RESULT_OK, intent);
										finish();
									}
								});
							}
						} else if (TextUtils.equals("已使用", itemInfo.status)) {
							ivStatus.setVisibility(View.VISIBLE);
							tvName.setTextColor(getResources().getColor(
									R.color.clr_999999));
							tvDesc.setTextColor(getResources().getColor(
									R.color.clr_999999));
							ivStatus.setImageResource(R.drawable.icon_isused);
							rlBg.setBackgroundResource(R.drawable.bg_gray_coupon);
							rlBg.setOnClickListener(null);
						} else {
							tvName.setTextColor(getResources().getColor(
									R.color.clr_999999));
							tvDesc.setTextColor(getResources().getColor(
									R.color.clr_999999));
							rlBg.setBackgroundResource(R.drawable.bg_gray_coupon);
							ivStatus.setImageResource(R.drawable.icon_overdue);
							ivStatus.setVisibility(View.VISIBLE);
							rlBg.setOnClickListener(null);
						}
						tvStatus.setText(itemInfo.status);
						tvTime.setText("有效期限 ：" + itemInfo.effectiveTime);
						// The price is cast to int before display, so any fractional part is
						// dropped.
						tvMoney.setText((int) itemInfo.price + "");
						tvDesc.setText("使用说明 ："+ itemInfo.remark);
						tvName.setText(itemInfo.name);
					}
				});
		mListView.setAdapter(mAdapter);
		// 设置刷新模式
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				loadDatas(false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Modes 1 and 2 also reach this point, and their request methods ignore
				// isLoadMore, so a pull-up there reloads the whole list.
				if (!mAdapter.isComplete()) {
					// 分页加载下一页
					loadDatas(true);
				} else {
					// Posted so that the refresh indicator ends after this callback returns rather
					// than inside it.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
						}
					});
					Toast.makeText(CouponActivity.this, "已到达最后一页!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 空数据的显示
		initEmptyData();
	}

	/**
	 * 加载数据
	 * 
	 * @param isLoadMore
	 *            是否加载下一页
	 */
	private void loadDatas(boolean isLoadMore) {
		switch (type) {
		case 0:
			// A load-more advances to the next page before the request reads pageIndex and shows
			// no dialog. A refresh resets to the first page and shows the dialog.
			if (isLoadMore) {
				pageIndex++;
			} else {
				loadingDialog = WeiXinLoadingDialog.show(this);
				pageIndex = 0;
			}
			getCouponsReq();
			break;
		case 1:
			// Modes 1 and 2 show their own dialog and send no page number.
			getCouponsMemberReq();
			break;
		case 2:
			getCouponsFlowReq();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取优惠券
	 */
	private void getCouponsReq() {
		// The page index is sent in the request body as a string, read when the request is built;
		// for example, the third page sends "2".
		OkHttpUtils.post().url("coupons").params(new Gson().toJson(new CouponsReq("" + pageIndex))).build()
				.execute(new GenericsMyCallback<CouponsResp>(new JsonGenericsSerializator()) {

					@Override
					public void onError(Call call, Exception e, int id) {
						loadingDialog.cancel();
						mListView.onRefreshComplete();
						// A failed load-more asks the same page again on the next pull-up.
						if (pageIndex > 0) {
							pageIndex--;
						}
						Toast.makeText(CouponActivity.this, "请求失败", Toast.LENGTH_SHORT)
						.show();
					}

					@Override
					public void onResponse(CouponsResp response, int id) {
						// After a load-more, loadingDialog still refers to the dialog from the
						// last refresh, because a load-more shows none.
						loadingDialog.cancel();
						mListView.onRefreshComplete();
						// The list is updated only when HomeActivity.headerError returns false for
						// this response.
						if(!HomeActivity.headerError(CouponActivity.this, response)){
							if (response.body != null && response.body.coupons != null) {
								// Fewer than PAGE_SIZE items marks the last page. For example, 7
								// items disable pulling up, while exactly 10 keep it enabled even
								// if no more follow.
								if(response.body.coupons.length < PAGE_SIZE){
									setHasNextPage(false);
								}else{
									setHasNextPage(true);
								}
								// The first page replaces the adapter's items and chooses between
								// the list and the empty view; later pages are appended to what is
								// already shown.
								if (pageIndex == 0) {
									mAdapter.clearItems();
									if(response.body.coupons.length==0){
										cwEmpty.setVisibility(View.VISIBLE);
										mListView.setVisibility(View.GONE);
									}else{
										cwEmpty.setVisibility(View.GONE);
										mListView.setVisibility(View.VISIBLE);
									}
								}
								mAdapter.addItems(Arrays.asList(response.body.coupons));
								mAdapter.notifyDataSetChanged();
							} else if (pageIndex == 0) {
								// A missing body or coupon array shows the empty view on the first
								// page; on a later page the coupons already loaded stay shown.
								cwEmpty.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * 获取 coupons/member 接口的优惠券
	 */
	private void getCouponsMemberReq() {
		// Shown on every call, including a pull-up, because loadDatas shows no dialog for this
		// mode.
		loadingDialog = WeiXinLoadingDialog.show(this);
		OkHttpUtils.post().url("coupons/member").params(new Gson().toJson(new CouponsMemberReq())).build()
				.execute(new GenericsMyCallback<CouponsResp>(new JsonGenericsSerializator()) {

					@Override
					public void onError(Call call, Exception e, int id) {
						loadingDialog.cancel();
						mListView.onRefreshComplete();
						Toast.makeText(CouponActivity.this, "请求失败", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onResponse(CouponsResp response, int id) {
						loadingDialog.cancel();
						mListView.onRefreshComplete();
						if(!HomeActivity.headerError(CouponActivity.this, response)){
							if (response.body != null && response.body.coupons != null) {
								// Each response replaces the current items with the full list.
								mAdapter.clearItems();
								if(response.body.coupons.length==0){
									cwEmpty.setVisibility(View.VISIBLE);
									mListView.setVisibility(View.GONE);
								}else{
									cwEmpty.setVisibility(View.GONE);
									mListView.setVisibility(View.VISIBLE);
								}
								mAdapter.addItems(Arrays.asList(response.body.coupons));
								mAdapter.notifyDataSetChanged();
							} else {
								// A missing body or coupon array always shows the empty view here,
								// because there is no earlier page to keep.
								cwEmpty.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							}
						}
					}
				});
	}
	
	/**
	 * 获取 coupons/flow 接口的优惠券
	 */
	private void getCouponsFlowReq() {
		loadingDialog = WeiXinLoadingDialog.show(this);
		// Works the same way as the member request but reads from "coupons/flow" and parses the
		// reply as CouponsFlowResp.
		OkHttpUtils.post().url("coupons/flow").params(new Gson().toJson(new CouponsFlowReq())).build()
				.execute(new GenericsMyCallback<CouponsFlowResp>(new JsonGenericsSerializator()) {

					@Override
					public void onError(Call call, Exception e, int id) {
						loadingDialog.cancel();
						mListView.onRefreshComplete();
						Toast.makeText(CouponActivity.this, "请求失败", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onResponse(CouponsFlowResp response, int id) {
						loadingDialog.cancel();
						mListView.onRefreshComplete();
						if(!HomeActivity.headerError(CouponActivity.this, response)){
							if (response.body != null && response.body.coupons != null) {
								mAdapter.clearItems();
								if(response.body.coupons.length==0){
									cwEmpty.setVisibility(View.VISIBLE);
									mListView.setVisibility(View.GONE);
								}else{
									cwEmpty.setVisibility(View.GONE);
									mListView.setVisibility(View.VISIBLE);
								}
								mAdapter.addItems(Arrays.asList(response.body.coupons));
								mAdapter.notifyDataSetChanged();
							} else {
								cwEmpty.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * 根据是否还有下一页设置listview的刷新模式，减少多余加载
	 */
	private void setHasNextPage(boolean hasNext) {
		// Called only from mode 0 responses, so modes 1 and 2 keep pulling enabled in both
		// directions.
		if (hasNext) {
			mListView.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			// Only pull-up is turned off; pull-down still reloads from the first page.
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	/**
	 * 初始化空数据行
	 */
	private void initEmptyData() {
		// Bound here because the response callbacks toggle it; initDisplay calls this before
		// onCreate starts the first load.
		cwEmpty = (LinearLayout) findViewById(R.id.list_empty_img);
		TextView tvDesc = (TextView) findViewById(R.id.tv_record_prompt);
		tvDesc.setText("亲，您暂时没有可用的优惠券哦");
		ImageView ivNo = (ImageView) findViewById(R.id.iv_record_no);
		ivNo.setImageDrawable(getResources().getDrawable(R.drawable.icon_coupon_empty));
		ivNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the empty image repeats a first-page load in the current mode.
				loadDatas(false);
			}
		});
	}
}
