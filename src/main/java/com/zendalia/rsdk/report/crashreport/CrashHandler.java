/*
 * Installed as the process-wide default handler, it keeps the handler it replaced and forwards
 * every uncaught exception to it after an optional log. On each crash the log step reads an int
 * flag from private shared preferences, which defaults to 0. Only when that flag equals 1 does it
 * log the stack trace wrapped in CommonInfoProducer's common info.
 */
package com.zendalia.rsdk.report.crashreport;

import android.content.Context;
import android.util.Log;

import com.zendalia.base.utils.CommonInfoProducer;
import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.sdkutils.ReportVersionInfo;

/**
 * Catches uncaught exceptions: when the daily config's crash switch is 1 it logs the crash with the
 * device info, then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private final Context mContext;

    private final Thread.UncaughtExceptionHandler mPrevious;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        mContext = context;
        mPrevious = previous;
    }

    public static void install(Context context) {
        // Calling install again wraps the earlier CrashHandler, so each crash then passes through
        // both.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any exception from the preference read or the logging is caught here, so the original
        // exception still reaches mPrevious.
        try {
            if (mContext.getSharedPreferences("hj_app_list_sp_msdk", Context.MODE_PRIVATE)
                    .getInt("is_report_crash_log_swith", 0) == 1) {
                LogUtils.e(TAG, CommonInfoProducer.getInstance(mContext).getCommonInfo("rsdk",
                        Log.getStackTraceString(ex), "1.1.1", ReportVersionInfo.APP_ID,
                        ReportVersionInfo.CHANNEL_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        }
    }
}
