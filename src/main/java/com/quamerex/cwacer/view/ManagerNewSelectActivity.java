/*
 * Shows the installed apps that a buy/check request marks as eligible, lets the user tick up to a
 * server-given number of them, and passes the ticked ids on to SelectorPayActivity. If
 * TCWGlobalConstants.packageList is still null on create, GetAppService is started and the request
 * waits for a GetAppEvent; otherwise it is sent at once behind a loading dialog. doBuyCheckReq
 * stores the cap in appNum, clears the selection and fills appListAll with installed AppInfo
 * objects whose pname matches a result. Ticks live in appMap keyed by grid position, and each
 * accepted tap calls refreshAppList, which rebuilds selectList from appMap and redraws the grid
 * and the counter. The "完成" action joins the selected ids with '|' and forwards them with the flow
 * info and coupon count taken from the launching intent.
 */
package com.quamerex.cwacer.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.common.CommonAdapterCallback;
import com.quamerex.cwacer.common.CommonGridAdapter;
import com.quamerex.cwacer.event.GetAppEvent;
import com.quamerex.cwacer.service.GetAppService;
import com.quamerex.cwacer.utils.HeaderUtils;
import com.quamerex.cwacer.utils.PackageUtil;
import com.quamerex.cwacer.widget.ScrollViewWithGridView;
import com.quamerex.cwacer.widget.WeiXinLoadingDialog;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.cwlib.data.model.AppMatchResult;
import com.quamerex.cwlib.data.model.FlowsInfo;
import com.quamerex.cwlib.data.request.BuyCheckReq;
import com.quamerex.cwlib.data.response.BuyCheckResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;
import com.quamerex.refreshlib.PullToRefreshBase;
import com.quamerex.refreshlib.PullToRefreshScrollView;
import com.reyun.sdk.TrackingIO;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import okhttp3.Call;

public class ManagerNewSelectActivity extends Activity {
    private TextView tvAppNum;
    private PullToRefreshScrollView mPtrScrollView;
    private CommonGridAdapter<AppInfo> appAdapter;

    private ScrollViewWithGridView gvApp;
    /**
     * Apps matched by the last successful response, in grid order; an index here is the position
     * used as a key in appMap.
     */
    private ArrayList<AppInfo> appListAll = new ArrayList<>();
    /**
     * Checked apps as of the last refreshAppList call; its size is what the selection cap is
     * compared against.
     */
    private ArrayList<AppInfo> selectList = new ArrayList<>();
    /**
     * Position to checked flag; a position never put reads as false.
     */
    private SparseBooleanArray appMap = new SparseBooleanArray();
    private String packages = "";
    /**
     * Server-given selection cap, 0 until the first successful response.
     */
    private int appNum = 0;
    private WeiXinLoadingDialog loadingDialog;
    private LinearLayout cwEmpty;
    /**
     * Both are read from the launching intent in initDisplay and forwarded unchanged to
     * SelectorPayActivity.
     */
    private FlowsInfo myFlowInfo;
    private int couponSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_new_select_activity);
        // Paired with the unregister in onDestroy; EventBus delivers GetAppEvent to
        // onEventMainThread only while registered.
        EventBus.getDefault().register(this);
        initDisplay();
        initEmptyData();
        if (TCWGlobalConstants.packageList == null) {
            startService(new Intent(this, GetAppService.class));
        } else {
            doBuyCheckReq(false);
        }
    }

    /**
     * Passes true, so this first load on the service path shows no loading dialog and only the
     * pull-to-refresh spinner is stopped on completion.
     */
    public void onEventMainThread(GetAppEvent event) {
        doBuyCheckReq(true);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initDisplay() {
        new HeaderUtils(this, "定制应用").setRightText("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingIO.setEvent("WCDZYY", null);
                if (selectList.size() == 0) {
                    Toast.makeText(ManagerNewSelectActivity.this, "请选择要免流的应用", Toast.LENGTH_SHORT).show();
                } else {
                    packages = "";
                    // Joins the ids with '|' and no trailing separator, e.g. two apps with ids 12
                    // and 40 give "12|40".
                    for (int i = 0; i < selectList.size(); i++) {
                        if (i == selectList.size() - 1) {
                            packages = packages + selectList.get(i).id;
                        } else {
                            packages = packages + selectList.get(i).id + "|";
                        }
                    }
                    ManagerNewSelectActivity.this.startActivity(new Intent(ManagerNewSelectActivity.this, SelectorPayActivity.class)
                            .putExtra("payinfo", myFlowInfo).putExtra("packages", packages).putExtra("couponSize", couponSize));
                }

            }
        }).setLeftImage(R.drawable.icon_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read after the header listeners are set, which is fine because the "完成" click reads
        // these fields only when tapped.
        myFlowInfo = (FlowsInfo) getIntent().getSerializableExtra("payinfo");
        couponSize = getIntent().getIntExtra("couponSize", 0);
        // Tapping the header's left area also closes the screen.
        findViewById(R.id.header_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagerNewSelectActivity.this.finish();
            }
        });
        tvAppNum = (TextView) findViewById(R.id.tv_app_num);
        mPtrScrollView = (PullToRefreshScrollView) findViewById(R.id.sv_home);
        mPtrScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Until the installed apps are loaded, onEventMainThread sends the request instead.
                if (TCWGlobalConstants.packageList == null) {
                    mPtrScrollView.onRefreshComplete();
                } else {
                    // Passes true so a pull shows only the pull spinner, not the loading dialog.
                    doBuyCheckReq(true);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });
        setGrid();
    }

    private void initEmptyData() {
        cwEmpty = (LinearLayout) findViewById(R.id.list_empty_img);
        TextView tv = (TextView) findViewById(R.id.tv_record_prompt);
        tv.setText("本机内还没有该类应用哦，快到定制管理页面去下载吧");
        ImageView ivNo = (ImageView) findViewById(R.id.iv_record_no);
        ivNo.setImageDrawable(ManagerNewSelectActivity.this.getResources().getDrawable(R.drawable.icon_app_no));
    }

    private void setGrid() {
        gvApp = (ScrollViewWithGridView) findViewById(R.id.app_grid);
        // Rows are drawn from the adapter's items; the checked state comes from appMap rather than
        // from the row view.
        appAdapter = new CommonGridAdapter<>(this, gvApp, R.layout.manager_select_item, new CommonAdapterCallback<AppInfo>() {
            @Override
            public String getId(AppInfo itemInfo) {
                // No id is supplied for items.
                return null;
            }

            @Override
            public void drawItemView(final AppInfo itemInfo, final int position, View convertView, ViewGroup parent) {
                ImageView ivAppIcon = (ImageView) convertView.findViewById(R.id.iv_app);
                TextView tvAppName = (TextView) convertView.findViewById(R.id.tv_manager_name);
                final CheckBox cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
                Button btnAppOpen = (Button) convertView.findViewById(R.id.btn_app_open);
                RelativeLayout rlApp = (RelativeLayout) convertView.findViewById(R.id.rl_app);
                // The checkbox is stored on the row so its click listener can read the current
                // state from the clicked view.
                rlApp.setTag(R.id.cb_select, cbSelect);
                tvAppName.setText(itemInfo.appName);
                ivAppIcon.setImageDrawable(itemInfo.appIcon);

                // Set on every draw because the row view may be reused for another position.
                cbSelect.setChecked(appMap.get(position));
                // Three cases by member tier: a GOLD member has DIAMOND-level apps locked, a
                // DIAMOND member can select every app, and any other user has GOLD and
                // DIAMOND-level apps locked. A locked row hides its checkbox, shows the button and
                // opens the upgrade dialog when tapped.
                if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("GOLD")) {
                    if (itemInfo.level.equals("DIAMOND")) {
                        cbSelect.setVisibility(View.GONE);
                        btnAppOpen.setVisibility(View.VISIBLE);
                        rlApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog("钻石会员", itemInfo.appName);
                            }
                        });
                        btnAppOpen.setText("钻石会员专属");
                        btnAppOpen.setBackgroundResource(R.drawable.btn_manager_diamond);
                    } else {
                        cbSelect.setVisibility(View.VISIBLE);
                        btnAppOpen.setVisibility(View.INVISIBLE);
                        rlApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox cbSelect = (CheckBox) v.getTag(R.id.cb_select);
                                boolean status = cbSelect.isChecked();
                                // Once the cap is reached, a checked row can still be unchecked,
                                // but an unchecked row is refused with a toast. selectList is only
                                // updated in refreshAppList and cleared on a reload, so it reflects
                                // the previous click.
                                // With appNum 0, every selection is refused.
                                if (selectList.size() == appNum && appMap.get(position)) {
                                    appMap.put(position, false);
                                } else {
                                    if (selectList.size() == appNum && !appMap.get(position)) {
                                        Toast.makeText(ManagerNewSelectActivity.this, "您只能选择" + appNum + "个应用哦", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // Flips the flag relative to what the checkbox shows, then
                                    // refreshAppList redraws it from appMap.
                                    appMap.put(position, !status);
                                }
                                refreshAppList();
                            }
                        });
                    }
                } else if (!TextUtils.isEmpty(TCWGlobalConstants.getAppMember()) && TCWGlobalConstants.getAppMember().equals("DIAMOND")) {
                    cbSelect.setVisibility(View.VISIBLE);
                    btnAppOpen.setVisibility(View.INVISIBLE);
                    rlApp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox cbSelect = (CheckBox) v.getTag(R.id.cb_select);
                            boolean status = cbSelect.isChecked();
                            // Same cap rule as in the GOLD-member branch above.
                            if (selectList.size() == appNum && appMap.get(position)) {
                                appMap.put(position, false);
                            } else {
                                if (selectList.size() == appNum && !appMap.get(position)) {
                                    Toast.makeText(ManagerNewSelectActivity.this, "您只能选择" + appNum + "个应用哦", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                appMap.put(position, !status);
                            }
                            refreshAppList();
                        }
                    });
                } else {
                    if (itemInfo.level.equals("GOLD")) {
                        cbSelect.setVisibility(View.GONE);
                        btnAppOpen.setVisibility(View.VISIBLE);
                        rlApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog("黄金会员", itemInfo.appName);
                            }
                        });
                        btnAppOpen.setText("黄金会员专属");
                        btnAppOpen.setBackgroundResource(R.drawable.btn_manager_gold);
                    } else if (itemInfo.level.equals("DIAMOND")) {
                        cbSelect.setVisibility(View.GONE);
                        btnAppOpen.setVisibility(View.VISIBLE);
                        rlApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog("钻石会员", itemInfo.appName);
                            }
                        });
                        btnAppOpen.setText("钻石会员专属");
                        btnAppOpen.setBackgroundResource(R.drawable.btn_manager_diamond);
                    } else {
                        cbSelect.setVisibility(View.VISIBLE);
                        btnAppOpen.setVisibility(View.INVISIBLE);
                        rlApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same cap rule as in the GOLD-member branch above.
                                CheckBox cbSelect = (CheckBox) v.getTag(R.id.cb_select);
                                boolean status = cbSelect.isChecked();
                                if (selectList.size() == appNum && appMap.get(position)) {
                                    appMap.put(position, false);
                                } else {
                                    if (selectList.size() == appNum && !appMap.get(position)) {
                                        Toast.makeText(ManagerNewSelectActivity.this, "您只能选择" + appNum + "个应用哦", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    appMap.put(position, !status);
                                }
                                refreshAppList();
                            }
                        });
                    }
                }
                // A GOLD-level app names the gold tier in the dialog; any other level names the
                // diamond tier.
                btnAppOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemInfo.level.equals("GOLD")) {
                            showDialog("黄金会员", itemInfo.appName);
                        } else {
                            showDialog("钻石会员", itemInfo.appName);
                        }
                    }
                });
            }
        });
        gvApp.setAdapter(appAdapter);
    }

    /**
     * 查询选中的应用
     */
    private ArrayList<AppInfo> getSelectedApps() {
        ArrayList<AppInfo> selectedList = new ArrayList<>();
        // Only positions inside appListAll are read, so appMap keys beyond its size are ignored.
        for (int i = 0; i < appListAll.size(); i++) {
            if (appMap.get(i)) {
                selectedList.add(appListAll.get(i));
            }
        }
        return selectedList;
    }

    public void refreshAppList() {
        // selectList must be rebuilt before showAppNum so the counter shows the new count.
        selectList.clear();
        selectList.addAll(getSelectedApps());
        appAdapter.notifyDataSetChanged();
        showAppNum();
    }

    private void showDialog(String levelName, String appName) {
        // A new dialog is built on each call; its only action opens PayMemberActivity and then
        // dismisses it.
        final Dialog dialog = new Dialog(ManagerNewSelectActivity.this, R.style.CustomDialog);
        View dialogView = LayoutInflater.from(ManagerNewSelectActivity.this).inflate(R.layout.dialog_common, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_title_tv);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.dialog_title_content);
        tvTitle.setText("温馨提示");
        tvContent.setGravity(Gravity.CENTER);
        tvContent.setText("成为" + levelName + "才可以定制" + appName + "应用哦，快去购买会员吧");
        Button btnMiddle = (Button) dialogView.findViewById(R.id.dialog_btn_middle);
        btnMiddle.setVisibility(View.VISIBLE);
        btnMiddle.setText("立即购买");
        btnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ManagerNewSelectActivity.this, PayMemberActivity.class));
                dialog.dismiss();
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    public void doBuyCheckReq(boolean bRefresh) {
        // On a refresh only the pull spinner is shown, so loadingDialog keeps whatever it held
        // before, possibly null.
        if (!bRefresh) {
            loadingDialog = WeiXinLoadingDialog.show(this);
        }
        // Posts the JSON of a BuyCheckReq built from PackageUtil.getPackagesId() to the
        // "buy/check" path.
        OkHttpUtils.post().url("buy/check").params(new Gson().toJson(new BuyCheckReq(PackageUtil.getPackagesId())))
                .build().execute(new GenericsMyCallback<BuyCheckResp>(new JsonGenericsSerializator()) {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Needed because the dialog is only created when the request is not a refresh.
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                // Stops the pull spinner in both outcomes so it never stays spinning.
                mPtrScrollView.onRefreshComplete();
                Toast.makeText(ManagerNewSelectActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(BuyCheckResp response, int id) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                }
                mPtrScrollView.onRefreshComplete();
                // The body is used only when HomeActivity.headerError returns false; otherwise the
                // list and selection are left as they were.
                if (!HomeActivity.headerError(ManagerNewSelectActivity.this, response)) {
                    appNum = response.body.maxSelectApps;
                    // Selections are keyed by grid position, so a reloaded list starts with none.
                    appMap.clear();
                    selectList.clear();
                    if (response.body.packageResult != null && response.body.packageResult.length > 0) {
                        cwEmpty.setVisibility(View.GONE);
                        mPtrScrollView.setVisibility(View.VISIBLE);
                        // This shows the cleared selection against the new cap.
                        showAppNum();
                        appListAll.clear();
                        // For each result, every installed app with the same pname is added in
                        // result order and gets the result's level written onto the AppInfo object
                        // in packageList itself. An installed app matching two results is added
                        // twice.
                        for (AppMatchResult model : response.body.packageResult) {
                            for (AppInfo appInfo : TCWGlobalConstants.packageList) {
                                if (TextUtils.equals(model.pname, appInfo.pname)) {
                                    appInfo.level = model.level;
                                    appListAll.add(appInfo);
                                }
                            }
                        }
                        // Results may match no installed app, in which case the empty view is
                        // shown instead of the grid.
                        if (appListAll.size() > 0) {
                            cwEmpty.setVisibility(View.GONE);
                            mPtrScrollView.setVisibility(View.VISIBLE);
                            appAdapter.clearItems();
                            appAdapter.addItems(appListAll);
                            appAdapter.notifyDataSetChanged();
                        } else {
                            // Only the visibility changes here, so the adapter keeps its previous
                            // items.
                            cwEmpty.setVisibility(View.VISIBLE);
                            mPtrScrollView.setVisibility(View.GONE);
                        }


                    } else {
                        cwEmpty.setVisibility(View.VISIBLE);
                        mPtrScrollView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void showAppNum() {
        // Shows the current count against the cap, e.g. 2 selected with a cap of 5 reads "… : 2
        // /5".
        tvAppNum.setText(Html.fromHtml("<font color=#333333 size=28px>已选择定制应用 : </font>" +
                "<font color=#ff4c65 size=34px>" + selectList.size() + "</font>" + " <font color=#333333 size=28px>/" + appNum + "</font>"));
    }
}
