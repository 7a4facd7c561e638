/*
 * A success deletes the stored report for the runnable's package. A failure does nothing, so the
 * data stays stored and is sent again the next time the runnable runs.
 */
package com.zendalia.rsdk.report.raw.receiver;

import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.store.ReportStore;

class InstallReportListener implements IHjReportSuccessListener{

	final InstallReportRunnable installTask;
	
	InstallReportListener(InstallReportRunnable installTask) {
		this.installTask = installTask;
	}
	
	@Override
	public void onFaild(int errorCode, String errorMessage) {
	}
	
	@Override
	public void onSuccess(int statusCode) {
		
		//成功则删除该包名的本地上报数据
		ReportStore.getInstance(installTask.context).deleteByPackage(installTask.packageName);
	}

}
