/*
 * Shows the ordinary tier's privileges in a grid with a button that opens PayMemberActivity.
 * onCreateView inflates the layout and makes the Glide request manager, then initDisplay builds
 * the grid adapter and fills it from the host's privilegesInfoList in showData. The list is padded
 * with blank entries so its size is a multiple of three.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 会员特权: the ordinary tier (index 0) of MemberPrivilegeActivity, twin of GoldFragment (1) and
 * BdiamondFragment (2).
 */
public class OrdinaryFragment extends Fragment {

    private View view;
    private ScrollViewWithGridView gvPrivilege;
    private CommonGridAdapter<MemberPrivilegesInfo> privilegeAdapter;
    private RequestManager mRequestManager;
    private List<MemberPrivilegesInfo> privilegeList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.member_privilege_frament, container, false);
        // Glide is tied to this fragment, so its image loads follow the fragment's lifecycle.
        // drawItemView uses this manager, so it must be set before initDisplay runs.
        mRequestManager = Glide.with(this);
        initDisplay();
        return view;
    }

    private void initDisplay() {
        // The adapter must exist before showData, which fills it; in the other order showData
        // would use a null privilegeAdapter.
        setPrivilegeGrid();
        showData();
    }

    private void setPrivilegeGrid() {
        gvPrivilege = (ScrollViewWithGridView) view.findViewById(R.id.privilege_grid);
        privilegeAdapter = new CommonGridAdapter<>(getActivity(), gvPrivilege, R.layout.member_vip_item, new CommonAdapterCallback<MemberPrivilegesInfo>() {
            @Override
            public String getId(MemberPrivilegesInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(MemberPrivilegesInfo itemInfo, int position, View convertView, ViewGroup parent) {
                ImageView ivVIP = (ImageView) convertView.findViewById(R.id.iv_vip);
                TextView tvName = (TextView) convertView.findViewById(R.id.tv_vip_name);
                TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_vip_desc);
                // An item with no iconUrl gets no load, and its image is hidden instead.
                if (itemInfo.iconUrl != null) {
                    mRequestManager
                            .load(itemInfo.iconUrl)
                            .centerCrop()
                            .placeholder(R.drawable.icon_default_app)//设置占位符（可以是drawable或gif动画），将在下载资源时显示，在资源准备好时被取消。
                            .error(R.drawable.icon_default_app)//设置重试图形（可以是一个drawable或gif），如果请求失败，将永久显示。
                            .diskCacheStrategy(DiskCacheStrategy.NONE).into(ivVIP);//将新加载的资源放在 无任何 磁盘缓存中
                } else {
                    ivVIP.setVisibility(View.GONE);
                }
                tvName.setText(itemInfo.title);
                tvDesc.setText(itemInfo.detail);
            }
        });
        gvPrivilege.setAdapter(privilegeAdapter);
        view.findViewById(R.id.btn_goto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PayMemberActivity.class));
            }
        });
    }

    /**
     * 显示会员特权数据
     */
    public void showData() {

        // The host must be MemberPrivilegeActivity, or this cast throws. The entry at index 0
        // supplies this tab's privileges.
        if (((MemberPrivilegeActivity) getActivity()).privilegesInfoList != null && ((MemberPrivilegeActivity) getActivity()).privilegesInfoList.size() > 0) {
            // Cleared first so that calling showData again replaces the list instead of appending
            // to it.
            privilegeList.clear();
            privilegeList.addAll(Arrays.asList(((MemberPrivilegeActivity) getActivity()).privilegesInfoList.get(0).memberPrivileges));
            // Pads the size up to the next multiple of three with empty MemberPrivilegesInfo
            // objects: 4 items leave 1, so two are added (6); 5 leave 2, so one is added (6); 3 or
            // 6 get none.
            if (privilegeList.size() % 3 == 1) {
                privilegeList.add(new MemberPrivilegesInfo());
                privilegeList.add(new MemberPrivilegesInfo());
            } else if (privilegeList.size() % 3 == 2) {
                privilegeList.add(new MemberPrivilegesInfo());
            }
            // The adapter's items are replaced as a whole, and notifyDataSetChanged makes the grid
            // redraw with the new list.
            privilegeAdapter.clearItems();
            privilegeAdapter.addItems(privilegeList);
            privilegeAdapter.notifyDataSetChanged();
        }
    }

}
