/*
 * Shows the user's member purchase records in a pull-to-refresh list, loaded page by page from
 * user/buy/member/records. loadDatas sets pageIndex, either to 0 for a fresh load behind the
 * loading dialog or to one more for a pull-up, and getData then sends it. A response replaces the
 * items when pageIndex is 0 and appends them otherwise. The length of each page decides through
 * setHasNextPage whether pull-up stays on. An empty first page swaps in the empty view, and
 * tapping its image loads page 0 again.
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
import com.quamerex.cwlib.data.request.UserBuyMemberRecordsReq;
import com.quamerex.cwlib.data.response.UserBuyMemberRecordsResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshListView;
import com.reyun.sdk.TrackingIO;

import java.util.Arrays;

import okhttp3.Call;

public class PayMemberRecordFragment extends Fragment {

    private View view;

    private PullToRefreshListView mListView;
    private CommonListAdapter<PayRecordsInfo> mAdapter;
    private WeiXinLoadingDialog loadingDialog;
    private LinearLayout cwEmpty;

    /**
     * Zero-based index of the page last requested, sent as a string. It is raised before a
     * load-more request.
     */
    private int pageIndex = 0;
    /**
     * Only compared with the length of a page. The request carries the page index alone, not this
     * size.
     */
    private static final int PAGE_SIZE = 10;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.mypoint_record_fragment, container, false);

        initDisplay();

        loadDatas(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fires the tracking event on every resume, not only on the first display.
        TrackingIO.setEvent("HYGMJL", null);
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

        // The adapter is bound to the inner ListView taken from getRefreshableView, while
        // setAdapter is called on the pull-to-refresh wrapper.
        mAdapter = new CommonListAdapter<PayRecordsInfo>(getActivity(), mListView.getRefreshableView(), R.layout.pay_record_item, new CommonAdapterCallback<PayRecordsInfo>() {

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

                // Each cell shows the record's text fields as received, with no formatting.
                tvNum.setText(itemInfo.price);
                tvDesc.setText(itemInfo.title);
                tvTime.setText(itemInfo.purchaseTime);
                tvStatus.setText(itemInfo.status);

            }
        });

        mListView.setAdapter(mAdapter);
        // Both pull directions start enabled. setHasNextPage later narrows this from the size of
        // each page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Pull-down starts again from page 0 and opens the loading dialog as well.
                loadDatas(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When the adapter reports complete, no request is sent. onRefreshComplete is
                // posted to the list rather than called directly, so it runs after this callback
                // has returned.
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
     * For example, after pages 0 and 1 a pull-up sets pageIndex to 2. A pull-down or a tap on the
     * empty image resets it to 0.
     */
    private void loadDatas(boolean isLoadMore) {
        if (isLoadMore) {
            pageIndex++;
        } else {
            loadingDialog = WeiXinLoadingDialog.show(getActivity());
            pageIndex = 0;
        }
        getData();
    }

    private void getData() {

        // The body is the Gson JSON of a UserBuyMemberRecordsReq built from the page index as a
        // string, for example "2".
        OkHttpUtils.post().url("user/buy/member/records").params(new Gson().toJson(new UserBuyMemberRecordsReq(pageIndex + ""))).build()
                .execute(new GenericsMyCallback<UserBuyMemberRecordsResp>(new JsonGenericsSerializator()) {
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
                    public void onResponse(UserBuyMemberRecordsResp response, int id) {
                        loadingDialog.cancel();
                        mListView.onRefreshComplete();
                        if (!HomeActivity.headerError(getActivity(), response)) {
                            if (response.body != null && response.body.memberRecords != null) {
                                // A page shorter than PAGE_SIZE is taken as the last one, and only
                                // pull-down stays on. A page of exactly 10 keeps BOTH, so the next
                                // request may come back empty.
                                if (response.body.memberRecords.length < PAGE_SIZE) {
                                    setHasNextPage(false);
                                } else {
                                    setHasNextPage(true);
                                }
                                // On page 0 the old items are cleared first, so a refresh replaces
                                // the list; later pages append to it.
                                if (pageIndex == 0) {
                                    mAdapter.clearItems();

                                    if (response.body.memberRecords.length == 0) {
                                        cwEmpty.setVisibility(View.VISIBLE);
                                        mListView.setVisibility(View.GONE);
                                    } else {
                                        cwEmpty.setVisibility(View.GONE);
                                        mListView.setVisibility(View.VISIBLE);
                                    }
                                }
                                mAdapter.addItems(Arrays.asList(response.body.memberRecords));
                                mAdapter.notifyDataSetChanged();
                            } else if (pageIndex == 0) {
                                // A missing body or a null memberRecords array shows the empty
                                // view on the first page; a later page leaves the list as it is.
                                cwEmpty.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
    }

    /**
     * 分页
     *
     * @param hasNext
     */
    private void setHasNextPage(boolean hasNext) {
        // PULL_FROM_START turns pull-up off, so no load-more gesture is offered until a full page
        // turns BOTH back on.
        if (hasNext) {
            mListView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * 初始化空白页面
     */
    private void initEmptyData() {
        // The empty image doubles as a retry: a tap on it runs a fresh page-0 load behind the
        // dialog.
        cwEmpty = (LinearLayout) view.findViewById(R.id.list_empty_img);

        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText("您还没有购买记录哦");

        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty1));
        ivNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDatas(false);
            }
        });
    }

}
