/*
 * Shows the flow packages loaded from index/flows in a grid, lets the user pick one package and
 * one of two payment rows, and passes the pick on to the next screen. onCreateView inflates the
 * layout and wires the views through initDisplay, then starts a first load behind a loading
 * dialog; pull-down loads again, and so does a LoginEvent when a token is stored. Each load
 * refills flowList and the grid adapter. The pick is kept as position flags in selectionMap, so
 * after a reload myFlowInfo is read again from the same position. The pay button needs a token, a
 * picked package and no open order on HomeActivity before it starts ManagerNewSelectActivity.
 */
package com.quamerex.cwacer.view.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonGridAdapter;
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.view.LoginActivity;
import com.quamerex.cwacer.view.ManagerNewSelectActivity;
import com.quamerex.cwacer.view.PayMemberActivity;
import com.quamerex.cwacer.widget.ScrollViewWithGridView;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.FlowsInfo;
import com.quamerex.cwlib.data.request.IndexFlowsReq;
import com.quamerex.cwlib.data.response.IndexFlowsResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshScrollView;
import com.reyun.sdk.TrackingIO;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

public class PayFragment extends Fragment {

    /**
     * The grid item the user last tapped, taken again from a reloaded list. It stays null until a
     * tap, and the pay button refuses to continue while it is null.
     */
    public FlowsInfo myFlowInfo;//选中的商品

    private View view;
    /**
     * Coupon count from the last successful response. It is 0 until then and is sent to the next
     * screen together with the picked package.
     */
    private int couponSize;

    private LinearLayout llZfb;
    private LinearLayout llWx;
    /**
     * Both checkboxes are only set by the row click listeners in setPay, which keep one checked
     * and the other unchecked.
     */
    private CheckBox cbZfb;
    private CheckBox cbWx;
    /**
     * Only a load that is not a pull-down refresh sets this. Each such load replaces the previous
     * reference.
     */
    private WeiXinLoadingDialog loadingDialog;
    /**
     * Maps a grid position to its checked flag. A position with no entry reads as false, so
     * nothing is checked before the first tap.
     */
    private SparseBooleanArray selectionMap;
    private TextView tvCurr;
    private TextView tvDesc;

    private ScrollViewWithGridView mGridView;
    private CommonGridAdapter<FlowsInfo> mGridAdapter;
    /**
     * Packages of the last non-empty response, in server order. Positions in selectionMap index
     * into this list, and the grid adapter is refilled from it.
     */
    private List<FlowsInfo> flowList = new ArrayList<FlowsInfo>();
    private PullToRefreshScrollView mPtrScrollView;
    /**
     * Shown in place of the scroll view when a response carries no packages.
     */
    private LinearLayout llEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.pay_fragment, container, false);

        // Registered so that onEventMainThread receives LoginEvent. It is unregistered in
        // onDestroy, so a view created again for the same fragment finds it registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Must run before the load, because the response callback uses mPtrScrollView,
        // mGridAdapter and llEmpty, which initDisplay sets.
        initDisplay();

        // false makes this first load show the blocking loading dialog rather than wait on the
        // pull indicator.
        doIndexFlows(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 登陆事件监听
     *
     * @param event
     */
    public void onEventMainThread(LoginEvent event) {
        // An event that arrives while no token is stored changes nothing.
        if (!TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
            doIndexFlows(false);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Closed while its window still exists; a request still loading cancels it later.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initDisplay() {

        // The instance is not kept. It is built only for what it does to the header inside view.
        new HeaderUtils(view, "购买流量");

        tvCurr = (TextView) view.findViewById(R.id.tv_member_curr);
        tvDesc = (TextView) view.findViewById(R.id.tv_member_desc);

        mPtrScrollView = (PullToRefreshScrollView) view.findViewById(R.id.sv_home);

        // Only pull-down is handled, and onPullUpToRefresh is empty. Passing true makes
        // doIndexFlows close the pull indicator instead of a dialog.
        mPtrScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                doIndexFlows(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {}
        });

        view.findViewById(R.id.tv_goto_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TrackingIO.setEvent("WYSJ_GMLL", null);

                startActivity(new Intent(getActivity(), PayMemberActivity.class));
            }
        });

        // setGrid and initEmptyData must run here, before any response arrives, because onResponse
        // fills mGridAdapter and toggles llEmpty.
        setPay();
        setGrid();
        initEmptyData();
    }

    private void setPay() {

        llZfb = (LinearLayout) view.findViewById(R.id.ll_pay_zfb);
        cbZfb = (CheckBox) view.findViewById(R.id.cb_pay_zfb);
        llZfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a tap on either row, exactly one of cbZfb and cbWx is checked and shows
                // the on background.
                cbZfb.setChecked(true);
                cbZfb.setBackgroundResource(R.drawable.cb_pay_on);
                cbWx.setChecked(false);
                cbWx.setBackgroundResource(R.drawable.cb_pay);
            }
        });

        llWx = (LinearLayout) view.findViewById(R.id.ll_pay_wx);
        cbWx = (CheckBox) view.findViewById(R.id.cb_pay_wx);
        llWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbZfb.setChecked(false);
                cbZfb.setBackgroundResource(R.drawable.cb_pay);
                cbWx.setChecked(true);
                cbWx.setBackgroundResource(R.drawable.cb_pay_on);

            }
        });

        view.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no token the user is sent to log in with request code 1. onActivityResult
                // only calls super, so any reload after login goes through onEventMainThread.
                if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                    //用户未登录
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
                } else {

                    if (myFlowInfo == null) {
                        Toast.makeText(getActivity(), "请选择支付商品", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Casts the host to HomeActivity, so the fragment has to be attached to one.
                    // Its hasEffectiveOrder flag blocks a new purchase.
                    if (((HomeActivity) getActivity()).hasEffectiveOrder) {
                        Toast.makeText(getActivity(), "您当前有未消耗完的订单，请用完后再来吧", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    TrackingIO.setEvent("XYB", null);

                    // The FlowsInfo travels as an Intent extra, so this putExtra call requires it
                    // to be Serializable or Parcelable.
                    startActivity(new Intent(getActivity(), ManagerNewSelectActivity.class)
                            .putExtra("payinfo", myFlowInfo).putExtra("couponSize", couponSize));

                }

            }
        });
    }

    private void setGrid() {

        mGridView = (ScrollViewWithGridView) view.findViewById(R.id.home_grid);

        // Created once here and not reset by doIndexFlows, so a position picked earlier stays
        // picked after the grid is refilled.
        selectionMap = new SparseBooleanArray();

        mGridAdapter = new CommonGridAdapter<FlowsInfo>(getActivity(), mGridView, R.layout.pay_flow_item, new CommonAdapterCallback<FlowsInfo>() {

            @Override
            public String getId(FlowsInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(final FlowsInfo itemInfo, final int position, View convertView, ViewGroup parent) {

                final CheckBox cbFlow = (CheckBox) convertView.findViewById(R.id.cb_format);
                TextView tvFormat = (TextView) convertView.findViewById(R.id.tv_format);
                TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_format_price);
                TextView tvOriginal = (TextView) convertView.findViewById(R.id.tv_format_original);
                TextView tvPriceTXT = (TextView) convertView.findViewById(R.id.tv_price);
                cbFlow.setChecked(selectionMap.get(position));
                if (cbFlow.isChecked()) {
                    tvFormat.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    tvPrice.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    tvOriginal.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    tvPriceTXT.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    cbFlow.setBackgroundResource(R.drawable.bg_flow_on);
                } else {
                    tvFormat.setTextColor(getResources().getColor(R.color.clr_333333));
                    tvPriceTXT.setTextColor(getResources().getColor(R.color.clr_333333));
                    tvPrice.setTextColor(getResources().getColor(R.color.clr_999999));
                    tvOriginal.setTextColor(getResources().getColor(R.color.clr_999999));
                    cbFlow.setBackgroundResource(R.drawable.bg_flow);
                }

                // A new listener is set on every draw, and it captures this cell's position and
                // item.
                cbFlow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After selectPosition only this position is true. getSelectedFlow is then
                        // non-null only if the position is inside flowList, and only then does
                        // myFlowInfo follow the tap.
                        selectPosition(position);
                        if (getSelectedFlow() != null) {
                            myFlowInfo = itemInfo;
                        }
                    }
                });

                tvFormat.setText(itemInfo.trafficName);
                tvPrice.setText(itemInfo.price + "元");
                tvOriginal.setText(itemInfo.standardPrice + "元");
                // Strikes through the standard price so that it reads as the price before
                // discount.
                tvOriginal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        });
        mGridView.setAdapter(mGridAdapter);
    }

    /**
     * Rebuilds selectionMap so that only the given position is true, for indexes 0 to
     * flowList.size()-1, and then redraws the grid. For example, with 4 items and position 2 the
     * map becomes 0 false, 1 false, 2 true, 3 false. A position outside that range leaves every
     * entry false.
     */
    public void selectPosition(int position) {

        if (selectionMap != null) {
            selectionMap.clear();
        }

        for (int i = 0; i < flowList.size(); i++) {
            if (i == position) {
                selectionMap.put(i, true);
            } else {
                selectionMap.put(i, false);
            }
        }
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Walks flowList by index and checks each index against selectionMap, so it returns whatever
     * item now sits at the picked position. If index 5 was picked and a reload brings only 3
     * items, the result is null.
     */
    public FlowsInfo getSelectedFlow() {

        FlowsInfo flowInfo = null;

        // Returns the last checked entry, or null if none is checked. After selectPosition at most
        // one entry is checked.
        for (int i = 0; i < flowList.size(); i++) {
            if (selectionMap.get(i)) {
                flowInfo = flowList.get(i);
            }
        }

        return flowInfo;
    }

    /**
     * 描述：商品浏览
     * <p/>
     * 请求地址：index/flows
     * <p/>
     * 请求方法：POST
     */
    private void doIndexFlows(final boolean bRefresh) {

        // A pull-down refresh already shows its own indicator, so only the other loads open the
        // dialog.
        if (!bRefresh) {
            loadingDialog = WeiXinLoadingDialog.show(getActivity());
        }

        // The request body is the Gson JSON of a new, empty IndexFlowsReq, and the path is
        // relative.
        OkHttpUtils.post().url("index/flows").params(new Gson().toJson(new IndexFlowsReq())).build()
                .execute(new GenericsMyCallback<IndexFlowsResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (!bRefresh) {
                            // Closes whichever indicator this load opened, using the same bRefresh
                            // flag that decided which one to show.
                            loadingDialog.cancel();
                        } else {
                            mPtrScrollView.onRefreshComplete();
                        }
                        // The fragment may have left its activity while the request ran.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(IndexFlowsResp response, int id) {
                        if (!bRefresh) {
                            loadingDialog.cancel();
                        } else {
                            mPtrScrollView.onRefreshComplete();
                        }
                        // Nothing further happens if the fragment has been detached or if
                        // headerError returns true for the response.
                        if (getActivity() != null && !HomeActivity.headerError(getActivity(), response)) {

                            couponSize = response.body.couponSize;

                            // A null or empty flows array switches to the empty view and leaves
                            // flowList, the grid and myFlowInfo as they were.
                            if (response.body.flows != null && response.body.flows.length > 0) {
                                mPtrScrollView.setVisibility(View.VISIBLE);
                                llEmpty.setVisibility(View.GONE);
                                // The list and the adapter are both emptied before they are
                                // refilled, so a reload replaces the items and never appends
                                // duplicates.
                                flowList.clear();
                                flowList.addAll(Arrays.asList(response.body.flows));
                                mGridAdapter.clearItems();
                                mGridAdapter.addItems(flowList);
                                mGridAdapter.notifyDataSetChanged();
                                // The picked position now holds the reloaded item and its price.
                                myFlowInfo = getSelectedFlow();

                                // The text follows the stored member level. GOLD and DIAMOND each
                                // get their own text, and any other value, an empty one included,
                                // gets the plain-member text.
                                if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("GOLD")) {
                                    tvCurr.setText(Html.fromHtml("尊敬的黄金会员 , 您当前享受 <font color=#fcb908>9折</font> 优惠;"));
                                    tvDesc.setText(Html.fromHtml("普通会员无折扣 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
                                } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("DIAMOND")) {
                                    tvCurr.setText(Html.fromHtml("尊敬的钻石会员 , 您可享受 <font color=#fcb908>8折</font> 优惠;"));
                                    tvDesc.setText(Html.fromHtml("普通会员无折扣 , 黄金会员只可享受 <font color=#fcb908>9折</font> 优惠;"));
                                } else {
                                    tvCurr.setText(Html.fromHtml("尊敬的普通会员 , 您当前无折扣优惠;"));
                                    tvDesc.setText(Html.fromHtml("黄金会员可享受 <font color=#fcb908>9折</font> 优惠 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
                                }

                                // Returns the scroll view to the top after every non-empty load.
                                mPtrScrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_UP);

                            } else {
                                mPtrScrollView.setVisibility(View.GONE);
                                llEmpty.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                });
    }

    /**
     * 初始化空白页面
     */
    private void initEmptyData() {
        // The prompt text and image are set only here; later code only changes the visibility of
        // llEmpty.
        llEmpty = (LinearLayout) view.findViewById(R.id.ll_empty);

        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText(Html.fromHtml("定制流量服务目前仅支持<font color=#fcb908>上海</font> 、<font color=#fcb908>广东</font> 、<font color=#fcb908>河北</font> 、<font color=#fcb908>河南</font> 、<font color=#fcb908>山东</font> 、<font color=#fcb908>山西</font> 等地 , 其他地区正在积极对接 , 敬请期待。"));

        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to super. Request code 1 from the pay button is not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
