/*
 * Shows the cover screen, then after 100 ms runs an upgrade check and an installed-app scan, each
 * posting a JSON body through OkHttpUtils. The upgrade response decides navigation: without a
 * forced upgrade, 3000 ms later tryStartActivity opens GuideActivity on first run or HomeActivity
 * afterwards, while a forced upgrade starts UpdateService with the download URL. The scan collects
 * non-system packages into appAllList and sends their names to "init"; the response keeps those
 * the server lists, storing them in TCWGlobalConstants.packageList along with two saved settings.
 * The two requests run independently of each other.
 */
package com.quamerex.cwacer.view.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.R;
import com.quamerex.cwacer.service.UpdateService;
import com.quamerex.cwacer.view.HomeActivity;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.cwlib.data.model.InitInfo;
import com.quamerex.cwlib.data.request.InitReq;
import com.quamerex.cwlib.data.request.UpgradeReq;
import com.quamerex.cwlib.data.response.InitResp;
import com.quamerex.cwlib.data.response.UpgradeResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.TCWSharedPreferencesUtil;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class SplashActivity extends Activity {
    private boolean bTimeout = false;
    /**
     * Filled by scanInstalledApps before doInitReq sends, then read in the init callback to match
     * server names to local apps.
     */
    ArrayList<AppInfo> appAllList = new ArrayList<AppInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_layout);

        // Both calls run after onCreate has returned, on the main thread's looper, since the
        // Handler is built there.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                upgradeCheck();
                scanInstalledApps();
            }
        }, 100);
    }
    /**
     * bTimeout is set only by the 3000 ms runnable after an upgrade response with no forced
     * upgrade. After a request error, a header error or a forced upgrade, this screen stays shown.
     * A screen already finished, as by a double back press, opens nothing.
     */
    private void tryStartActivity() {
        if (bTimeout && !isFinishing()) {
            Intent intent;
            // The default true means a first launch, with nothing stored yet, goes to the guide.
            if (TCWSharedPreferencesUtil.getBoolean( "isFristEnter", "isFristEnter",true)) {
                intent = new Intent(this, GuideActivity.class);
            } else {
                intent = new Intent(this, HomeActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }
    private long backPressTime = 0;
    @Override
    public void onBackPressed() {
        // Same double-press rule as in GuideActivity: a second press within 2000 ms exits, any
        // other press only shows the toast.
        if (System.currentTimeMillis() - backPressTime > 2000) {
            Toast.makeText(SplashActivity.this, "再次点击退出!", Toast.LENGTH_SHORT).show();
            backPressTime = System.currentTimeMillis();
        } else {
            InitActivity.exit(SplashActivity.this);
        }

    }

    private void upgradeCheck() {
        OkHttpUtils
                .post()
                .url("upgrade")
                .params(new Gson().toJson(new UpgradeReq()))
                .build()
                .execute(new GenericsMyCallback<UpgradeResp>(
                        new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(SplashActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(UpgradeResp response, int id) {
                        if (!HomeActivity.headerError(SplashActivity.this, response)) {
                            //更新功能返回值显示
                            if (response.body != null && response.body.upgrade && response.body.forceUpgrade) {
                                Toast.makeText(SplashActivity.this, "为了更好的用户体验请升级新版本", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(SplashActivity.this, UpdateService.class);
                                // The server's loadUrl is handed to UpdateService under the
                                // "apkUrl" extra.
                                intent.putExtra("apkUrl",response.body.loadUrl);
                                startService(intent);
                            }else {
                                // This second delay, after the response arrives, sets how long the
                                // cover stays before navigating.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        bTimeout = true;
                                        tryStartActivity();
                                    }
                                }, 3000);
                            }
                        }
                    }
                });
    }
    private void scanInstalledApps(){
        List<PackageInfo> packagesList = getPackageManager().getInstalledPackages(0);
        appAllList.clear();
        for(int i = 0;i<packagesList.size();i++){
            PackageInfo packageInfo = packagesList.get(i);
            // Only apps without FLAG_SYSTEM are kept; updated system apps still carry that flag,
            // so they are skipped too.
            if(((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)){
                AppInfo appInfo =new AppInfo();
                appInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                appInfo.pname = packageInfo.packageName;
                appInfo.versionName = packageInfo.versionName;
                appInfo.versionCode = packageInfo.versionCode;
                appInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                appAllList.add(appInfo);
            }
        }
        // Names are joined with "|" and no trailing separator: apps a, b and c give "a|b|c", a
        // single app gives its name alone, and none leaves the string empty.
        String packages = "";
        for(int i=0 ;i<appAllList.size();i++){
            if(i == appAllList.size() - 1){
                packages += appAllList.get(i).pname;
            }else{
                packages += appAllList.get(i).pname + "|";
            }
        }
        doInitReq(packages);
    }

    private void doInitReq(String appPackages){
        OkHttpUtils
                .post()
                .url("init")
                .params(new Gson().toJson(new InitReq(appPackages)))
                .build()
                .execute(new GenericsMyCallback<InitResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(SplashActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onResponse(InitResp response, int id) {
                        // An empty pinfos array, or a missing response or body, leaves the
                        // previous package list and settings untouched.
                        if (response != null && response.body != null && response.body.pinfos.length>0) {
                            List<AppInfo> appList =new ArrayList<>();
                            // Every pair of server entry and local app with equal pname yields one
                            // merged model, with server ids and local label, version and icon;
                            // server names with no local app are dropped, and a name listed twice
                            // by the server yields two models.
                            for(InitInfo cwInfo :response.body.pinfos){
                                for(AppInfo myInfo:appAllList){
                                    if(cwInfo.pname.equals(myInfo.pname)){
                                        AppInfo model =new AppInfo();
                                        model.id = cwInfo.id;
                                        model.pid = cwInfo.pid;
                                        model.pname = cwInfo.pname;
                                        model.appName = myInfo.appName;
                                        model.versionName = myInfo.versionName;
                                        model.versionCode = myInfo.versionCode;
                                        model.appIcon = myInfo.appIcon;
                                        appList.add(model);
                                    }
                                }
                            }
                            // The global list is replaced by a new one holding only this
                            // response's matches, not appended to.
                            TCWGlobalConstants.packageList = null;
                            TCWGlobalConstants.packageList = new ArrayList<>();
                            TCWGlobalConstants.packageList.addAll(appList);
                            // 保存设置
                            TCWGlobalConstants.saveSendUDP(response.body.sendUDP);
                            TCWGlobalConstants.saveBaiduDownload(response.body.baiduDownload);
                        }
                    }
                });
    }
}
