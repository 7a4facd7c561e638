/*
 * Fetches a daily configuration at most once per day of year and spreads its values over three
 * preference files. process skips the request when the stored send day equals today's day of year.
 * A 200 response with result 0 saves the update switch, the crash-log switch, the clean interval
 * and the app-upload settings, then records today as the send day. Failed requests and error
 * results leave the send day untouched, so the next process call tries again.
 */
package com.zendalia.rsdk.report.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.net.AbstractNetProcessor;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.base.utils.Config;
import com.zendalia.rsdk.sdkdexloader.processor.HjDexUpdateProcessor;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyConfigProcessor extends AbstractNetProcessor {
    private Context context;
    /**
     * Day of year of the last successful fetch; -1 means it has not yet been loaded from
     * preferences.
     */
    private int sendDay = -1;
    private SharedPreferences prefs;

    @Override
    protected AbstractTask createTask() {
        return createNetTask();
    }

    @Override
    public void finish(int code, Object result) {
        handleResponse(code, (String) result);
    }

    public DailyConfigProcessor(Context context) {
        this.context = context;
        prefs =  this.context.getSharedPreferences("hj_app_list_sp_msdk", Context.MODE_PRIVATE);
    }

    protected AbstractNetTask createNetTask() {
        return new StartTimeTask(context);
    }

    @Override
    public void process() {
        // 判断日期是否相同, 不同就上传
        if (needsSendToday()) {
            super.process();
        }
    }

    public void handleResponse(int statusCode, String result) {
        if (statusCode == 200) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                int responseCode = jsonObj.optInt("result");
                if (responseCode == 0) {
                    JSONObject contentObject = jsonObj.optJSONObject("content");
                    // Intervals arrive in seconds and are stored in milliseconds, so 7200 becomes
                    // 7,200,000; a missing field gives 0.
                    long clean_interval = contentObject.optLong("clean_interval");
                    int checkUpdateSwitch = contentObject.optInt("check_update_switch");
                    int crashSwitch = contentObject.optInt("crash_switch");
                    int upapps = contentObject.optInt("up_apps");
                    int upapps_interval = contentObject.optInt("up_apps_interval");
                    SharedPreferences dexPrefs = context.getSharedPreferences(HjDexUpdateProcessor.DEX_LOAD_INFO, Context.MODE_PRIVATE);
                    // Writes into the dex loader's preference file: true only when the switch
                    // equals 1.
                    dexPrefs.edit().putBoolean(HjDexUpdateProcessor.DEX_UPDATE, checkUpdateSwitch == 1).commit();
                    // 记录是否上传错误报告
                    prefs.edit().putInt("is_report_crash_log_swith", crashSwitch).commit();
                    // 记录清除日志的时间间隔（在 hj_settings 中，RawReportProxy 和 InstallReportTask 从那里读取）
                    context.getSharedPreferences(Config.PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putLong("clean_interval", clean_interval * 1000).commit();
                    // 当前时间，只准确到天
                    Calendar c = Calendar.getInstance();
                    // Updating the field as well as preferences lets later needsSendToday calls on
                    // this instance skip without rereading.
                    sendDay = c.get(Calendar.DAY_OF_YEAR);
                    prefs.edit().putInt("up_apps", upapps).commit();
                    prefs.edit().putLong("up_apps_interval", upapps_interval * 1000).commit();
                    prefs.edit().putInt("hj_data_day_send_time", sendDay).commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onError(int code, String errMsg) {
    }

    /**
     * 判断今天是否还未上传（记录的日期与今天不同）
     */
    public boolean needsSendToday() {
        // Loaded once per instance. A missing preference gives 0, which is never a day of year (1
        // to 366), so the first run always fetches.
        if (sendDay == -1) {
            sendDay = prefs.getInt("hj_data_day_send_time", 0);
        }
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_YEAR);
        return sendDay != today;
    }
}
