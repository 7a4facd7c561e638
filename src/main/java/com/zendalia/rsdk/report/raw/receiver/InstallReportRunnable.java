/*
 * Reports an app install only while the local report store still holds data for that package. The
 * call passes an InstallReportListener that deletes that data once the report succeeds. When
 * nothing is stored, run does nothing.
 */
package com.zendalia.rsdk.report.raw.receiver;

import android.content.Context;

import com.zendalia.rsdk.report.HjReportClient;
import com.zendalia.rsdk.report.store.ReportStore;

class InstallReportRunnable implements Runnable{

	final ReportInstallReceiver receiver;
	final Context context;
	final String packageName;
	
	InstallReportRunnable(ReportInstallReceiver receiver,Context context,String packageName) {
		this.receiver = receiver;
		this.context = context;
		this.packageName = packageName;
	}
	
	@Override
	public void run() {
		//先检查本地是否有该包名的数据
		if(ReportStore.getInstance(context).queryReport(packageName) != null){
			//有数据，则进行上报
			HjReportClient.getInstance(context).reportInstall(packageName, new InstallReportListener(this));
		}
		
	}

}
