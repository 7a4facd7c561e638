/*
 * Lists the installed apps that a server match reports as covered, and labels each row's button by
 * the app's required member level against the user's token and member level. On view creation it
 * registers with EventBus and builds the header, the list adapter and the empty state. If the
 * shared package list is still null it starts GetAppService, otherwise it runs the match at once;
 * a later GetAppEvent runs the match and stops that service. doAppsInitMatch posts the installed
 * package ids, copies each matched level onto the shared AppInfo objects and refills appListAll,
 * which the row handlers read by position. A row tap launches the app, shows a prompt dialog or
 * shows a toast, depending on the token, the order state, the VPN stage and the label.
 */
package com.quamerex.cwacer.view.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cn21.flowcon.service.ICGVpnProxyManager;
import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonListAdapter;
import com.quamerex.cwacer.event.GetAppEvent;
import com.quamerex.cwacer.event.LoginEvent;
import com.quamerex.cwacer.service.GetAppService;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.utils.PackageUtil;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwacer.view.LoginActivity;
import com.quamerex.cwacer.view.ManagerMoreActivity;
import com.quamerex.cwacer.view.PayMemberActivity;
import com.quamerex.cwacer.widget.ScrollViewWithListView;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.cwlib.data.model.AppMatchResult;
import com.quamerex.cwlib.data.request.AppsInitMatchReq;
import com.quamerex.cwlib.data.response.AppsInitMatchResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshScrollView;
import com.reyun.sdk.TrackingIO;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class ManagerNewFragment extends Fragment {
    private View view;
    /**
     * List nested in the pull-to-refresh scroll view; it is fed by mListAdapter.
     */
    private ScrollViewWithListView mListView;
    private CommonListAdapter<AppInfo> mListAdapter;
    /**
     * Matched apps in server result order. Row click handlers read the package name by adapter
     * position from here, so it must hold the same items in the same order as the adapter.
     */
    private ArrayList<AppInfo> appListAll = new ArrayList<AppInfo>();
    private TextView tvShowNum;
    /**
     * Assigned in initEmptyData; onResponse shows it only when HomeActivity has no effective
     * order.
     */
    private LinearLayout llBuyPrompt;
    private TextView tvDownMore;
    private PullToRefreshScrollView mPtrScrollView;
    /**
     * Set only for a non-refresh match. Both request callbacks cancel it, and onDestroy dismisses
     * it.
     */
    private WeiXinLoadingDialog loadingDialog;
    /**
     * Shown in place of the scroll view when the match yields no installed app.
     */
    private LinearLayout llEmpty;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.manager_new_fragment, container, false);
        // Pairs with the unregister in onDestroy; the two onEventMainThread handlers receive
        // LoginEvent and GetAppEvent on the main thread.
        EventBus.getDefault().register(this);
        // Both init methods must run before any match, because the request callbacks touch
        // mPtrScrollView, llEmpty, llBuyPrompt and tvShowNum.
        initDisplay();
        initEmptyData();
        // 尚无应用列表时先启动服务获取，否则直接匹配
        if (TCWGlobalConstants.packageList == null) {
            getActivity().startService(new Intent(getActivity(), GetAppService.class));
        } else {
            doAppsInitMatch(false);
        }
        return view;
    }

    private void initDisplay() {
        new HeaderUtils(view, "定制管理")
                .setRightText("升级会员", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingIO.setEvent("SJHY", null);
                        startActivity(new Intent(getActivity(), PayMemberActivity.class));
                    }
                });
        //更多app
        tvDownMore = (TextView) view.findViewById(R.id.tv_down_more);
        tvDownMore.setText(Html.fromHtml("没有应用了，看看为您推荐的" + "<font color=#00a4ff><u>热门应用</u></font>" + "吧"));
        tvDownMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("RMYY", null);
                startActivity(new Intent(getActivity(), ManagerMoreActivity.class));
            }
        });
        tvShowNum = (TextView) view.findViewById(R.id.tv_show_num);
        // The hot-apps link under the list appears only when getBaiduDownload is true; the
        // empty-state link in initEmptyData is not gated this way.
        if (TCWGlobalConstants.getBaiduDownload()) {
            tvDownMore.setVisibility(View.VISIBLE);
        } else {
            tvDownMore.setVisibility(View.GONE);
        }

        mPtrScrollView = (PullToRefreshScrollView) view.findViewById(R.id.sv_home);
        // Only pull-down does work; the pull-up handler is empty.
        mPtrScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Same choice as in onCreateView, but it passes true because the refresh indicator
                // already shows progress. Each path ends that indicator through onRefreshComplete
                // in the match callbacks, via GetAppEvent when the list is still missing.
                if (TCWGlobalConstants.packageList == null) {
                    getActivity().startService(new Intent(getActivity(), GetAppService.class));
                } else {
                    doAppsInitMatch(true);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        mListView = (ScrollViewWithListView) view.findViewById(R.id.common_ptrlistview);
        mListAdapter = new CommonListAdapter<>(getActivity(), mListView, R.layout.manager_new_item, new CommonAdapterCallback<AppInfo>() {
            @Override
            public String getId(AppInfo itemInfo) {
                return null;
            }

            @Override
            public void drawItemView(final AppInfo itemInfo, final int position, View convertView, ViewGroup parent) {
                ImageView imgView = (ImageView) convertView.findViewById(R.id.iv_app_pic);
                if (itemInfo.appIcon != null) {
                    imgView.setImageDrawable(itemInfo.appIcon);
                }
                TextView tvAppName = (TextView) convertView.findViewById(R.id.tv_app_name);
                tvAppName.setText(itemInfo.appName);
                final Button btnAppOpen = (Button) convertView.findViewById(R.id.btn_app_open);
                // Labels without a token: GOLD gives the gold label, DIAMOND the diamond label,
                // and any other level the blue "普通会员专属". Labels with a token: a GOLD member sees
                // only DIAMOND apps locked, a DIAMOND member sees every app as "打开应用", and any
                // other member sees GOLD and DIAMOND apps locked. Example: a logged-in GOLD member
                // gets "钻石会员专属" on a DIAMOND app and "打开应用" on a GOLD app.
                if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                    if (itemInfo.level.equals("GOLD")) {
                        btnAppOpen.setText("黄金会员专属");
                        btnAppOpen.setBackgroundResource(R.drawable.btn_manager_gold);
                    } else if (itemInfo.level.equals("DIAMOND")) {
                        btnAppOpen.setText("钻石会员专属");
                        btnAppOpen.setBackgroundResource(R.drawable.btn_manager_diamond);
                    } else {
                        btnAppOpen.setText("普通会员专属");
                        btnAppOpen.setBackgroundResource(R.drawable.btn_manager_blue);
                    }
                } else {
                    if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("GOLD")) {
                        if (itemInfo.level.equals("DIAMOND")) {
                            btnAppOpen.setText("钻石会员专属");
                            btnAppOpen.setBackgroundResource(R.drawable.btn_manager_diamond);
                        } else {
                            btnAppOpen.setText("打开应用");
                            btnAppOpen.setBackgroundResource(R.drawable.btn_manager_blue);
                        }
                    } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("DIAMOND")) {
                        btnAppOpen.setText("打开应用");
                        btnAppOpen.setBackgroundResource(R.drawable.btn_manager_blue);
                    } else {
                        if (itemInfo.level.equals("GOLD")) {
                            btnAppOpen.setText("黄金会员专属");
                            btnAppOpen.setBackgroundResource(R.drawable.btn_manager_gold);
                        } else if (itemInfo.level.equals("DIAMOND")) {
                            btnAppOpen.setText("钻石会员专属");
                            btnAppOpen.setBackgroundResource(R.drawable.btn_manager_diamond);
                        } else {
                            btnAppOpen.setText("打开应用");
                            btnAppOpen.setBackgroundResource(R.drawable.btn_manager_blue);
                        }
                    }
                }

                // The handler compares the button text with "打开应用", so the label set above also
                // acts as the unlocked flag; changing that text changes which branch runs.
                btnAppOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a token every tap goes to login, whatever the label says.
                        if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                            startActivity(new Intent(getActivity(), LoginActivity.class));
                        } else {
                            //无定制流量或未开启vpn时，要弹出提示框
                            if (((HomeActivity) getActivity()).hasEffectiveOrder && btnAppOpen.getText().equals("打开应用") && ICGVpnProxyManager.getInstance().getManagerStage() == ICGVpnProxyManager.FC_STAGE_OPEN) {
                                // Reads appListAll by position rather than itemInfo, so it relies
                                // on the adapter and appListAll staying in step.
                                doStartApplicationWithPackageName(appListAll.get(position).pname);
                            } else if (!((HomeActivity) getActivity()).hasEffectiveOrder && btnAppOpen.getText().equals("打开应用")) {
                                showFlowDialog(position, false);
                            } else if (btnAppOpen.getText().equals("打开应用") && ICGVpnProxyManager.getInstance().getManagerStage() != ICGVpnProxyManager.FC_STAGE_OPEN) {
                                //没打开vpn
                                showFlowDialog(position, true);
                            } else if (itemInfo.level.equals("DEFAULT")) {
                                Toast.makeText(getActivity(), "当前应用为" + btnAppOpen.getText() + " , 登录后默认为普通会员", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), "当前应用为" + btnAppOpen.getText() + " ，赶快去购买吧", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * bRefresh true skips the loading dialog. Pull-to-refresh and GetAppEvent pass true; first
     * load and login pass false. A dialog still shown from an earlier call is cancelled before the
     * new one replaces it, and both callbacks cancel whatever dialog the field holds. Answers that
     * arrive after the fragment left its activity are dropped.
     */
    public void doAppsInitMatch(boolean bRefresh) {
        if (!bRefresh) {
            if (loadingDialog != null) {
                loadingDialog.cancel();
            }
            loadingDialog = WeiXinLoadingDialog.show(getActivity());
        }
        // The request body is the JSON of AppsInitMatchReq, built from
        // PackageUtil.getPackagesId().
        OkHttpUtils
                .post()
                .url("apps/init/match")
                .params(new Gson().toJson(new AppsInitMatchReq(PackageUtil.getPackagesId())))
                .build()
                .execute(new GenericsMyCallback<AppsInitMatchResp>(new JsonGenericsSerializator()) {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // The fragment may have left its activity before the answer arrives;
                        // without this check getActivity() calls below would fail.
                        if (getActivity() == null) {
                            return;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        // Ends any pull-to-refresh indicator whether or not this call came from a
                        // pull.
                        mPtrScrollView.onRefreshComplete();
                        Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(AppsInitMatchResp response, int id) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        mPtrScrollView.onRefreshComplete();
                        // When headerError returns true, the list keeps its previous content; only
                        // the dialog and the refresh indicator have been ended.
                        if(HomeActivity.headerError(getActivity(), response)) {
                            return;
                        }

                        // A null or empty packageResult goes straight to the empty state.
                        if (response.body.packageResult != null && response.body.packageResult.length > 0) {
                            mPtrScrollView.setVisibility(View.VISIBLE);
                            appListAll.clear();
                            // For each server result in order, every installed entry with the same
                            // pname is added. The order therefore follows the server, and
                            // duplicates in either list give duplicate rows. Example: results [b,
                            // a] with installed [a, b, c] give appListAll [b, a], and c is
                            // dropped.
                            for (AppMatchResult model : response.body.packageResult) {
                                for (AppInfo appInfo : TCWGlobalConstants.packageList) {
                                    if (TextUtils.equals(model.pname, appInfo.pname)) {
                                        // Writes the level onto the shared AppInfo object, which
                                        // drawItemView later reads to choose the label.
                                        appInfo.level = model.level;
                                        appListAll.add(appInfo);
                                    }
                                }
                            }
                            // Results that match no installed package also lead to the empty
                            // state.
                            if (appListAll.size() > 0) {
                                mPtrScrollView.setVisibility(View.VISIBLE);
                                llEmpty.setVisibility(View.GONE);
                                // Clearing before adding replaces the rows instead of appending to
                                // the previous match.
                                mListAdapter.clearItems();
                                mListAdapter.addItems(appListAll);
                                mListAdapter.notifyDataSetChanged();
                                // With an effective order, the purchased-apps header shows and the
                                // buy prompt (llBuyPrompt) is hidden. Otherwise the purchasable header
                                // shows along with the buy prompt.
                                if (((HomeActivity) getActivity()).hasEffectiveOrder) {
                                    llBuyPrompt.setVisibility(View.GONE);
                                    // Example: with three matched apps the header reads
                                    // "已购买定制流量的应用 ： 3 款".
                                    tvShowNum.setText(Html.fromHtml("已购买定制流量的应用 ： " + "<font color=#ffa139>" + appListAll.size() + " 款" + "</font>"));
                                } else {
                                    llBuyPrompt.setVisibility(View.VISIBLE);
                                    tvShowNum.setText(Html.fromHtml("可定制的应用 ： " + "<font color=#ffa139>" + appListAll.size() + " 款" + "</font>"));
                                }
                            } else {
                                llEmpty.setVisibility(View.VISIBLE);
                                mPtrScrollView.setVisibility(View.GONE);
                            }
                        } else {
                            llEmpty.setVisibility(View.VISIBLE);
                            mPtrScrollView.setVisibility(View.GONE);
                        }
                        // Runs after every successful, non-header-error response, including the
                        // empty case; the error path does not scroll.
                        mPtrScrollView.getRefreshableView().smoothScrollTo(0, 20);
                    }
                });
    }

    /**
     * 显示打开应用前的提示对话框（未开启免流服务或无定制流量）
     */
    private void showFlowDialog(final int position, boolean serviceOff) {
        // serviceOff true: an order exists but the service is not open (FC_STAGE_OPEN), so "去开启"
        // switches to home tab 0. serviceOff false: no effective order, so "购买流量" goes to tab 1,
        // or to login when there is no token. "继续" launches the app in both cases.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        // The shared dialog_common layout; its cancel button is relabelled "继续" and its confirm
        // button's label and action depend on serviceOff.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.dialog_title_content);
        tvTitle.setText("温馨提示");
        tvContent.setGravity(Gravity.CENTER);
        if (serviceOff) {
            tvContent.setText("您还没有开启免流服务哦，快去首页开启吧");
        } else {
            tvContent.setText("您当前无定制流量可用,如果继续打开将消耗您的正常流量,是否继续?");
        }
        LinearLayout llDialogButtons = (LinearLayout) dialogView.findViewById(R.id.dialog_ll_btn);
        llDialogButtons.setVisibility(View.VISIBLE);
        Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_btn_cancel);
        btnCancel.setText("继续");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("JXBT",null);
                // The app is resolved from appListAll at click time, by the position captured when
                // the dialog was built.
                doStartApplicationWithPackageName(appListAll.get(position).pname);
                dialog.dismiss();
            }
        });
        Button btnSure = (Button) dialogView.findViewById(R.id.dialog_btn_sure);
        if (serviceOff) {
            btnSure.setText("去开启");
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingIO.setEvent("PRE_VPNON",null);
                    ((HomeActivity) getActivity()).showHomeFrag(0);
                    dialog.dismiss();
                }
            });

        } else {
            btnSure.setText("购买流量");
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingIO.setEvent("GMLL",null);
                    if (TextUtils.isEmpty(TCWGlobalConstants.getToken())) {
                        // ISLOGIN_RETURN is set and REQ_LOGIN is the request code, the same call
                        // the buy prompt in initEmptyData makes.
                        startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra(LoginActivity.ISLOGIN_RETURN, true), LoginActivity.REQ_LOGIN);
                    } else {
                        ((HomeActivity) getActivity()).showHomeFrag(1);
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Launches the given package through its launcher activity. A missing package shows a toast
     * and returns. A package with no launcher activity does nothing.
     */
    private void doStartApplicationWithPackageName(String packagename) {

        // 通过包名获取此APP的信息
        PackageInfo packageinfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; the
            // catch leaves packageinfo null, and the next check stops there.
            packageinfo = getActivity().getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(getActivity(), "打开app失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        if (packageinfo == null) {
            return;
        }

        // 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageinfo.packageName);

        // 通过getPackageManager()的queryIntentActivities方法遍历
        List<ResolveInfo> resolveinfoList = getActivity().getPackageManager()
                .queryIntentActivities(resolveIntent, 0);

        // When a package has several launcher activities, only the first one returned is used.
        ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
        if (resolveinfo != null) {
            // packagename = 参数packname
            String packageName = resolveinfo.activityInfo.packageName;
            // 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
            String className = resolveinfo.activityInfo.name;
            // LAUNCHER Intent
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // NEW_TASK starts the app in its own task. RESET_TASK_IF_NEEDED resets that task when
            // it is brought to the front, so the user lands on the app's main screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setComponent(new ComponentName(packageName, className));
            startActivity(intent);
        }
    }

    /**
     * 初始化空页面数据
     */
    private void initEmptyData() {
        // Holds the buy prompt whose visibility onResponse switches by order state.
        llBuyPrompt = (LinearLayout) view.findViewById(R.id.list_empty_img);
        TextView tvPrompt = (TextView) view.findViewById(R.id.tv_record_prompt);
        tvPrompt.setText(Html.fromHtml("购买后可畅玩以下应用" + "  " + "<font color=#ff4c65>" + "<u>立即购买</u>" + "</font>"));
        tvPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingIO.setEvent("LJGM_DZY",null);
                // Without a token this goes to login; otherwise it switches HomeActivity to tab 1.
                if(TextUtils.isEmpty(TCWGlobalConstants.getToken())){
                    // Passes REQ_LOGIN with ISLOGIN_RETURN set, the same call the dialog's
                    // buy button makes.
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class).putExtra(LoginActivity.ISLOGIN_RETURN, true), LoginActivity.REQ_LOGIN);
                } else {
                    ((HomeActivity) getActivity()).showHomeFrag(1);
                }
            }
        });
        llEmpty = (LinearLayout) view.findViewById(R.id.ll_empty);
        TextView tvEmpty = (TextView) view.findViewById(R.id.tv_empty);
        // Same text as tvDownMore, but this link is always clickable.
        tvEmpty.setText(Html.fromHtml("没有应用了，看看为您推荐的" + "<font color=#00a4ff><u>热门应用</u></font>" + "吧"));
        ImageView ivNo = (ImageView) view.findViewById(R.id.iv_empty);
        ivNo.setImageDrawable(getResources().getDrawable(R.drawable.img_empty1));
        tvEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ManagerMoreActivity.class));
            }
        });
    }


    public void onEventMainThread(LoginEvent event) {
        // Login changes the token and member level that drive every row's label, so the match
        // reruns with the loading dialog. Before the app list has arrived, GetAppEvent runs it.
        if (TCWGlobalConstants.packageList != null) {
            doAppsInitMatch(false);
        }
    }

    /**
     * Runs the match without a loading dialog, then stops GetAppService, which onCreateView or a
     * pull-down started while the package list was null.
     */
    public void onEventMainThread(GetAppEvent event) {
        doAppsInitMatch(true);
        getActivity().stopService(new Intent(getActivity(), GetAppService.class));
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
}
