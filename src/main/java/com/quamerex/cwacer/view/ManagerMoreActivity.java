/*
 * Shows a paged list of recommended apps from the report client and appends a new page each time
 * the user pulls up at the end of the list. onCreate builds the list and asks for page 1, and each
 * pull-up raises pageIndex before asking for the next page. The response callback reports exposure
 * of the page's package names, copies the page into mBufferDataList and messages mHandler, which
 * appends the buffer to the adapter. A page shorter than PAGE_SIZE turns pulling off, and a failed
 * load-more rolls pageIndex back. Each row's button starts DownLoadService with that row's package
 * and app name.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonListAdapter;
import com.quamerex.cwacer.service.DownLoadService;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshListView;
import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.HjReportClient;
import com.zendalia.rsdk.report.raw.bean.HjRecommendListBean;
import com.zendalia.rsdk.report.raw.listener.IHjReportListener;
import com.zendalia.rsdk.report.raw.listener.IHjRequestRecommendListListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ManagerMoreActivity extends Activity {
	public static final int ON_REQUEST_DATA_READY = 0;
	public static final int ON_REQUEST_DATA_FAILED = 2;
	/**
	 * A page with fewer items than this counts as the last one: 13 items turns pull-up off, while
	 * 20 keeps it on.
	 */
	private static final int PAGE_SIZE =20 ;
	/**
	 * Shared by the request callback, which clears and refills it for each page, and by mHandler,
	 * which hands its contents to the adapter.
	 */
	private ArrayList<HjRecommendListBean> mBufferDataList=new ArrayList<HjRecommendListBean>();
	private CommonListAdapter<HjRecommendListBean> mListAdapter;

	private PullToRefreshListView mListView;
	/**
	 * 1-based page number sent with each request; page 1 also resets the adapter and decides
	 * whether the empty view shows.
	 */
	private int pageIndex=1;
	private LinearLayout cwEmpty;
	private RequestManager mRequestManager;

	private WeiXinLoadingDialog loadingDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_list_layout);

		// One Glide request manager tied to this activity's lifecycle, reused for every row icon.
		mRequestManager = Glide.with(this);

		initDisplay();
		// Not a load-more, so the dialog shows and pageIndex stays at 1.
		loadDatas(false); //首次加载数据
	}

	private void initDisplay() {
		new HeaderUtils(this, "推荐应用").setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (PullToRefreshListView) this.findViewById(R.id.common_ptrlistview);
		mListAdapter = new CommonListAdapter<HjRecommendListBean>(this, mListView.getRefreshableView(), R.layout.manager_down_item, new CommonAdapterCallback<HjRecommendListBean>() {

			@Override
			public String getId(HjRecommendListBean itemInfo) {
				return null;
			}

			@Override
			public void drawItemView(final HjRecommendListBean itemInfo, int position, View convertView, ViewGroup parent) {
				ImageView imgView = (ImageView) convertView.findViewById(R.id.iv_down_pic);
				if (itemInfo.getIcon_url() != null) {
					// Icons skip the disk cache, and the placeholder and error image share one
					// default drawable.
					mRequestManager.load(itemInfo.getIcon_url()).centerCrop().placeholder(R.drawable.bg_icon_app).error(R.drawable.bg_icon_app).diskCacheStrategy(DiskCacheStrategy.NONE).into(imgView);
				}

				TextView tvDownName = (TextView) convertView.findViewById(R.id.tv_down_name);
				tvDownName.setText(itemInfo.getName());

				TextView tvDownDesc = (TextView) convertView.findViewById(R.id.tv_down_desc);
				tvDownDesc.setText(itemInfo.getCategory());

				Button btnDown = (Button) convertView.findViewById(R.id.btn_down);
				// The listener is set again on every draw, so it captures the item now bound to
				// this view even when rows are recycled.
				btnDown.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//点击事件_安装
						startService(new Intent(ManagerMoreActivity.this, DownLoadService.class).putExtra("PackageName", itemInfo.getPackageName()).putExtra("AppName", itemInfo.getName()));
					}
				});
			}
		});

		mListView.setAdapter(mListAdapter);
		// Only pulling from the list end is enabled; setHasNextPage later switches between this
		// mode and DISABLED.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadDatas(false); //第加载数据
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!mListAdapter.isComplete()) {
					loadDatas(true); //加载数据
				} else {
					// With no further pages no request is made, but the pull indicator must still
					// be ended, so that is queued on the view.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
						}
					});
					Toast.makeText(ManagerMoreActivity.this, "已到达最后一页!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		cwEmpty = (LinearLayout) this.findViewById(R.id.list_empty_img);
	}
	/**
	 * Only non-load-more requests show the loading dialog, which the success or failure callback
	 * cancels.
	 */
	private void loadDatas(boolean isLoadMore) {
		if(!isLoadMore){
			loadingDialog = WeiXinLoadingDialog.show(this);
		}else{
			pageIndex++;
		}
		requestData();
	}


	/**
	 * Created as an activity field, so it handles messages on the thread that built the activity;
	 * the list and adapter are updated there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ON_REQUEST_DATA_READY:
					mListView.onRefreshComplete();
					// Appends the buffered page after the existing rows.
					mListAdapter.addItems(mBufferDataList);
					mListAdapter.notifyDataSetChanged();
					break;
				case ON_REQUEST_DATA_FAILED:
					mListView.onRefreshComplete();
					Toast.makeText(ManagerMoreActivity.this, "请求数据失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};




	//请求数据
	private void requestData(){
		HjReportClient.getInstance(this).requestRecommendList(pageIndex, new IHjRequestRecommendListListener() {
			@Override
			public void onEmpty() {

			}

			@Override
			public void onSuccessRecommendList(int requestCode, List<HjRecommendListBean> recommendList) {
				loadingDialog.cancel();
				Log.d("MyView", "onSuccess");
				// The set drops duplicate package names before the exposure report: 20 items where
				// two share a package give 19 names.
				HashSet<String> packageNames = new HashSet<>();
				if (recommendList != null) {
					for(HjRecommendListBean bean:recommendList){
						packageNames.add(bean.getPackageName());
					}
				}
				LogUtils.d("fza",""+packageNames.size());
				HjReportClient.getInstance(ManagerMoreActivity.this).reportExposure(packageNames, new IHjReportListener() {
					@Override
					public void onSuccess(int requestCode, List<String> items) {

					}

					@Override
					public void onEmpty() {

					}

					@Override
					public void onFaild(int code, String msg) {

					}
				});
				// Cleared before refilling, so a null list leads to an empty append rather than a
				// repeat of the previous page.
				mBufferDataList.clear();
				if (recommendList != null) {
					if (recommendList.size() < PAGE_SIZE)
						setHasNextPage(false);
					else
						setHasNextPage(true);
					//重新请求数据
					if (pageIndex == 1) {
						// Page 1 drops the old rows, and a page with zero items shows the empty
						// placeholder in place of the list.
						mListAdapter.clearItems();
						if(recommendList.size() == 0){
							cwEmpty.setVisibility(View.VISIBLE);
							mListView.setVisibility(View.GONE);
						}else{
							cwEmpty.setVisibility(View.GONE);
							mListView.setVisibility(View.VISIBLE);
						}
					}
					mBufferDataList.addAll(recommendList);
				}
				// Sent even when the list is null, so the pull indicator is ended in every success
				// case.
				mHandler.sendEmptyMessage(ON_REQUEST_DATA_READY);
			}
			@Override
			public void onFaild(int requestCode, String msg) {
				loadingDialog.cancel();
				// The failed page is asked again on the next pull-up.
				if (pageIndex > 1) {
					// Page 1 is never decremented, so pageIndex stays at 1 or above.
					pageIndex--;
				}
				mHandler.sendEmptyMessage(ON_REQUEST_DATA_FAILED);
			}

		});
	}

	//加载完成
	private void setHasNextPage(boolean hasNext) {
		// DISABLED stops further pull-ups, so no requests follow a short page.
		if (hasNext) {
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		} else {
			mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}
}
