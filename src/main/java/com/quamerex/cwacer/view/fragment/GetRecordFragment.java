/*
 * Shows the user's point records as a paged list fetched from the server, with pull-down reloading
 * from the first page and pull-up fetching the next one. onCreateView inflates the layout, builds
 * the list and the empty view, then starts the first load. loadDatas sets the shared pageIndex
 * (and shows the loading dialog for a fresh load), and getData posts that index as JSON. The
 * callback then ends the refresh, picks the pull mode from the page size, and either replaces the
 * rows (page 0) or appends to them. pageIndex is read when the response arrives, not when the
 * request is sent.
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
import com.quamerex.cwlib.data.request.UserInPointRecordsReq;
import com.quamerex.cwlib.data.response.UserInPointRecordsResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshListView;
import com.reyun.sdk.TrackingIO;

import java.util.Arrays;

import okhttp3.Call;

/**
 * 获取记录
 */
public class GetRecordFragment extends Fragment {
    /**
     * A page with fewer records than this is taken as the last one, and pull-up is then switched
     * off.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Root of the inflated layout; initDisplay and initEmptyData look up their child views through
     * it, so it must be set before either runs.
     */
    private View view;
    private PullToRefreshListView mListView;
    private CommonListAdapter<PointRecordsInfo> mAdapter;
    private WeiXinLoadingDialog loadingDialog;
    /**
     * Zero-based page number sent to the server. loadDatas sets it before every request,
     * onResponse reads it to choose between replacing and appending, and onError steps it back.
     */
    private int pageIndex = 0;
    private LinearLayout cwEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mypoint_record_fragment, container, false);
        // initDisplay runs before the first load because the response callback uses mListView,
        // mAdapter and cwEmpty. This first load also assigns loadingDialog before any callback can
        // cancel it.
        initDisplay();
        loadDatas(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records an analytics event every time this fragment resumes.
        TrackingIO.setEvent("HQJL", null);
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
        // Each row shows a record's changeValue, detail and time in three text views.
        mAdapter = new CommonListAdapter<>(getActivity(), mListView.getRefreshableView(), R.layout.mypoint_record_item, new CommonAdapterCallback<PointRecordsInfo>() {
            @Override
            public String getId(PointRecordsInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(PointRecordsInfo itemInfo, int position, View convertView, ViewGroup parent) {
                TextView tvNum = (TextView) convertView.findViewById(R.id.tv_getcredit_num);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_getcredit_desc);
                TextView tvTime = (TextView) convertView.findViewById(R.id.tv_getcredit_time);
                tvNum.setText(itemInfo.changeValue);
                tvDesc.setText(itemInfo.detail);
                tvTime.setText(itemInfo.time);
            }
        });
        mListView.setAdapter(mAdapter);
        // Both directions start enabled; setHasNextPage narrows this after each successful page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadDatas(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When the adapter reports it is complete, no request is made. The pull indicator
                // is still ended, and the user is told the last page was reached.
                if (!mAdapter.isComplete()) {
                    loadDatas(true);
                } else {
                    // Posted so the indicator is ended after this listener returns rather than
                    // from inside it.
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
     * A load-more advances the page, while a fresh load resets it to 0 and shows the dialog. For
     * example, after pages 0 and 1 a pull-up sends 2, but a pull-down sends 0, and its response
     * clears the list.
     */
    private void loadDatas(boolean isLoadMore) {
        if (isLoadMore)
            pageIndex++;
        else {
            loadingDialog = WeiXinLoadingDialog.show(getActivity());
            pageIndex = 0;
        }
        getData();
    }

    private void getData() {
        // The request body is the JSON form of UserInPointRecordsReq built from the current
        // pageIndex. The reply is parsed into UserInPointRecordsResp by JsonGenericsSerializator.
        OkHttpUtils
                .post()
                .url("user/in/points/records")
                .params(new Gson().toJson(new UserInPointRecordsReq(pageIndex)))
                .build()
                .execute(new GenericsMyCallback<UserInPointRecordsResp>(new JsonGenericsSerializator()) {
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
                    public void onResponse(UserInPointRecordsResp response, int id) {
                        // The dialog and the refresh indicator are ended before the header check,
                        // so a rejected response does not leave them on screen.
                        loadingDialog.cancel();
                        mListView.onRefreshComplete();
                        // When headerError reports a problem, the list, its mode and pageIndex are
                        // all left unchanged.
                        if (HomeActivity.headerError(getActivity(), response))
                            return;
                        if (response.body != null && response.body.inRecords != null) {
                            // For example, 23 records come back as pages of 10, 10 and 3. The
                            // third page turns pulling up off. With exactly 20, a third, empty
                            // request is still made.
                            if (response.body.inRecords.length < PAGE_SIZE)
                                setHasNextPage(false);
                            else
                                setHasNextPage(true);
                            // The first page replaces whatever was shown, and its size decides
                            // whether the empty view or the list is visible.
                            if (pageIndex == 0) {
                                mAdapter.clearItems();
                                if (response.body.inRecords.length == 0) {
                                    cwEmpty.setVisibility(View.VISIBLE);
                                    mListView.setVisibility(View.GONE);
                                } else {
                                    cwEmpty.setVisibility(View.GONE);
                                    mListView.setVisibility(View.VISIBLE);
                                }
                            }
                            // This runs after any clearing above, so on page 0 the list holds only
                            // the new records.
                            mAdapter.addItems(Arrays.asList(response.body.inRecords));
                            mAdapter.notifyDataSetChanged();
                        } else if (pageIndex == 0) {
                            // A missing body or record array shows the empty view on the first
                            // page; a later page leaves the list as it is.
                            cwEmpty.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * After the last page only pull-down refresh stays on.
     */
    private void setHasNextPage(boolean hasNext) {
        if (hasNext)
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
        else
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private void initEmptyData() {
        // Empty view shown in place of the list when the first page has no records.
        cwEmpty = (LinearLayout) view.findViewById(R.id.list_empty_img);
        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText("您还没有获取记录哦");
        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty1));
        // Tapping the empty-state image runs a fresh load from page 0, the same as a pull-down.
        ivNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDatas(false);
            }
        });
    }
}
