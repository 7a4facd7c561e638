/*
 * On each start, lists installed non-system apps and sends their package names to the server's
 * init endpoint. The local scan is kept in appAllList and read again by the asynchronous response
 * callback. That callback keeps only the apps the reply also names and merges server ids with
 * local labels, versions and icons. It then replaces TCWGlobalConstants.packageList, stores two
 * server settings and posts a GetAppEvent, so results reach the rest of the app only through that
 * shared state and the event bus.
 */
package com.quamerex.cwacer.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.widget.Toast;

import com.google.gson.Gson;
import com.quamerex.cwacer.event.GetAppEvent;
import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.JsonGenericsSerializator;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.cwlib.data.model.InitInfo;
import com.quamerex.cwlib.data.request.InitReq;
import com.quamerex.cwlib.data.response.InitResp;
import com.quamerex.cwlib.httputil.OkHttpUtils;
import com.quamerex.cwlib.httputil.callback.GenericsMyCallback;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 *
 * @Description:获取应用
 */
public class GetAppService extends Service {

    /**
     * getApp fills this list and the response callback reads it later. A new start clears and
     * refills it, so a callback still pending at that point matches against the newer scan.
     */
    ArrayList<AppInfo> appAllList = new ArrayList<AppInfo>();

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        getApp();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Scans installed packages on the calling thread and loads each label and icon. It then joins
     * the package names and sends the request.
     */
    private void getApp() {
        List<PackageInfo> packagesList = getPackageManager().getInstalledPackages(0);
        appAllList.clear();
        for (int i = 0; i < packagesList.size(); i++) {
            PackageInfo packageInfo = packagesList.get(i);

            // Skips apps flagged as part of the system image; updated system apps still carry this
            // flag, so they are skipped as well.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                AppInfo tmpInfo = new AppInfo();
                tmpInfo.appName = packageInfo.applicationInfo.loadLabel(
                        getPackageManager()).toString();
                tmpInfo.pname = packageInfo.packageName;
                tmpInfo.versionName = packageInfo.versionName;
                tmpInfo.versionCode = packageInfo.versionCode;
                tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());

                appAllList.add(tmpInfo);

            }


        }
        String packages = "";
        // Joins the names with "|" and no trailing separator, so a, b, c gives "a|b|c".
        for (int i = 0; i < appAllList.size(); i++) {
            if (i == appAllList.size() - 1) {
                packages = packages + appAllList.get(i).pname;
            } else {
                packages = packages + appAllList.get(i).pname + "|";
            }
        }
        doInitReq(packages);
    }

    /**
     * The request body is the Gson JSON of an InitReq built from the joined names, posted to
     * "init".
     */
    private void doInitReq(final String appPackages) {
        OkHttpUtils.post()
                .url("init")
                .params(new Gson().toJson(new InitReq(appPackages)))
                .build()
                .execute(new GenericsMyCallback<InitResp>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Toast.makeText(GetAppService.this, "请求失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(InitResp response, int id) {
                        // A null response or body skips every update, leaving the earlier list and
                        // settings in place.
                        if (response != null && response.body != null) {
                            List<AppInfo> appList = new ArrayList<>();
                            // The result follows the server's order. Installed package names are
                            // distinct, so each server entry matches at most one local app, and
                            // server entries with no local match are dropped.
                            for (InitInfo cwInfo : response.body.pinfos) {//游戏列表
                                for (AppInfo myInfo : appAllList) {//手机里的所有应用
                                    if (cwInfo.pname.equals(myInfo.pname)) {
                                        //以提供游戏的包名为源，将当前手机中的pname和appName做一个替换
                                        AppInfo model = new AppInfo();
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
                            // The list is replaced by a fresh one holding only the matched apps,
                            // so entries from an earlier response do not remain.
                            TCWGlobalConstants.packageList = null;
                            TCWGlobalConstants.packageList = new ArrayList<>();
                            TCWGlobalConstants.packageList.addAll(appList);
                            TCWGlobalConstants.saveSendUDP(response.body.sendUDP);
                            TCWGlobalConstants.saveBaiduDownload(response.body.baiduDownload);
                            // The event is posted only after the shared list and settings are
                            // saved, so subscribers read the new data.
                            EventBus.getDefault().post(new GetAppEvent());//通知更新应用列表
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {


        super.onDestroy();
    }
}
