/*
 * Builds the home tab for ordinary members from the hosting HomeActivity: discount text chosen by
 * login state and member level, a collapsible description, a grid of traffic plans and a grid of
 * member privileges. onCreateView inflates the layout and runs initDisplay, which finds and wires
 * every view before showData fills both grids from the first entry of the host's
 * privilegesInfoList. Tapping a plan or the buy-member button leads to login when there is no
 * token. Otherwise it opens plan selection or the payment screen. A login started from the
 * buy-member button is followed up in onActivityResult. Several methods cast getActivity() to
 * HomeActivity, so the fragment only works inside that host.
 */
package com.quamerex.cwacer.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonGridAdapter;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.view.LoginActivity;
import com.quamerex.cwacer.view.ManagerNewSelectActivity;
import com.quamerex.cwacer.view.PayMemberActivity;
import com.quamerex.cwacer.widget.ScrollViewWithGridView;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.model.FlowsInfo;
import com.quamerex.cwlib.data.model.MemberPrivilegesInfo;
import com.reyun.sdk.TrackingIO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrdinaryHomeFragment extends Fragment {

    /**
     * Root of the inflated layout, set in onCreateView and used by every find-view call, so
     * initDisplay must run after it is assigned.
     */
    private View view;

    private CommonGridAdapter<FlowsInfo> mGridAdapter;
    private ScrollViewWithGridView mGridView;
    /**
     * Reused buffer: showData clears and refills it on each call before handing it to the flow
     * adapter.
     */
    private List<FlowsInfo> flowList=new ArrayList<>();
    /**
     * Reused buffer for privileges, possibly padded with blank entries by showData.
     */
    private List<MemberPrivilegesInfo> privilegeList=new ArrayList<>();

    /**
     * Expanded state of the description block, flipped by the click listener on rl_desc_all; it
     * starts collapsed.
     */
    private boolean isDescMore=false;
    private ImageView ivAll;
    private TextView tvUp;
    private TextView tvDown;
    private LinearLayout llHave;
    private LinearLayout llEmpty;

    /**
     * Created with Glide.with(this), so privilege icon loads follow this fragment's lifecycle.
     */
    private RequestManager mRequestManager;
    private ScrollViewWithGridView gvPrivilege;
    private CommonGridAdapter<MemberPrivilegesInfo> privilegeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_privilege_fragment, container, false);
        mRequestManager = Glide.with(this);
        initDisplay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends the tab's tracking event on every resume, not only on first display.
        TrackingIO.setEvent("SYPTTab",null);
    }

    private void initDisplay() {
        TextView tvCurr= (TextView) view.findViewById(R.id.tv_member_curr);
        TextView tvDesc= (TextView) view.findViewById(R.id.tv_member_desc);
        tvUp= (TextView) view.findViewById(R.id.tv_desc_up);
        tvDown= (TextView) view.findViewById(R.id.tv_desc_down);
        ivAll= (ImageView) view.findViewById(R.id.iv_desc_all);
        // An empty token means no one is logged in, so generic text for all tiers is shown instead
        // of the user's own level.
        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())){
            tvCurr.setText(Html.fromHtml("普通会员无折扣;"));
            tvDesc.setText(Html.fromHtml("黄金会员可享受 <font color=#fcb908>9折</font> 优惠 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
        }else {
            // The level must equal "GOLD" or "DIAMOND" exactly; an empty, missing or other value
            // falls through to the ordinary-member text.
            if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember())&&TCWGlobalConstants.getAppMember().equals("GOLD")){
                tvCurr.setText(Html.fromHtml("尊敬的黄金会员 , 您当前享受 <font color=#fcb908>9折</font> 优惠;"));
                tvDesc.setText(Html.fromHtml("普通会员无折扣 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
            }else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember())&&TCWGlobalConstants.getAppMember().equals("DIAMOND")){
                tvCurr.setText(Html.fromHtml("尊敬的钻石会员 , 您可享受 <font color=#fcb908>8折</font> 优惠;"));
                tvDesc.setText(Html.fromHtml("普通会员无折扣 , 黄金会员只可享受 <font color=#fcb908>9折</font> 优惠;"));
            }else {
                tvCurr.setText(Html.fromHtml("尊敬的普通会员 , 您当前无折扣优惠;"));
                tvDesc.setText(Html.fromHtml("黄金会员可享受 <font color=#fcb908>9折</font> 优惠 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
            }
        }
        View rlAll=view.findViewById(R.id.rl_desc_all);
        // Each tap swaps which of tvUp and tvDown is visible and the arrow icon. From the
        // collapsed start, the first tap shows tvUp with icon_drop and the second tap returns to
        // tvDown with icon_pull.
        rlAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDescMore){
                    isDescMore=false;
                    tvUp.setVisibility(View.GONE);
                    tvDown.setVisibility(View.VISIBLE);
                    ivAll.setImageResource(R.drawable.icon_pull);
                }else {
                    isDescMore=true;
                    tvUp.setVisibility(View.VISIBLE);
                    tvDown.setVisibility(View.GONE);
                    ivAll.setImageResource(R.drawable.icon_drop);
                }
            }
        });
        // Order matters: both adapters and llHave/llEmpty must exist before showData touches them,
        // otherwise showData would hit null fields.
        setFlowGrid();
        setPrivilegeGrid();
        initEmptyData();
        showData();
    }

    private void setFlowGrid() {
        mGridView = (ScrollViewWithGridView) view.findViewById(R.id.home_grid);
        // The callback below draws one traffic plan per grid cell. Items come only from showData.
        mGridAdapter = new CommonGridAdapter<>(getActivity(), mGridView,
                R.layout.home_pay_flow_item, new CommonAdapterCallback<FlowsInfo>() {
            @Override
            public String getId(FlowsInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(final FlowsInfo itemInfo, int position, View convertView, ViewGroup parent) {
                LinearLayout llFlow = (LinearLayout) convertView.findViewById(R.id.ll_flow);
                TextView tvFormat = (TextView) convertView.findViewById(R.id.tv_format);
                TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_format_price);
                TextView tvOriginal = (TextView) convertView.findViewById(R.id.tv_format_original);
                // The token is checked when the cell is tapped, not when it is drawn, so logging
                // in later takes effect without redrawing. The chosen FlowsInfo and the host's
                // couponSize travel as extras.
                llFlow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 点击流量套餐
                        if (TextUtils.isEmpty(TCWGlobalConstants.getToken()))
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        else
                            startActivity(new Intent(getActivity(), ManagerNewSelectActivity.class)
                                    .putExtra("payinfo", itemInfo)
                                    .putExtra("couponSize",((HomeActivity)(getActivity())).couponSize));
                    }
                });
                tvFormat.setText(itemInfo.trafficName);//套餐
                // Price and standard price are shown with the 元 unit appended to the raw field
                // values.
                tvPrice.setText(itemInfo.price + "元");//价格
                tvOriginal.setText(itemInfo.standardPrice + "元");//原价
                // Strike-through is added to the paint's flags, so anti-aliasing stays on.
                tvOriginal.getPaint().setFlags(tvOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//中滑线
            }
        });
        mGridView.setAdapter(mGridAdapter);
    }

    private void setPrivilegeGrid() {
        gvPrivilege= (ScrollViewWithGridView) view.findViewById(R.id.home_privilege);
        privilegeAdapter = new CommonGridAdapter<>(getActivity(), gvPrivilege,
                R.layout.member_vip_item, new CommonAdapterCallback<MemberPrivilegesInfo>() {
            @Override
            public String getId(MemberPrivilegesInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(final MemberPrivilegesInfo itemInfo, int position, View convertView, ViewGroup parent) {
                ImageView ivVIP= (ImageView) convertView.findViewById(R.id.iv_vip);
                TextView tvName= (TextView) convertView.findViewById(R.id.tv_vip_name);
                TextView tvDesc= (TextView) convertView.findViewById(R.id.tv_vip_desc);
                // With no icon URL the image view is hidden. Otherwise Glide loads it with the
                // default app icon as placeholder and error image, and DiskCacheStrategy.NONE
                // keeps nothing on disk.
                if (itemInfo.iconUrl!=null){
                    mRequestManager.load(itemInfo.iconUrl)
                            .centerCrop()
                            .placeholder(R.drawable.icon_default_app)
                            .error(R.drawable.icon_default_app)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(ivVIP);
                }else
                    ivVIP.setVisibility(View.GONE);
                if (tvName!=null)
                    tvName.setText(itemInfo.title);
                else
                    tvName.setText("");
                if (tvDesc!=null)
                    tvDesc.setText(itemInfo.detail);
                else
                    tvDesc.setText("");
            }
        });
        gvPrivilege.setAdapter(privilegeAdapter);
        // The tracking event fires before the token check, so it is logged for logged-in and
        // logged-out users alike.
        view.findViewById(R.id.tv_goto_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击购买会员
                TrackingIO.setEvent("WYSJ_SY",null);
                if (!TextUtils.isEmpty(TCWGlobalConstants.getToken())){
                    startActivity(new Intent(getActivity(), PayMemberActivity.class));
                }else {
                    // REQ_LOGIN must match the check in onActivityResult, which continues to
                    // the purchase page only after a successful login.
                    startActivityForResult(new Intent(getActivity(),LoginActivity.class)
                            .putExtra(LoginActivity.ISLOGIN_RETURN,true),LoginActivity.REQ_LOGIN);
                }
            }
        });
    }

    /**
     * Public so it can be called again once the host's data changes. It does nothing while
     * privilegesInfoList is null or empty, leaving both grids as they were.
     */
    public void showData(){
        if (((HomeActivity) getActivity()).privilegesInfoList!=null&&((HomeActivity) getActivity()).privilegesInfoList.size()>0){
            // Only the first entry is used. With no flows the empty-state layout replaces the plan
            // grid, but the privileges below are still filled.
            if (((HomeActivity) getActivity()).privilegesInfoList.get(0).flows.length>0){
                llEmpty.setVisibility(View.GONE);
                llHave.setVisibility(View.VISIBLE);
                // The buffer is cleared and the adapter emptied before adding, so a repeated call
                // replaces the grid instead of appending to it.
                flowList.clear();
                flowList.addAll(Arrays.asList(((HomeActivity) getActivity()).privilegesInfoList.get(0).flows));
                mGridAdapter.clearItems();
                mGridAdapter.addItems(flowList);
                mGridAdapter.notifyDataSetChanged();
            }else {
                llEmpty.setVisibility(View.VISIBLE);
                llHave.setVisibility(View.GONE);
            }

            privilegeList.clear();
            privilegeList.addAll(Arrays.asList(((HomeActivity) getActivity()).privilegesInfoList.get(0).privileges));
            // Pads the privilege list to a multiple of three with default MemberPrivilegesInfo
            // objects. For example, 4 items give 4 % 3 = 1 and two are added for 6, 5 items get
            // one added, and 6 are left as they are.
            if (privilegeList.size()%3==1){
                privilegeList.add(new MemberPrivilegesInfo());
                privilegeList.add(new MemberPrivilegesInfo());
            }else if (privilegeList.size()%3==2){
                privilegeList.add(new MemberPrivilegesInfo());
            }
            privilegeAdapter.clearItems();
            privilegeAdapter.addItems(privilegeList);
            privilegeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets up the view shown when the first privileges entry has no flows: the prompt naming the
     * supported regions and the empty image.
     */
    private void initEmptyData() {//初始化空数据状况表
        llHave= (LinearLayout) view.findViewById(R.id.ll_have);
        llEmpty= (LinearLayout) view.findViewById(R.id.ll_empty);
        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText(Html.fromHtml("定制流量服务目前仅支持<font color=#fcb908>上海</font> 、" +
                "<font color=#fcb908>广东</font> 、<font color=#fcb908>河北</font> 、" +
                "<font color=#fcb908>河南</font> 、<font color=#fcb908>山东</font> 、" +
                "<font color=#fcb908>山西</font> 等地 , 其他地区正在积极对接 , 敬请期待。"));
        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the login started by the buy-member button continues to
        // payment. A cancelled login or any other request code does nothing.
        if (requestCode==LoginActivity.REQ_LOGIN&&resultCode==Activity.RESULT_OK)
            startActivity(new Intent(getActivity(), PayMemberActivity.class));
    }
}
