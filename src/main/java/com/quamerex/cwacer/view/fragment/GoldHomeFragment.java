/*
 * Shows the member home page: a discount message for the signed-in user's tier, a collapsible
 * package-detail section, and two grids of data-plan flows and member privileges filled from the
 * host HomeActivity's privilegesInfoList. onCreateView runs initDisplay, which fills the tier
 * text, wires the toggle, builds both grid adapters and the empty-state views, then calls
 * showData. showData is public and re-reads the host list on each call, so calling it again
 * refreshes both grids. Tapping a flow or the upgrade button leads to login, plan selection or
 * member purchase depending on the stored token and member tier.
 */
package com.quamerex.cwacer.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**
 * 会员首页面
 */
public class GoldHomeFragment extends Fragment {

    /**
     * Root inflated in onCreateView; every view lookup in this class goes through it, so nothing
     * here may run before onCreateView.
     */
    private View view;
    private ScrollViewWithGridView mGridView;
    private ScrollViewWithGridView gvPrivilege;
    private CommonGridAdapter<FlowsInfo> mGridAdapter;
    private RequestManager mRequestManager;
    /**
     * Staging list for the flow grid, rebuilt from the host on each showData call.
     */
    private List<FlowsInfo> flowList = new ArrayList<FlowsInfo>();
    /**
     * Staging list for the privilege grid, padded in showData so its size is a multiple of three.
     */
    private List<MemberPrivilegesInfo> privilegeList = new ArrayList<MemberPrivilegesInfo>();
    private CommonGridAdapter<MemberPrivilegesInfo> privilegeAdapter;
    private LinearLayout llEmpty;//暂无记录
    private LinearLayout llHave;//已有记录
    /**
     * Set by showDialog and kept so onResume can cancel a prompt still open when the user comes
     * back.
     */
    private Dialog dialog;
    /**
     * tvUp and tvDown are always shown opposite each other by the detail toggle.
     */
    private TextView tvUp,tvDown;
    private ImageView ivAll;
    private boolean isDescMore = false; //套餐详情是否展开 默认收起

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_privilege_fragment, container, false);
        // Glide bound to this fragment, so icon loads follow the fragment's lifecycle.
        mRequestManager = Glide.with(this);
        initDisplay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back, for example from PayMemberActivity, closes any leftover "not a gold member"
        // prompt and drops the reference.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        // Reports a tracking event each time this page becomes visible, not just once.
        TrackingIO.setEvent("HJTab_SY", null);
    }

    private void initDisplay() {
        TextView tvCurr = (TextView) view.findViewById(R.id.tv_member_curr);//当前会员权限大
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_member_desc);//会员说明
        tvUp = (TextView) view.findViewById(R.id.tv_desc_up);
        tvDown = (TextView) view.findViewById(R.id.tv_desc_down);
        ivAll = (ImageView) view.findViewById(R.id.iv_desc_all);

        // No token means not logged in. Otherwise the tier comes from getAppMember: "GOLD", then
        // "DIAMOND", and anything else, empty or null included, gets the ordinary-member text. The
        // isEmpty checks keep a null member from reaching equals.
        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
            tvCurr.setText(Html.fromHtml("普通会员无折扣;"));
            tvDesc.setText(Html.fromHtml("黄金会员可享受 <font color=#fcb908>9折</font> 优惠 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
        } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("GOLD")) {//黄金会员
            tvCurr.setText(Html.fromHtml("尊敬的黄金会员 , 您当前享受 <font color=#fcb908>9折</font> 优惠;"));
            tvDesc.setText(Html.fromHtml("普通会员无折扣 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
        } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("DIAMOND")) {//钻石会员
            tvCurr.setText(Html.fromHtml("尊敬的钻石会员 , 您可享受 <font color=#fcb908>8折</font> 优惠;"));
            tvDesc.setText(Html.fromHtml("普通会员无折扣 , 黄金会员只可享受 <font color=#fcb908>9折</font> 优惠;"));
        } else {
            tvCurr.setText(Html.fromHtml("尊敬的普通会员 , 您当前无折扣优惠;"));//普通会员
            tvDesc.setText(Html.fromHtml("黄金会员可享受 <font color=#fcb908>9折</font> 优惠 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
        }

        //套餐详情展开收起
        view.findViewById(R.id.rl_desc_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isDescMore starts false, so the first tap shows tvUp, hides tvDown and swaps the
                // icon. The next tap restores the collapsed state.
                if(isDescMore) {
                    isDescMore = false;
                    tvUp.setVisibility(View.GONE);
                    tvDown.setVisibility(View.VISIBLE);
                    ivAll.setImageResource(R.drawable.icon_pull);
                }else{
                    isDescMore = true;
                    tvUp.setVisibility(View.VISIBLE);
                    tvDown.setVisibility(View.GONE);
                    ivAll.setImageResource(R.drawable.icon_drop);
                }
            }
        });

        // Order matters: showData uses both adapters and the llEmpty and llHave views, so those
        // three setup calls must come first.
        setFlowGrid();
        setPrivilegeGrid();
        initEmptyData();
        showData();
    }

    private void setFlowGrid() {
        mGridView = (ScrollViewWithGridView) view.findViewById(R.id.home_grid);
        mGridAdapter = new CommonGridAdapter<FlowsInfo>(getActivity(), gvPrivilege, R.layout.home_pay_flow_item, new CommonAdapterCallback<FlowsInfo>() {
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
                llFlow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No token sends the user to login. Only a GOLD member goes on to plan
                        // selection; every other tier, DIAMOND included, gets the purchase prompt.
                        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        } else {
                            if ("GOLD".equals(TCWGlobalConstants.getAppMember())) {
                                startActivity(new Intent(getActivity(), ManagerNewSelectActivity.class)
                                        .putExtra("payinfo", itemInfo).putExtra("couponSize",((HomeActivity)getActivity()).couponSize));
                            } else {
                                showDialog();
                            }
                        }
                    }
                });
                tvFormat.setText(itemInfo.trafficName);
                tvPrice.setText(itemInfo.price + "元");
                tvOriginal.setText(itemInfo.standardPrice + "元");
                // ORs the strike-through into the existing paint flags, so other flags stay set
                // and re-binding a recycled view sets it again harmlessly.
                tvOriginal.getPaint().setFlags(tvOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            }
        });
        mGridView.setAdapter(mGridAdapter);
    }

    private void setPrivilegeGrid() {
        gvPrivilege = (ScrollViewWithGridView) view.findViewById(R.id.home_privilege);
        privilegeAdapter = new CommonGridAdapter<MemberPrivilegesInfo>(getActivity(), mGridView, R.layout.member_vip_item, new CommonAdapterCallback<MemberPrivilegesInfo>() {
            @Override
            public String getId(MemberPrivilegesInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(final MemberPrivilegesInfo itemInfo, int position, View convertView, ViewGroup parent) {

                ImageView ivVIP = (ImageView) convertView.findViewById(R.id.iv_vip);
                TextView tvName = (TextView) convertView.findViewById(R.id.tv_vip_name);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_vip_desc);

                // Items without an iconUrl have their icon hidden instead of loaded.
                if (itemInfo.iconUrl != null) {
                    // The default app icon serves as both placeholder and error image.
                    // DiskCacheStrategy.NONE keeps icons off the disk cache, so they are fetched
                    // again once evicted from memory.
                    mRequestManager
                            .load(itemInfo.iconUrl)
                            .centerCrop()
                            .placeholder(R.drawable.icon_default_app)
                            .error(R.drawable.icon_default_app)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(ivVIP);
                } else ivVIP.setVisibility(View.GONE);

                if (tvName != null)
                    tvName.setText(itemInfo.title);
                else tvName.setText("");
                if (tvDesc != null)
                    tvDesc.setText(itemInfo.detail);
                else tvDesc.setText("");
            }
        });

        gvPrivilege.setAdapter(privilegeAdapter);

        view.findViewById(R.id.tv_goto_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event fires on every tap, before the login check.
                TrackingIO.setEvent("WYSJ_SY", null);
                // A logged-in user goes straight to purchase. Otherwise login is started for a
                // result.
                if (!TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                    startActivity(new Intent(getActivity(), PayMemberActivity.class));
                } else {
                    // REQ_LOGIN marks this login launch; onActivityResult opens the purchase
                    // page only for this code.
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra(LoginActivity.ISLOGIN_RETURN, true), LoginActivity.REQ_LOGIN);
                }
            }
        });
    }

    /**
     * Does nothing while the host's privilegesInfoList is null or has no entry at index 1, leaving
     * both layouts as inflated. Flows and privileges are both read from the entry at index 1.
     */
    public void showData() {
        if (((HomeActivity) getActivity()).privilegesInfoList == null || ((HomeActivity) getActivity()).privilegesInfoList.size() <= 1)
            return;

        // A non-empty flows array shows llHave and fills the flow grid; an empty one shows
        // llEmpty. Both read entry 1 of the host list.
        if (((HomeActivity) getActivity()).privilegesInfoList.get(1).flows.length > 0) {
            llEmpty.setVisibility(View.GONE);
            llHave.setVisibility(View.VISIBLE);
            // The staging list and the adapter are both cleared before adding, so repeated
            // showData calls replace items instead of appending duplicates.
            flowList.clear();
            flowList.addAll(Arrays.asList(((HomeActivity) getActivity()).privilegesInfoList.get(1).flows));
            mGridAdapter.clearItems();
            mGridAdapter.addItems(flowList);
            mGridAdapter.notifyDataSetChanged();
        } else {
            llEmpty.setVisibility(View.VISIBLE);
            llHave.setVisibility(View.GONE);
        }

        privilegeList.clear();
        privilegeList.addAll(Arrays.asList(((HomeActivity) getActivity()).privilegesInfoList.get(1).privileges));
        // 补齐空项，使列表数量为3的倍数
        if (privilegeList.size() % 3 == 1) {
            privilegeList.add(new MemberPrivilegesInfo());
            privilegeList.add(new MemberPrivilegesInfo());
        } else if (privilegeList.size() % 3 == 2) {
            privilegeList.add(new MemberPrivilegesInfo());
        }
        privilegeAdapter.clearItems();
        privilegeAdapter.addItems(privilegeList);
        privilegeAdapter.notifyDataSetChanged();

    }

    /**
     * Must run before showData, which toggles the llHave and llEmpty references set here.
     */
    private void initEmptyData() {
        llHave = (LinearLayout) view.findViewById(R.id.ll_have);
        llEmpty = (LinearLayout) view.findViewById(R.id.ll_empty);
        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        // A fixed prompt listing the regions where the custom data service is offered, with the
        // region names highlighted.
        tvPrompt.setText(Html.fromHtml("定制流量服务目前仅支持<font color=#fcb908>上海</font> 、<font color=#fcb908>广东</font> 、<font color=#fcb908>河北</font> 、<font color=#fcb908>河南</font> 、<font color=#fcb908>山东</font> 、<font color=#fcb908>山西</font> 等地 , 其他地区正在积极对接 , 敬请期待。"));
        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty));
    }

    private void showDialog() {
        // A new Dialog is built on each call and stored in the field, replacing any earlier
        // reference.
        dialog = new Dialog(getActivity(), R.style.CustomDialog);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.dialog_title_content);
        tvTitle.setText("温馨提示");
        tvContent.setText("您还不是黄金会员哦");
        tvContent.setGravity(Gravity.CENTER);
        Button btnMiddle = (Button) dialogView.findViewById(R.id.dialog_btn_middle);
        btnMiddle.setVisibility(View.VISIBLE);
        btnMiddle.setText("去购买");
        btnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the prompt before opening purchase, so it is gone when the user
                // returns.
                dialog.dismiss();
                startActivity(new Intent(getActivity(), PayMemberActivity.class));
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fires only after the login started with REQ_LOGIN ends with RESULT_OK; the user is
        // then taken on to the purchase page.
        if (requestCode == LoginActivity.REQ_LOGIN && resultCode == HomeActivity.RESULT_OK) {
            startActivity(new Intent(getActivity(), PayMemberActivity.class));
        }
    }
}
