/*
 * Shows a grid of member privileges taken from the third entry of the host activity's privilege
 * list, plus a button that opens PayMemberActivity. onCreateView inflates the layout, creates the
 * Glide RequestManager, builds the grid adapter, and then fills it through showData. The adapter
 * draws each cell from the entries in privilegeList. Blank entries pad the list to a multiple of
 * three so the last grid row is always full. Each resume reports a tracking event.
 */
package com.quamerex.cwacer.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonGridAdapter;
import com.quamerex.cwacer.view.MemberPrivilegeActivity;
import com.quamerex.cwacer.view.PayMemberActivity;
import com.quamerex.cwacer.widget.ScrollViewWithGridView;
import com.quamerex.cwlib.data.model.MemberPrivilegesInfo;
import com.reyun.sdk.TrackingIO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BdiamondFragment extends Fragment {

    private View view;
    /**
     * Rebuilt on every showData call: the real entries, followed by zero to two blank padding
     * entries.
     */
    private List<MemberPrivilegesInfo> privilegeList = new ArrayList<MemberPrivilegesInfo>();
    private ScrollViewWithGridView gvPrivilege;  //会员特权列表
    private CommonGridAdapter<MemberPrivilegesInfo> privilegeAdapter;
    private RequestManager mRequestManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.member_privilege_frament, container, false);
        // Must be set before initDisplay, because drawItemView uses it for every cell with an
        // icon.
        mRequestManager = Glide.with(this);
        initDisplay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first display, with the tag "GMHY_ZS" and no extra
        // data.
        TrackingIO.setEvent("GMHY_ZS", null);
    }

    private void initDisplay() {
        // The grid and adapter must exist before showData, which clears and refills the adapter.
        setPrivilegeGrid();

        showData();
    }
    //会员特权展示
    private void setPrivilegeGrid() {
        gvPrivilege = (ScrollViewWithGridView) view.findViewById(R.id.privilege_grid);
        privilegeAdapter = new CommonGridAdapter<MemberPrivilegesInfo>(getActivity(), gvPrivilege, R.layout.member_vip_item,
                new CommonAdapterCallback<MemberPrivilegesInfo>() {
                    @Override
                    public String getId(MemberPrivilegesInfo itemInfo) {
                        return null;
                    }

                    @Override
                    public void drawItemView(MemberPrivilegesInfo itemInfo, int position, View convertView, ViewGroup parent) {
                        ImageView ivVIP = (ImageView) convertView.findViewById(R.id.iv_vip);
                        TextView tvName = (TextView) convertView.findViewById(R.id.tv_vip_name);
                        TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_vip_desc);

                        // A cell whose item has no iconUrl hides its image view instead of loading
                        // the default icon.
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
                        if (tvName != null)
                            tvName.setText(itemInfo.title);
                        else
                            tvName.setText(""); // 占位

                        if (tvDesc != null)
                            tvDesc.setText(itemInfo.detail);
                        else
                            tvDesc.setText(""); //占位
                    }
                });
        // The grid reads its cells from privilegeAdapter, which showData refills.
        gvPrivilege.setAdapter(privilegeAdapter);


        // The button opens the payment screen and leaves this fragment in place.
        view.findViewById(R.id.btn_goto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PayMemberActivity.class));
            }
        });

    }




    //展示数据
    public void showData() {
        // The host must be a MemberPrivilegeActivity or the cast throws. A null list, or one
        // without a third entry, leaves the grid unchanged. Index 2 is the third entry.
        if (((MemberPrivilegeActivity) getActivity()).privilegesInfoList != null && ((MemberPrivilegeActivity) getActivity()).privilegesInfoList.size() > 2) {
            // Clearing first means repeated calls replace the entries rather than append
            // duplicates.
            privilegeList.clear();
            // memberPrivileges is an array. Arrays.asList wraps it so the entries can be
            // bulk-added into the list.
            privilegeList.addAll(Arrays.asList(((MemberPrivilegeActivity) getActivity()).privilegesInfoList.get(2).memberPrivileges));

            //不足三个也占位
            if (privilegeList.size() % 3 == 1) {
                // Remainder 1 needs two fillers. For example, 4 entries become 6, which gives two
                // full rows of three.
                privilegeList.add(new MemberPrivilegesInfo());
                privilegeList.add(new MemberPrivilegesInfo());
            } else if (privilegeList.size() % 3 == 2) {
                // Remainder 2 needs one filler. For example, 5 entries become 6.
                privilegeList.add(new MemberPrivilegesInfo());
            }

            // The adapter's items are swapped for the padded list and the grid is notified to
            // redraw.
            privilegeAdapter.clearItems();
            privilegeAdapter.addItems(privilegeList);
            privilegeAdapter.notifyDataSetChanged();
        }
    }
}
