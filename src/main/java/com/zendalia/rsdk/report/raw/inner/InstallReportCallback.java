/*
 * Listener attached to each retried install report; both outcomes are ignored, so neither changes
 * anything here.
 */
package com.zendalia.rsdk.report.raw.inner;

import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;

class InstallReportCallback implements IHjReportSuccessListener {

    final InstallReportTask task;

    InstallReportCallback(InstallReportTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(int resultCode) {
    }

    @Override
    public void onFaild(int resultCode, String descri) {
    }
}
