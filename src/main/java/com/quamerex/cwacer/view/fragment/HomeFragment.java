package com.quamerex.cwacer.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.flowcon.service.ICGVpnProxyManager;
import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.event.GetAppEvent;
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.service.GetAppService;
import com.quamerex.cwacer.utils.PackageUtil;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.request.IndexInitReq;
import com.quamerex.cwlib.data.response.IndexInitResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import okhttp3.Call;

/**
 * 首页: loads index/init into HomeActivity's shared fields, shows the tier page of the member's
 * level below, and holds the 免流服务 (directed-traffic VPN) switch that the app manager's
 * "去开启" dialog sends the user to. Must be hosted by HomeActivity.
 */
public class HomeFragment extends Fragment {

    private static final int REQ_VPN = 2;

    private View view;
    private Switch swVpn;
    private TextView tvVpnStatus;

    private BroadcastReceiver vpnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager cannot ask for the VPN consent itself; it hands the system's intent here.
            if (ICGVpnProxyManager.ACTION_VPN_AUTHORIZE.equals(intent.getAction())) {
                startActivityForResult(intent.getParcelableExtra(ICGVpnProxyManager.DATA_VPN_AUTH_INTENT), REQ_VPN);
            }
            showStage();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.home_fragment, container, false);
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter(ICGVpnProxyManager.ACTION_VPN_STAGE);
        filter.addAction(ICGVpnProxyManager.ACTION_VPN_AUTHORIZE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vpnReceiver, filter);
        initDisplay();
        load();
        return view;
    }

    private void initDisplay() {
        tvVpnStatus = (TextView) view.findViewById(R.id.tv_vpn_status);
        swVpn = (Switch) view.findViewById(R.id.sw_vpn);
        // A click listener, not a checked-change one, so that showStage can set the switch
        // without starting or stopping anything.
        swVpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swVpn.isChecked()) {
                    startVpn();
                } else {
                    ICGVpnProxyManager.getInstance().stopAgentVpn();
                    showStage();
                }
            }
        });
        showStage();
    }

    /**
     * The request needs the installed-app list; without it the list is fetched first and the
     * request runs when GetAppEvent arrives.
     */
    private void load() {
        if (TCWGlobalConstants.packageList == null) {
            getActivity().startService(new Intent(getActivity(), GetAppService.class));
        } else {
            doIndexInit();
        }
    }

    /**
     * Orders are loaded on a worker thread, because requestOrdersData waits for the network; the
     * start is then asked for on the main thread.
     */
    private void startVpn() {
        if (!((HomeActivity) getActivity()).hasEffectiveOrder) {
            Toast.makeText(getActivity(), "您当前无定制流量可用", Toast.LENGTH_SHORT).show();
            swVpn.setChecked(false);
            return;
        }
        final String accessToken = TCWGlobalConstants.getToken();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ICGVpnProxyManager.getInstance().requestOrdersData(accessToken);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ICGVpnProxyManager.getInstance().beginAgentVpn();
                        showStage();
                    }
                });
            }
        }).start();
    }

    private void showStage() {
        int stage = ICGVpnProxyManager.getInstance().getManagerStage();
        swVpn.setChecked(stage == ICGVpnProxyManager.FC_STAGE_OPEN);
        if (stage == ICGVpnProxyManager.FC_STAGE_OPEN) {
            tvVpnStatus.setText("免流服务已开启");
        } else if (stage == ICGVpnProxyManager.FC_STAGE_NO_NET) {
            tvVpnStatus.setText("当前无可用网络");
        } else if (stage == ICGVpnProxyManager.FC_STAGE_WIFI) {
            tvVpnStatus.setText("请关闭WiFi后开启免流服务");
        } else {
            tvVpnStatus.setText("免流服务未开启");
        }
    }

    /**
     * 描述：首页信息
     * <p/>
     * 请求地址：index/init
     * <p/>
     * 请求方法：POST
     */
    private void doIndexInit() {
        OkHttpUtils.post().url("index/init").params(new Gson().toJson(new IndexInitReq(PackageUtil.getPackagesId()))).build()
                .execute(new GenericsMyCallback<IndexInitResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(IndexInitResp response, int id) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (HomeActivity.headerError(getActivity(), response)) {
                            return;
                        }
                        // PayFragment, ManagerNewFragment and the tier pages read these fields.
                        HomeActivity home = (HomeActivity) getActivity();
                        home.hasEffectiveOrder = response.body.hasEffectiveOrder;
                        home.privilegesInfoList.clear();
                        if (response.body.noEffectiveOrderInfo != null) {
                            home.couponSize = response.body.noEffectiveOrderInfo.couponSize;
                            if (response.body.noEffectiveOrderInfo.indexInfos != null) {
                                home.privilegesInfoList.addAll(Arrays.asList(response.body.noEffectiveOrderInfo.indexInfos));
                            }
                        }
                        // A bought membership changes the level without a new login.
                        if (response.body.currentVipLevel != null) {
                            TCWGlobalConstants.saveAppMember(response.body.currentVipLevel);
                        }
                        showTier();
                    }
                });
    }

    /**
     * A new tier page each time: it reads the fields above in its onCreateView. Allowing state
     * loss, because a LoginEvent arrives while LoginActivity covers this screen.
     */
    private void showTier() {
        Fragment tier;
        if ("GOLD".equals(TCWGlobalConstants.getAppMember())) {
            tier = new GoldHomeFragment();
        } else if ("DIAMOND".equals(TCWGlobalConstants.getAppMember())) {
            tier = new BdiamondHomeFragment();
        } else {
            tier = new OrdinaryHomeFragment();
        }
        getChildFragmentManager().beginTransaction().replace(R.id.fl_home_tier, tier).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With the consent given, the second call starts the service.
        if (requestCode == REQ_VPN && resultCode == Activity.RESULT_OK) {
            ICGVpnProxyManager.getInstance().beginAgentVpn();
            showStage();
        }
    }

    public void onEventMainThread(LoginEvent event) {
        load();
    }

    public void onEventMainThread(GetAppEvent event) {
        doIndexInit();
        getActivity().stopService(new Intent(getActivity(), GetAppService.class));
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vpnReceiver);
        super.onDestroy();
    }
}
