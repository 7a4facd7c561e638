/*
 * Parses the response to a detail-click request and keeps what it returns. The report type goes to
 * preferences, and the report data for one package goes into the shared HjReportClient map.
 * DetailClickTask later reads that map entry to build its request body. DetailClickProcessor calls
 * parseResponse only after the response's result code has read as 0.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.HjReportClient;
import com.zendalia.rsdk.sdkutils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailClickParser extends ResponseParser<Integer> {

    private String packageName;

    public DetailClickParser(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public Integer parseResponse(Context context, String data) {
        return saveReportData(context, data);
    }

    /**
     * 取出数据然后存起来。
     *
     * @param context 当前运行的 context
     * @param data    json字符串
     * @return 正常为0，异常为-1
     */
    public Integer saveReportData(Context context, String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject contentJson = json.optJSONObject("content");
            JSONObject reportDataJson = contentJson.optJSONObject("reportData");
            int reportType = contentJson.optInt("reportType");
            PreferenceUtils.putInt(context,"reportType",reportType);
            // The lookup key is the package name this parser was built with, and whatever value
            // comes back is stored, so a later containsKey check for that package succeeds.
            String reportData = reportDataJson.optString(packageName);
            LogUtils.d("HjReportDetailClickParser", "key: " + packageName + ",value" + reportData);
            // Replaces any earlier entry for the same package.
            HjReportClient.map.put(packageName, reportData);
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException; DetailClickProcessor turns this -1 into a data-parse
        // failure callback.
        return -1;
    }

}
