/*
 * Shows one membership tier's purchase options and privileges, and starts payment for the chosen
 * option. newInstance stores the options, privileges and tier name in the arguments, and
 * onCreateView reads them back before initDisplay builds two grids. Tapping an option's check box
 * calls selectPosition, which rebuilds selectionMap and redraws the option grid, and the tapped
 * option is then stored in memberInfo. The pay button reads memberInfo, so nothing can be bought
 * until an option has been tapped. A missing login token sends the user to log in first.
 */
package com.quamerex.cwacer.view.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonGridAdapter;
import com.quamerex.cwacer.view.LoginActivity;
import com.quamerex.cwacer.view.PayMemberActivity;
import com.quamerex.cwacer.view.SelectorPayMemberActivity;
import com.quamerex.cwacer.widget.ScrollViewWithGridView;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.model.MemberInfos;
import com.quamerex.cwlib.data.model.MemberPrivilegesInfo;
import com.reyun.sdk.TrackingIO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemberFragment extends Fragment {

    private View view;
    private ScrollViewWithGridView mGridView;
    /**
     * The tapped option. It stays null until the first tap and is only replaced by a later tap,
     * never cleared. The pay button depends on it, so a null value means no option has been
     * chosen.
     */
    public MemberInfos memberInfo;
    private String memberName;
    private CommonGridAdapter<MemberInfos> mGridAdapter;
    /**
     * The privileges plus any blank filler entries. It is cleared and refilled in initDisplay, so
     * it never keeps entries from an earlier view.
     */
    private ArrayList<MemberPrivilegesInfo> privilegeList = new ArrayList<>();
    private List<MemberInfos> memberList = new ArrayList<>();
    private ScrollViewWithGridView gvVIP;
    private CommonGridAdapter<MemberPrivilegesInfo> vipAdapter;
    private RequestManager mRequestManager;
    /**
     * Maps each option position to whether it is selected. drawItemView reads it for the check box
     * state, and getSelectedMember reads it to find the chosen option.
     */
    private SparseBooleanArray selectionMap;
    private MemberInfos[] memberInfos;
    private MemberPrivilegesInfo[] memberPrivileges;

    /**
     * The arrays and name are kept in the arguments Bundle, so a fragment rebuilt by its empty
     * constructor after the activity is recreated has them too. initDisplay dereferences both
     * arrays without a null check, so callers must pass non-null arrays.
     */
    public static Fragment newInstance(MemberInfos[] memberInfos, MemberPrivilegesInfo[] privilegesInfo, String memberName) {
        Fragment fragment = new MemberFragment();
        Bundle args = new Bundle();
        args.putSerializable("memberInfos", memberInfos);
        // MemberPrivilegesInfo is not Serializable, so the privileges are kept as JSON.
        args.putString("memberPrivileges", new Gson().toJson(privilegesInfo));
        args.putString("memberName", memberName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.member_fragment, container, false);
        // The arguments are read here rather than in onCreate, so every new view, including one
        // after recreation, is rebuilt from the Bundle.
        memberInfos = (MemberInfos[]) getArguments().getSerializable("memberInfos");
        memberPrivileges = new Gson().fromJson(getArguments().getString("memberPrivileges"), MemberPrivilegesInfo[].class);
        memberName = getArguments().getString("memberName");
        // Glide.with(this) ties image loads to this fragment's lifecycle, so pending requests stop
        // when the fragment does.
        mRequestManager = Glide.with(this);
        initDisplay();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracking event is picked by comparing the tier name exactly. Any other name, or
        // null, falls through to the last event.
        if (TextUtils.equals(memberName, "黄金会员")) {
            TrackingIO.setEvent("HJTab_HY", null);
        } else if (TextUtils.equals(memberName, "钻石会员")) {
            TrackingIO.setEvent("ZSTab_HY", null);
        } else {
            TrackingIO.setEvent("PTTab_HY", null);
        }
    }

    private void initDisplay() {
        TextView tvDiscount = (TextView) view.findViewById(R.id.tv_discount);
        // With an empty options array, the discount text keeps whatever the layout set.
        if (memberInfos.length > 0) {
            tvDiscount.setText(memberInfos[0].comment);
        }
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_member_status);
        tvStatus.setText(memberName + "特权");

        // The lists are filled again each time the view is created, so they start empty.
        privilegeList.clear();
        privilegeList.addAll(Arrays.asList(memberPrivileges));
        // Blank entries round the privilege count up to the next multiple of three. For example, 4
        // privileges give 4 % 3 = 1, so two blanks are added to make 6, and 5 privileges give 2,
        // so one blank is added.
        if (privilegeList.size() % 3 == 1) {
            privilegeList.add(new MemberPrivilegesInfo());
            privilegeList.add(new MemberPrivilegesInfo());
        } else if (privilegeList.size() % 3 == 2) {
            privilegeList.add(new MemberPrivilegesInfo());
        }
        mGridView = (ScrollViewWithGridView) view.findViewById(R.id.member_grid);

        // A fresh empty map means every option draws unchecked until the first tap, because get
        // returns false for missing keys.
        selectionMap = new SparseBooleanArray();

        mGridAdapter = new CommonGridAdapter<MemberInfos>(
                this.getActivity()
                , mGridView
                , R.layout.member_pay_item
                , new CommonAdapterCallback<MemberInfos>() {
            @Override
            public String getId(MemberInfos itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(MemberInfos itemInfo, final int position, View convertView, ViewGroup parent) {
                CheckBox cbMember = (CheckBox) convertView.findViewById(R.id.cb_member);
                TextView tvMonth = (TextView) convertView.findViewById(R.id.tv_month);
                TextView tvMemberPrice = (TextView) convertView.findViewById(R.id.tv_member_price);
                TextView tvOriginal = (TextView) convertView.findViewById(R.id.tv_member_original);
                TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_price);

                cbMember.setChecked(selectionMap.get(position));

                // The check box state, set on the line above, picks between the white selected
                // colours with bg_flow_on and the grey unselected colours with bg_flow.
                if (cbMember.isChecked()) {
                    tvMonth.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    tvMemberPrice.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    tvOriginal.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    tvPrice.setTextColor(getResources().getColor(R.color.clr_ffffff));
                    cbMember.setBackgroundResource(R.drawable.bg_flow_on);
                } else {
                    tvMonth.setTextColor(getResources().getColor(R.color.clr_333333));
                    tvMemberPrice.setTextColor(getResources().getColor(R.color.clr_999999));
                    tvOriginal.setTextColor(getResources().getColor(R.color.clr_999999));
                    tvPrice.setTextColor(getResources().getColor(R.color.clr_999999));
                    cbMember.setBackgroundResource(R.drawable.bg_flow);
                }

                // The listener is set on every draw because convertView can be reused for another
                // position. Each draw replaces the old listener with one bound to the current
                // position and item.
                cbMember.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // selectPosition marks only this position as selected, so getSelectedMember
                        // returns this item whenever the position is within memberList.
                        selectPosition(position);
                        if (getSelectedMember() != null) {
                            memberInfo = itemInfo;
                        }
                    }
                });
                tvMonth.setText(itemInfo.name);
                tvMemberPrice.setText(itemInfo.price + "元");
                tvOriginal.setText(itemInfo.standardPrice);
                // This draws the standard price struck through, beside the current price.
                tvOriginal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
        );
        memberList.clear();
        memberList.addAll(Arrays.asList(memberInfos));
        // The items are added before the adapter is attached, so the grid's first layout already
        // has every option.
        mGridAdapter.addItems(memberList);
        mGridView.setAdapter(mGridAdapter);

        gvVIP = (ScrollViewWithGridView) view.findViewById(R.id.vip_grid);
        vipAdapter = new CommonGridAdapter<MemberPrivilegesInfo>(this.getActivity(), mGridView, R.layout.member_vip_item, new CommonAdapterCallback<MemberPrivilegesInfo>() {
            @Override
            public String getId(MemberPrivilegesInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(MemberPrivilegesInfo itemInfo, int position, View convertView, ViewGroup parent) {
                ImageView ivVip = (ImageView) convertView.findViewById(R.id.iv_vip);
                TextView tvName = (TextView) convertView.findViewById(R.id.tv_vip_name);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_vip_desc);
                // Without an icon URL the image view is hidden.
                if (itemInfo.iconUrl != null) {
                    // DiskCacheStrategy.NONE skips the disk cache, so icons are fetched again
                    // whenever they are loaded. The same default icon shows while loading and on
                    // error.
                    mRequestManager.load(itemInfo.iconUrl).centerCrop().placeholder(R.drawable.icon_default_app)
                            .error(R.drawable.icon_default_app).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivVip);
                } else {
                    ivVip.setVisibility(View.GONE);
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
        vipAdapter.addItems(privilegeList);
        gvVIP.setAdapter(vipAdapter);

        // The pay listener is attached last, after both grids exist, and it works on the
        // fragment's current view.
        setPay();

    }


    private void setPay() {
        view.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty token is treated as logged out. That check comes before the selection
                // check, so a logged-out user is sent to log in even with an option chosen.
                if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    // Starts login with request code 1. The result comes back to this fragment
                    // because it was started through the fragment's own startActivityForResult.
                    startActivityForResult(intent, 1);
                } else {
                    if (memberInfo == null) {
                        Toast.makeText(getActivity(), "请选择支付商品", Toast.LENGTH_SHORT).show();
                    } else {
                        TrackingIO.setEvent("GMHYBT_HY", null);
                        Intent intent = new Intent(getActivity(), SelectorPayMemberActivity.class);
                        intent.putExtra("memberInfo", memberInfo);
                        // The host activity must be a PayMemberActivity, or this cast throws. Its
                        // couponSize is passed along with the chosen option.
                        intent.putExtra("couponSize", ((PayMemberActivity) getActivity()).couponSize);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Afterwards the map holds true for at most one index. If the position is outside memberList,
     * every entry is false and getSelectedMember returns null.
     */
    public void selectPosition(int position) {
        if (selectionMap != null) selectionMap.clear();
        // Example: with three options and position 1, the map becomes {0: false, 1: true, 2:
        // false}. With position 5, all three entries are false.
        for (int i = 0; i < memberList.size(); i++) {
            if (i == position) {
                selectionMap.put(i, true);
            } else {
                selectionMap.put(i, false);
            }
        }
        // The redraw makes drawItemView read the new map, so only the tapped check box shows as
        // checked.
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the last selected entry in list order. After selectPosition there is at most one.
     */
    public MemberInfos getSelectedMember() {
        MemberInfos memberInfo = null;
        // Missing keys count as false, so a map that was never filled yields null.
        for (int i = 0; i < memberList.size(); i++) {
            if (selectionMap.get(i)) {
                memberInfo = memberList.get(i);
            }
        }
        return memberInfo;
    }

}
