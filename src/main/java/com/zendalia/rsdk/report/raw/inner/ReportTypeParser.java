/*
 * Stores the report type from a response's content object, then removes the store record for the
 * key this parser was built with, so a parsed response clears the pending entry. Unlike
 * DetailClickParser, it signals a JSON failure with 1 rather than -1.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.rsdk.report.store.ReportStore;
import com.zendalia.rsdk.sdkutils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportTypeParser extends ResponseParser<Integer> {

    private String reportKey;

    public ReportTypeParser(String reportKey) {
        this.reportKey = reportKey;
    }

    @Override
    public Integer parseResponse(Context context, String data) {
        return saveReportType(context, data);
    }

    /**
     * 取出数据然后存起来。
     *
     * @param context 当前运行的 context
     * @param data    json字符串
     * @return 正常为0，异常为1
     */
    public Integer saveReportType(Context context, String data) {
        try {
            JSONObject json = new JSONObject(data);
            int reportType = json.getJSONObject("content").optInt("reportType");
            PreferenceUtils.putInt(context,"reportType",reportType);
            // Reached only when content exists and the report type was saved; after a
            // JSONException the record is kept.
            ReportStore.getInstance(context).deleteByPackage(reportKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

}
