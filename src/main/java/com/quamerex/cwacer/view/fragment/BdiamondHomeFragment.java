/*
 * Builds a membership home screen that shows the user's discount tier, a grid of purchasable flow
 * packages and a grid of member privileges, both filled from the hosting HomeActivity's
 * privilegesInfoList. onCreateView inflates the layout and calls initDisplay, which sets the tier
 * text from the stored token and member level, wires both grid adapters, looks up the have/empty
 * containers and then calls showData. Tapping a flow cell sends the user to login, to package
 * selection for DIAMOND members, or to an upgrade dialog held in the dialog field. The upgrade
 * button opens payment directly, or after a successful login that returns through
 * onActivityResult.
 */
package com.quamerex.cwacer.view.fragment;

import android.app.Activity;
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

public class BdiamondHomeFragment extends Fragment {

    private ScrollViewWithGridView mGridView, gvPrivilege;
    private CommonGridAdapter<FlowsInfo> mGridAdapter;
    private CommonGridAdapter<MemberPrivilegesInfo> privilegeAdapter;
    private View view;
    /**
     * Backing list for the flow grid, copied into mGridAdapter by showData; it keeps its old
     * contents whenever showData finds no usable flows.
     */
    private List<FlowsInfo> flowList = new ArrayList<>();
    /**
     * Privileges plus blank padding entries, rebuilt by showData; when no data is available its
     * previous contents are rebound unchanged, and before the first successful fill it is empty.
     */
    private List<MemberPrivilegesInfo> privilegeList = new ArrayList<>();
    /**
     * Upgrade prompt created by showDialog; it stays non-null from the first prompt until the next
     * onResume cancels it and clears the reference.
     */
    private Dialog dialog;
    private RequestManager mRequestManager;
    private TextView tvUp, tvDown;
    private ImageView ivAll;
    /**
     * Toggled by the rl_desc_all click: false shows tvDown with icon_pull, true shows tvUp with
     * icon_drop. The starting visibilities come from the layout, not from this flag.
     */
    private boolean isDescMore = false;
    /**
     * The two alternatives showData switches between, depending on whether the selected entry has
     * any flows.
     */
    private LinearLayout llHave, llEmpty;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_privilege_fragment, container, false);
        // Glide bound to this fragment, so icon loads in the privilege grid follow the fragment's
        // lifecycle.
        mRequestManager = Glide.with(this);

        initDisplay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A prompt still held from showDialog is cancelled and the reference cleared, so coming
        // back to this screen never leaves an old upgrade dialog on top.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        // Records a tracking event each time the tab becomes visible, not just on first creation.
        TrackingIO.setEvent("ZSTab_SY", null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initDisplay() {
        TextView tvCurr = (TextView) view.findViewById(R.id.tv_member_curr);
        TextView tvDesc = (TextView) view.findViewById(R.id.tv_member_desc);
        tvUp = (TextView) view.findViewById(R.id.tv_desc_up);
        tvDown = (TextView) view.findViewById(R.id.tv_desc_down);
        ivAll = (ImageView) view.findViewById(R.id.iv_desc_all);
        // Tier text is chosen in order: no token means a guest, then member level GOLD or DIAMOND;
        // a logged-in user whose level is empty or any other value falls into the last branch.
        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
            tvCurr.setText(Html.fromHtml("普通会员无折扣;"));
            tvDesc.setText(Html.fromHtml("黄金会员可享受 <font color=#fcb908>9折</font> 优惠 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
        } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("GOLD")) {
            tvCurr.setText(Html.fromHtml("尊敬的黄金会员 , 您当前享受 <font color=#fcb908>9折</font> 优惠;"));
            tvDesc.setText(Html.fromHtml("普通会员无折扣 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
        } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("DIAMOND")) {
            tvCurr.setText(Html.fromHtml("尊敬的钻石会员 , 您可享受 <font color=#fcb908>8折</font> 优惠;"));
            tvDesc.setText(Html.fromHtml("普通会员无折扣 , 黄金会员只可享受 <font color=#fcb908>9折</font> 优惠;"));
        } else {
            tvCurr.setText(Html.fromHtml("尊敬的普通会员 , 您当前无折扣优惠;"));
            tvDesc.setText(Html.fromHtml("黄金会员可享受 <font color=#fcb908>9折</font> 优惠 , 钻石会员可享受 <font color=#fcb908>8折</font> 优惠;"));
        }

        view.findViewById(R.id.rl_desc_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDescMore) {
                    isDescMore = false;
                    tvUp.setVisibility(View.GONE);
                    tvDown.setVisibility(View.VISIBLE);
                    ivAll.setImageResource(R.drawable.icon_pull);
                } else {
                    isDescMore = true;
                    tvUp.setVisibility(View.VISIBLE);
                    tvDown.setVisibility(View.GONE);
                    ivAll.setImageResource(R.drawable.icon_drop);
                }
            }
        });

        // Order matters: both adapters must exist and initEmptyData must have found llHave and
        // llEmpty before showData touches them.
        setFlowGrid();
        setPrivilegeGrid();
        initEmptyData();
        showData();
    }

    private void setFlowGrid() {
        mGridView = (ScrollViewWithGridView) view.findViewById(R.id.home_grid);

        mGridAdapter = new CommonGridAdapter<FlowsInfo>(getActivity(), mGridView, R.layout.home_pay_flow_item, new CommonAdapterCallback<FlowsInfo>() {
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

                // Login and membership are checked at click time, not when the cell was drawn, so
                // a login or upgrade after the grid was built takes effect at once.
                llFlow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        } else if ("DIAMOND".equals(TCWGlobalConstants.getAppMember())) {
                            // The cast requires the host to be a HomeActivity, whose couponSize is
                            // passed along with the chosen package.
                            startActivity(new Intent(getActivity(), ManagerNewSelectActivity.class)
                                    .putExtra("payinfo", itemInfo)
                                    .putExtra("couponSize", ((HomeActivity) getActivity()).couponSize)
                            );
                        } else {
                            showDialog();
                        }
                    }
                });

                tvFormat.setText(itemInfo.trafficName);
                tvPrice.setText(itemInfo.price + "元");
                tvOriginal.setText(itemInfo.standardPrice + "元");
                // ORs strike-through into the existing paint flags so other flags are kept,
                // marking the standard price as the undiscounted one next to the actual price.
                tvOriginal.getPaint().setFlags(tvOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        });
        mGridView.setAdapter(mGridAdapter);
    }


    private void setPrivilegeGrid() {
        gvPrivilege = (ScrollViewWithGridView) view.findViewById(R.id.home_privilege);

        privilegeAdapter = new CommonGridAdapter<MemberPrivilegesInfo>(getActivity(), gvPrivilege, R.layout.member_vip_item, new CommonAdapterCallback<MemberPrivilegesInfo>() {
            @Override
            public String getId(MemberPrivilegesInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(final MemberPrivilegesInfo itemInfo, int position, View convertView, ViewGroup parent) {
                ImageView ivVIP = (ImageView) convertView.findViewById(R.id.iv_vip);
                TextView tvName = (TextView) convertView.findViewById(R.id.tv_vip_name);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_vip_desc);

                // Icons load without disk caching and show icon_default_app while loading and on
                // error; an item without iconUrl gets its icon hidden instead.
                if (itemInfo.iconUrl != null) {
                    mRequestManager
                            .load(itemInfo.iconUrl)
                            .centerCrop()
                            .placeholder(R.drawable.icon_default_app)
                            .error(R.drawable.icon_default_app)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(ivVIP);
                } else {
                    ivVIP.setVisibility(View.GONE);
                }

                if (tvName != null) {
                    tvName.setText(itemInfo.title);
                } else {
                    tvName.setText("");
                }

                if (tvDesc != null) {
                    tvDesc.setText(itemInfo.detail);
                } else {
                    tvDesc.setText("");
                }

            }
        });

        gvPrivilege.setAdapter(privilegeAdapter);


        // Logs the upgrade tap; a logged-in user goes straight to payment, while a guest is sent
        // to login with ISLOGIN_RETURN set and request code REQ_LOGIN.
        view.findViewById(R.id.tv_goto_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("WYSJ_SY", null);
                if (!TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                    startActivity(new Intent(getActivity(), PayMemberActivity.class));
                } else {
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra(LoginActivity.ISLOGIN_RETURN, true), LoginActivity.REQ_LOGIN);
                }
            }
        });
    }

    /**
     * Refills both grids from the entry at index 2 of HomeActivity's privilegesInfoList. If that
     * list is null or has no entry at index 2, the privilege grid is rebound with whatever
     * privilegeList already holds, and the flow section keeps its current state.
     */
    public void showData() {
        // Reads the entry at index 2, so the list needs at least three entries; a list of two or
        // fewer skips straight to rebinding the privilege grid.
        if (((HomeActivity) getActivity()).privilegesInfoList != null && ((HomeActivity) getActivity()).privilegesInfoList.size() > 2) {
            // An empty flows array shows llEmpty and leaves flowList and the flow adapter holding
            // whatever items they had before.
            if (((HomeActivity) getActivity()).privilegesInfoList.get(2).flows.length > 0) {
                llEmpty.setVisibility(View.GONE);
                llHave.setVisibility(View.VISIBLE);
                flowList.clear();
                flowList.addAll(Arrays.asList(((HomeActivity) getActivity()).privilegesInfoList.get(2).flows));
                mGridAdapter.clearItems();
                mGridAdapter.addItems(flowList);
                mGridAdapter.notifyDataSetChanged();
            } else {
                llEmpty.setVisibility(View.VISIBLE);
                llHave.setVisibility(View.GONE);
            }
            // Privileges are replaced even when flows were empty, so the privilege grid always
            // reflects the current entry.
            privilegeList.clear();
            privilegeList.addAll(Arrays.asList(((HomeActivity) getActivity()).privilegesInfoList.get(2).privileges));

            //添加空对象充当格子
            if (privilegeList.size() % 3 == 1) {
                privilegeList.add(new MemberPrivilegesInfo());
                privilegeList.add(new MemberPrivilegesInfo());
            } else if (privilegeList.size() % 3 == 2) {
                privilegeList.add(new MemberPrivilegesInfo());

            }
        }
        // Runs on both paths, so with no usable entry the grid is rebuilt from the previous
        // privilegeList, which is empty on the first call.
        privilegeAdapter.clearItems();
        privilegeAdapter.addItems(privilegeList);
        privilegeAdapter.notifyDataSetChanged();
    }

    /**
     * Must run before showData, which toggles the llHave and llEmpty views looked up here.
     */
    private void initEmptyData() {
        llHave = (LinearLayout) view.findViewById(R.id.ll_have);
        llEmpty = (LinearLayout) view.findViewById(R.id.ll_empty);

        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText(Html.fromHtml("定制流量服务目前仅支持<font color=#fcb908>上海</font> 、<font color=#fcb908>广东</font> 、<font color=#fcb908>河北</font> 、<font color=#fcb908>河南</font> 、<font color=#fcb908>山东</font> 、<font color=#fcb908>山西</font> 等地 , 其他地区正在积极对接 , 敬请期待。"));

        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty));
    }

    /**
     * Builds a new Dialog on each call and stores it in dialog; its single button dismisses it and
     * opens PayMemberActivity.
     */
    private void showDialog() {
        dialog = new Dialog(getActivity(), R.style.CustomDialog);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_common, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.dialog_title_content);
        tvTitle.setText("温馨提示");
        tvContent.setText("亲,您还不是钻石会员哦");
        tvContent.setGravity(Gravity.CENTER);

        Button btnMiddle = (Button) dialogView.findViewById(R.id.dialog_btn_middle);
        btnMiddle.setVisibility(View.VISIBLE);
        btnMiddle.setText("去购买");

        btnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // REQ_LOGIN is the login started from the upgrade button.
        if (requestCode == LoginActivity.REQ_LOGIN && resultCode == Activity.RESULT_OK) {
            // Continues the upgrade the guest started before logging in; a cancelled or failed
            // login opens nothing.
            startActivity(new Intent(getActivity(), PayMemberActivity.class));
        }
    }
}
