/*
 * Shows the user's traffic purchase records in a pull-to-refresh list, fetched a page at a time.
 * loadDatas either resets pageIndex to 0 with a loading dialog or advances it, then getData posts
 * that index. Its callback replaces or appends list items, switches between list and empty view,
 * and picks the pull mode from the page size. pageIndex is shared between loadDatas and the
 * callback, which lowers it again when a load-more fails. Pull-down, the first display and a tap
 * on the empty image all restart from page 0.
 */
package com.quamerex.cwacer.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonListAdapter;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.PayRecordsInfo;
import com.quamerex.cwlib.data.request.UserBuyFlowRecordsReq;
import com.quamerex.cwlib.data.response.UserBuyFlowRecordsResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshListView;
import com.reyun.sdk.TrackingIO;

import java.util.Arrays;

import okhttp3.Call;

public class PayFlowRecordFragment extends Fragment {

    /**
     * Not sent with the request. It is only the threshold for deciding whether another page may
     * follow.
     */
    private final static int PAGE_SIZE = 10;
    private PullToRefreshListView mListView;
    private CommonListAdapter<PayRecordsInfo> mAdapter;
    private WeiXinLoadingDialog loadingDialog;
    /**
     * Zero-based. Page 0 replaces the list, and any higher page appends to it.
     */
    private int pageIndex = 0;
    private LinearLayout cwEmpty;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mypoint_record_fragment, container, false);
        initDisplay();
        // The first load starts right after initDisplay, because the callback needs mListView,
        // mAdapter and cwEmpty to be set.
        loadDatas(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingIO.setEvent("LLGMJL",null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed while its window still exists; a request still loading cancels it later.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    private void initDisplay() {
        mListView = (PullToRefreshListView) view.findViewById(R.id.common_ptrlistview);
        mAdapter = new CommonListAdapter<>(getActivity(), mListView.getRefreshableView(),
                R.layout.pay_record_item, new CommonAdapterCallback<PayRecordsInfo>() {
            @Override
            public String getId(PayRecordsInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(PayRecordsInfo itemInfo, int position, View convertView, ViewGroup parent) {
                TextView tvNum = (TextView) convertView.findViewById(R.id.tv_pay_num);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_pay_desc);
                TextView tvTime = (TextView) convertView.findViewById(R.id.tv_pay_time);
                TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_pay_status);
                tvNum.setText(itemInfo.price);
                tvDesc.setText(itemInfo.title);
                tvTime.setText(itemInfo.purchaseTime);
                tvStatus.setText(itemInfo.status);
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDatas(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up only loads when the adapter does not report itself complete. Otherwise
                // the refresh indicator is stopped and a last-page toast is shown.
                if (!mAdapter.isComplete())
                    loadDatas(true);
                else {
                    // onRefreshComplete is posted so it runs after this refresh callback has
                    // returned.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.onRefreshComplete();
                        }
                    });
                    Toast.makeText(getActivity(), "已到达最后一页!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        initEmptyData();
    }

    private void loadDatas(boolean isLoadMore) {
        // A load-more shows no dialog. The callback's cancel then acts on whichever dialog the
        // last refresh created.
        if (isLoadMore)
            pageIndex++;
        else {
            loadingDialog = WeiXinLoadingDialog.show(getActivity());
            pageIndex = 0;
        }
        getData();
    }

    private void getData() {
        // The page index is sent as a string, for example page 2 becomes "2", inside the JSON
        // request body.
        OkHttpUtils.post().url("user/buy/flow/records")
                .params(new Gson().toJson(new UserBuyFlowRecordsReq("" + pageIndex)))
                .build().execute(new GenericsMyCallback<UserBuyFlowRecordsResp>(
                new JsonGenericsSerializator()) {
            @Override
            public void onError(Call call, Exception e, int id) {
                loadingDialog.cancel();
                mListView.onRefreshComplete();
                // A failed load-more asks the same page again on the next pull-up.
                if (pageIndex > 0)
                    pageIndex--;
                // Once the user has left the screen there is no activity to show a toast in.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(UserBuyFlowRecordsResp response, int id) {
                loadingDialog.cancel();
                mListView.onRefreshComplete();
                // When HomeActivity.headerError returns true for the response, nothing else in the
                // list or pull mode changes.
                if (HomeActivity.headerError(getActivity(), response))
                    return;
                if (response.body != null && response.body.flowRecords != null) {
                    // A page with fewer than PAGE_SIZE (10) records is taken as the last one, and
                    // only pull-down refresh stays on. A full page of exactly 10 keeps both
                    // directions on, and the next pull-up decides whether more records exist.
                    if (response.body.flowRecords.length < PAGE_SIZE)
                        setHasNextPage(false);
                    else
                        setHasNextPage(true);
                    // On page 0 the old items are cleared first, and the empty view shows only
                    // when this first page has zero records.
                    if (pageIndex == 0) {
                        mAdapter.clearItems();
                        if (response.body.flowRecords.length == 0) {
                            cwEmpty.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        } else {
                            cwEmpty.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                        }
                    }
                    mAdapter.addItems(Arrays.asList(response.body.flowRecords));
                    mAdapter.notifyDataSetChanged();
                } else if (pageIndex == 0) {
                    cwEmpty.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * BOTH allows pull-down refresh and pull-up load-more. PULL_FROM_START allows only pull-down
     * refresh.
     */
    private void setHasNextPage(boolean hasNext) {
        if (hasNext)
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
        else
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * Prepares the empty-state view shown in place of the list when page 0 has no records.
     */
    private void initEmptyData() {//初始化空数据状况表
        cwEmpty = (LinearLayout) view.findViewById(R.id.list_empty_img);
        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText("您还没有购买记录哦");
        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty1));
        // Tapping the empty image retries from page 0 with the loading dialog, the same as a
        // pull-down.
        ivNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDatas(false);
            }
        });
    }
}
