/*
 * Shows the user's point exchange records in a pull-to-refresh list, paged from the
 * user/out/points/records endpoint. loadDatas picks the page, resetting to 0 with a loading dialog
 * for the first load, pull-down and empty-image taps, or advancing by one for pull-up, and getData
 * posts that index. The response callback replaces the list for page 0 or appends for later pages.
 * pageIndex and the list's pull mode are shared state that the callbacks adjust: short pages
 * switch off pull-up and failed load-more steps pageIndex back.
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
import com.quamerex.cwlib.data.model.PointRecordsInfo;
import com.quamerex.cwlib.data.request.UserOutPointRecordsReq;
import com.quamerex.cwlib.data.response.UserOutPointRecordsResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshListView;
import com.reyun.sdk.TrackingIO;

import java.util.Arrays;

import okhttp3.Call;

public class ExchangeRecordFragment extends Fragment {

    /**
     * Expected full page length; any response with fewer records is taken as the last page.
     */
    private static final int PAGE_SIZE = 10;
    private View view;
    private PullToRefreshListView mListView;
    private CommonListAdapter<PointRecordsInfo> mAdapter;
    /**
     * Assigned by the first loadDatas call from onCreateView, so it is non-null by the time either
     * callback cancels it; load-more calls reuse the last one shown.
     */
    private WeiXinLoadingDialog loadingDialog;
    /**
     * Zero-based page last requested; sent in the request body and read again by the callback to
     * choose between replacing and appending.
     */
    private int pageIndex = 0;
    private LinearLayout cwEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mypoint_record_fragment, container, false);
        initDisplay();
        // The first load starts before the view is returned, after initDisplay has created
        // mAdapter and cwEmpty, which the callbacks use.
        loadDatas(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingIO.setEvent("DHJL",null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed while its window still exists; a request still loading cancels it later.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void initDisplay() {
        mListView = (PullToRefreshListView) view.findViewById(R.id.common_ptrlistview);

        mAdapter = new CommonListAdapter<>(getActivity(), mListView.getRefreshableView(), R.layout.mypoint_record_item,new CommonAdapterCallback<PointRecordsInfo>() {
            @Override
            public String getId(PointRecordsInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(final PointRecordsInfo itemInfo, int position, View convertView, ViewGroup parent) {
                TextView tvNum = (TextView) convertView.findViewById(R.id.tv_getcredit_num);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_getcredit_desc);
                TextView tvTime = (TextView) convertView.findViewById(R.id.tv_getcredit_time);

                tvNum.setText(itemInfo.changeValue);
                tvDesc.setText(itemInfo.detail);
                tvTime.setText(itemInfo.time);
            }
        });
        mListView.setAdapter(mAdapter);
        // Both directions are enabled at first; setHasNextPage narrows this after each response.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDatas(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When the adapter reports complete, onRefreshComplete is posted to the list's
                // queue rather than called inside this refresh callback, so the refreshing state
                // ends after the callback returns.
                if (!mAdapter.isComplete()) {
                    loadDatas(true);
                } else {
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

    /**
     * 加载数据
     *
     * @param isLoadMore 是否加载更多
     */
    private void loadDatas(boolean isLoadMore) {
        // Load-more advances pageIndex before the request is sent; a reload resets it to 0 and
        // shows the loading dialog.
        if (isLoadMore) {
            pageIndex++;
        } else {
            loadingDialog = WeiXinLoadingDialog.show(getActivity());
            pageIndex = 0;
        }
        getData();
    }

    private void getData() {
        // The body is the Gson JSON of UserOutPointRecordsReq for the current pageIndex; the
        // callback reads the field when it arrives, not a captured copy, so it must not change in
        // between.
        OkHttpUtils.post()
                .url("user/out/points/records")
                .params(new Gson().toJson(new UserOutPointRecordsReq(pageIndex)))
                .build()
                .execute(new GenericsMyCallback<UserOutPointRecordsResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        mListView.onRefreshComplete();
                        // A failed load-more asks the same page again on the next pull-up.
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        // Once the user has left the screen there is no activity to show a toast in.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(UserOutPointRecordsResp response, int id) {
                        loadingDialog.cancel();
                        mListView.onRefreshComplete();
                        // headerError decides whether the response is handled at all; when it
                        // returns true, neither the list nor the empty view is changed here.
                        if (!HomeActivity.headerError(getActivity(), response)) {
                            if (response.body != null && response.body.outRecords != null) {
                                // A short page disables pull-up, so no load-more follows the last
                                // page while pull-down refresh stays on. A full page restores both.
                                if (response.body.outRecords.length < PAGE_SIZE) {
                                    setHasNextPage(false);
                                } else {
                                    setHasNextPage(true);
                                }
                                // Page 0 clears the adapter and picks list or empty view; later
                                // pages only append, so pageIndex 1 with 10 records adds items 11
                                // to 20.
                                if (pageIndex == 0) {
                                    mAdapter.clearItems();
                                    if (response.body.outRecords.length == 0) {
                                        cwEmpty.setVisibility(View.VISIBLE);
                                        mListView.setVisibility(View.GONE);
                                    } else {
                                        cwEmpty.setVisibility(View.GONE);
                                        mListView.setVisibility(View.VISIBLE);
                                    }
                                }
                                mAdapter.addItems(Arrays.asList(response.body.outRecords));
                                mAdapter.notifyDataSetChanged();
                            } else if (pageIndex == 0) {
                                cwEmpty.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * BOTH allows pull-down reload and pull-up load-more, while PULL_FROM_START allows only the
     * reload.
     */
    private void setHasNextPage(boolean hasNext) {
        if (hasNext) {
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    private void initEmptyData() {
        cwEmpty = (LinearLayout) view.findViewById(R.id.list_empty_img);
        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText("您还没有兑换记录哦");

        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty1));

        // The empty image doubles as a retry control that reloads page 0 with the loading dialog.
        ivNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDatas(false);
            }
        });
    }
}
