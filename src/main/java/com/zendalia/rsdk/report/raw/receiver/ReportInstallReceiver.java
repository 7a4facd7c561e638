package com.zendalia.rsdk.report.raw.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for installed packages (PACKAGE_ADDED, scheme "package") and sends their install report
 * off the main thread.
 */
public class ReportInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new Thread(new InstallReportRunnable(this, context.getApplicationContext(),
				intent.getData().getSchemeSpecificPart())).start();
	}
}
