/*
 * For each start request, reads a package name and an app name from the intent and puts them in a
 * download bean. It hands the bean to the report client's downloadItemWithShow together with a
 * listener, which only logs on finish and on stop. Binding is not supported, and a null intent
 * makes the service stop itself without doing any work.
 */
package com.quamerex.cwacer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zendalia.base.download.HjDownloadItem;
import com.zendalia.rsdk.report.HjReportClient;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.inner.AbstractDownloadListener;

public class DownLoadService extends Service {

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
        // A null intent can arrive when the system restarts the service after killing it, and with
        // nothing to act on the service stops itself.
        if (intent == null) {
            stopService(new Intent(this, DownLoadService.class));
            return super.onStartCommand(intent, flags, startId);
        }
        // A missing extra comes back as null, and that null is set on the bean as is.
        String packageName = intent.getStringExtra("PackageName");
        String appName = intent.getStringExtra("AppName");
        HjDownloadBean downloadStatBean = new HjDownloadBean();
        downloadStatBean.setPackageName(packageName);
        downloadStatBean.setNetType(4);
        downloadStatBean.setName(appName);

        // The outcome is reported only through this listener, whose callbacks do nothing apart
        // from the two log lines.
        HjReportClient.getInstance(this).downloadItemWithShow(downloadStatBean, new AbstractDownloadListener() {
            @Override
            public void start(HjDownloadItem hjDownloadItem) {
            }

            @Override
            public void downloading(HjDownloadItem hjDownloadItem) {
            }

            @Override
            public void finish(HjDownloadItem hjDownloadItem) {
                Log.e("fza", "finish");
            }

            @Override
            public void error(HjDownloadItem hjDownloadItem, int i, String s) {
            }

            @Override
            public void installed(HjDownloadItem hjDownloadItem) {
            }

            @Override
            public void stop(HjDownloadItem hjDownloadItem) {
                Log.e("fza", "stop");
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
