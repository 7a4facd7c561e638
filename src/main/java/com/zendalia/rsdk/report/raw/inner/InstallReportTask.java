/*
 * Background job started from init that sends an install report for each pending record in the
 * report store, then deletes expired records. The expiry uses clean_interval from the settings
 * preferences, which DailyConfigProcessor stores in milliseconds. It defaults to two hours,
 * 7,200,000 ms, before any configuration has arrived.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.base.utils.Config;
import com.zendalia.rsdk.report.raw.bean.ReportBean;
import com.zendalia.rsdk.report.store.ReportStore;

import java.util.List;

class InstallReportTask implements Runnable {

    final RawReportProxy proxy;

    InstallReportTask(RawReportProxy proxy) {
        this.proxy = proxy;
    }


    @Override
    public void run() {

        List<ReportBean> pendingReports = ReportStore.getInstance(proxy.context).getPendingReports();

        if (pendingReports != null) {
            for (ReportBean info : pendingReports) {
                proxy.reportInstall(info.getPackageName(), new InstallReportCallback(this));
            }
        }
        //按清理间隔清理上报记录
        long expirationtime = proxy.context
                .getSharedPreferences(Config.PREFERENCE_NAME,
                        Context.MODE_PRIVATE).getLong("clean_interval", 2 * 60 * 60 * 1000);
        // The interval is passed as a decimal string, for example "7200000".
        ReportStore.getInstance(proxy.context).deleteExpired(expirationtime + "");
    }

}
