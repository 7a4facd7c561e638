/*
 * Shows the user's point balance and the goods that can be exchanged for points. onCreate builds
 * the list and requests point info at once; the response fills the adapter and stores the balance
 * in myPoint. Tapping an item's button compares the item's points with myPoint, then either shows
 * a toast or opens a confirm dialog. Confirming sends the exchange request. On success a MyEvent
 * is posted on EventBus and point info is requested again, so the list and balance refresh. The
 * record button opens MyPointRecordActivity.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonListAdapter;
import com.quamerex.cwacer.event.MyEvent;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.ExchangeGoodsInfo;
import com.quamerex.cwlib.data.request.ExchangePointGoodsReq;
import com.quamerex.cwlib.data.request.UserPointInfoReq;
import com.quamerex.cwlib.data.response.BaseResp;
import com.quamerex.cwlib.data.response.UserPointInfoResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.reyun.sdk.TrackingIO;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import okhttp3.Call;

public class MyPointActivity extends Activity {
	private LinearLayout cwEmpty;
	private CommonListAdapter<ExchangeGoodsInfo> mListAdapter;
	private ListView mListView;
	private WeiXinLoadingDialog loadingDialog;
	private TextView tvPoint;
	/**
	 * Balance from the last successful point-info response. It is 0 until then, so any item
	 * costing more than 0 reports insufficient points before the first answer arrives.
	 */
	private int myPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypoint_activity);
		initDisplay();
		// 我的积分请求命令
		doUserPointInfoReq();
	}

	private void initDisplay() {
		((TextView) findViewById(R.id.header_title)).setText("我的积分");
		findViewById(R.id.header_left_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.common_ptrlistview);
		mListAdapter = new CommonListAdapter<ExchangeGoodsInfo>(this, mListView, R.layout.mypoint_item,
				new CommonAdapterCallback<ExchangeGoodsInfo>() {
					@Override
					public String getId(ExchangeGoodsInfo itemInfo) {
						return null;
					}

					@Override
					public void drawItemView(final ExchangeGoodsInfo itemInfo, int position, View convertView, ViewGroup parent) {

						TextView tvMoney = (TextView) convertView.findViewById(R.id.cw_mypoint_money);
						TextView tvName = (TextView) convertView.findViewById(R.id.cw_mypoint_name);
						TextView tvDesc = (TextView) convertView.findViewById(R.id.cw_mypoint_desc);
						TextView tvTime = (TextView) convertView.findViewById(R.id.cw_mypoint_time);
						tvMoney.setText(itemInfo.price);
						tvName.setText(itemInfo.name);
						tvDesc.setText(itemInfo.descriptions);
						tvTime.setText(itemInfo.instructions);
						convertView.findViewById(R.id.cw_btn_mypoint).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								TrackingIO.setEvent("LJDH", null);
								// The check uses points, not the displayed price. For example, an
								// item costing 500 with myPoint 300 shows "积分不足", while a cost of
								// 300 against 300 opens the dialog.
								if (itemInfo.points > myPoint) {
									Toast.makeText(MyPointActivity.this, "积分不足", Toast.LENGTH_SHORT).show();
								} else {
									showExchangeDialog(itemInfo);
								}
							}
						});
					}
				});
		mListView.setAdapter(mListAdapter);
		cwEmpty = (LinearLayout) findViewById(R.id.list_empty_img);
		tvPoint = (TextView) findViewById(R.id.tv_point);
		findViewById(R.id.btn_record).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingIO.setEvent("WDJF", null);
				startActivity(new Intent(MyPointActivity.this, MyPointRecordActivity.class));
			}
		});
	}

	/**
	 * 查询用户当前积分情况
	 */
	public void doUserPointInfoReq() {
		// Each request overwrites loadingDialog, and its callbacks cancel whatever dialog the
		// field refers to when they run.
		loadingDialog = WeiXinLoadingDialog.show(this);
		OkHttpUtils.post().url("user/points/info").params(new Gson().toJson(new UserPointInfoReq())).build()
				.execute(new GenericsMyCallback<UserPointInfoResp>(new JsonGenericsSerializator()) {

					@Override
					public void onError(Call call, Exception e, int id) {
						loadingDialog.cancel();
						Toast.makeText(MyPointActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(UserPointInfoResp response, int id) {
						loadingDialog.cancel();
						if (!HomeActivity.headerError(MyPointActivity.this, response)) {
							// A null exchangeGoods array leaves the list as it was. An empty array
							// clears the list and shows the empty view in its place.
							if (response.body.exchangeGoods != null) {
								// Items are cleared before new ones are added, so a reload after
								// an exchange replaces the list rather than appending to it.
								mListAdapter.clearItems();
								if (response.body.exchangeGoods.length == 0) {
									cwEmpty.setVisibility(View.VISIBLE);
									mListView.setVisibility(View.GONE);
								} else {
									cwEmpty.setVisibility(View.GONE);
									mListView.setVisibility(View.VISIBLE);
									mListAdapter.addItems(Arrays.asList(response.body.exchangeGoods));
									mListAdapter.notifyDataSetChanged();
								}
							}
							// The balance is updated even when exchangeGoods is null.
							myPoint = response.body.points;
							tvPoint.setText("" + myPoint);
						}
					}
				});
	}

	private void showExchangeDialog(final ExchangeGoodsInfo itemInfo) {
		final Dialog dialog = new Dialog(this, R.style.CustomDialog);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
		TextView tvContent = (TextView) dialogView.findViewById(R.id.dialog_title_content);
		tvTitle.setText("温馨提示");
		tvContent.setGravity(Gravity.CENTER);
		tvContent.setText("亲,您确定要兑换该商品吗?");
		((LinearLayout) dialogView.findViewById(R.id.dialog_ll_btn)).setVisibility(View.VISIBLE);
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_btn_cancel);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnSure = (Button) dialogView.findViewById(R.id.dialog_btn_sure);
		btnSure.setText("确定");
		btnSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request is sent before the dialog closes, and the dialog closes whatever the
				// result.
				doExchangePointGoodsReq(itemInfo.id);
				dialog.dismiss();
			}
		});
		dialog.setContentView(dialogView);
		dialog.show();
	}

	public void doExchangePointGoodsReq(String pointGoodsId) {
		loadingDialog = WeiXinLoadingDialog.show(this);
		OkHttpUtils.post().url("user/exchangePointGoods").params(new Gson().toJson(new ExchangePointGoodsReq(pointGoodsId))).build()
				.execute(new GenericsMyCallback<BaseResp>(new JsonGenericsSerializator()) {
					@Override
					public void onError(Call call, Exception e, int id) {
						loadingDialog.cancel();
						Toast.makeText(MyPointActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(BaseResp response, int id) {
						loadingDialog.cancel();
						if (!HomeActivity.headerError(MyPointActivity.this, response)) {
							Toast.makeText(MyPointActivity.this, "兑换成功", Toast.LENGTH_SHORT).show();
							// After the MyEvent is posted, the point-info request reloads the
							// balance and the list; this is why the list is cleared before items
							// are added.
							EventBus.getDefault().post(new MyEvent());
							doUserPointInfoReq();
						}
					}
				});
	}

}
