/*
 * Shows the membership purchase tabs, one page for each VipInfos entry returned by the
 * index/members request. The request is built from the installed-package ids. When
 * TCWGlobalConstants.packageList is still null, onCreate starts GetAppService, and the request
 * runs once a GetAppEvent arrives on the main thread; otherwise it runs at once. The activity
 * registers with the default EventBus in onCreate and unregisters in onDestroy, so the event
 * handler only fires while it is alive. The reply fills titleList and fragmentsList in step, then
 * attaches the adapter and shows the tab indicator.
 */
package com.quamerex.cwacer.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.GetAppEvent;
import com.quamerex.cwacer.service.GetAppService;
import com.quamerex.cwacer.utils.PackageUtil;
import com.quamerex.cwacer.view.fragment.MemberFragment;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwacer.widget.vpi.TabPageIndicator;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.VipInfos;
import com.quamerex.cwlib.data.request.IndexMembersReq;
import com.quamerex.cwlib.data.response.IndexMembersResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class PayMemberActivity extends FragmentActivity {
    private ViewPager pager;
    private TabPageIndicator indicator;
    private WeiXinLoadingDialog loadingDialog;
    /**
     * This list is filled together with fragmentsList in onResponse, so index i in both lists
     * belongs to the same VipInfos entry.
     */
    private List<String> titleList = new ArrayList<String>();
    private List<Fragment> fragmentsList = new ArrayList<Fragment>();

    /**
     * Holds the coupon count from the latest successful reply and stays 0 until one arrives.
     */
    public int couponSize ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.pay_member_fragment);
        // Registration happens before the service can be started below, so this activity is
        // already subscribed when a GetAppEvent is posted.
        EventBus.getDefault().register(this);

        initDisplay();

        // With no package list yet, the service is started and doIndexMembersReq waits for
        // onEventMainThread.
        if(TCWGlobalConstants.packageList == null){
            startService(new Intent(PayMemberActivity.this , GetAppService.class));
        }else{
            doIndexMembersReq();
        }

    }

    /**
     * EventBus calls this on the main thread for each GetAppEvent, and each such event sends one
     * more index/members request.
     */
    public void onEventMainThread(GetAppEvent event) {
        doIndexMembersReq();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initDisplay() {
        // 设置标题
        ((TextView) findViewById(R.id.header_title)).setText("购买会员");
        // 返回按钮
        findViewById(R.id.header_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayMemberActivity.this.finish();
            }
        });
        this.pager = (ViewPager)this.findViewById(R.id.pager);
        this.indicator = (TabPageIndicator)this.findViewById(R.id.indicator);
    }


    /*获取会员购买页面的数据*/
    public  void doIndexMembersReq() {
        // The dialog is cancelled in both callbacks, so it closes on failure and on success.
        loadingDialog = WeiXinLoadingDialog.show(PayMemberActivity.this);
        // The request body is the JSON of an IndexMembersReq built from
        // PackageUtil.getPackagesId().
        OkHttpUtils
                .post()
                .url("index/members")
                .params(new Gson().toJson(new IndexMembersReq(PackageUtil.getPackagesId())))
                .build()
                .execute(new GenericsMyCallback<IndexMembersResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        loadingDialog.cancel();
                        Toast.makeText(PayMemberActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(IndexMembersResp response, int id) {
                        loadingDialog.cancel();
                        if (!HomeActivity.headerError(PayMemberActivity.this, response)) {
                            couponSize = response.body.couponSize;
                            // With a null or empty vipInfos array, no adapter is set and the
                            // indicator is not made visible here.
                            if (response.body.vipInfos != null && response.body.vipInfos.length > 0) {
                                for(VipInfos model : response.body.vipInfos){
                                    titleList.add(model.memberName);
                                    // Each tab page is a MemberFragment built from that entry's
                                    // infos, privileges and name.
                                    fragmentsList.add(MemberFragment.newInstance( model.memberInfos , model.memberPrivileges  , model.memberName));
                                }
                                pager.setAdapter(new TabPageIndicatorAdapter(PayMemberActivity.this.getSupportFragmentManager()));
                                indicator.setViewPager(pager);
                                indicator.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }




    /**
     * The adapter reads the activity's lists directly. The count comes from titleList, so
     * fragmentsList must be at least as long.
     */
    class TabPageIndicatorAdapter extends FragmentPagerAdapter {
        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentsList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: a memberName of "vip" shows as "VIP". The uppercasing follows the default
            // locale.
            return titleList.get(position).toUpperCase();
        }

        @Override
        public int getCount() {
            return titleList.size();
        }
    }
}
