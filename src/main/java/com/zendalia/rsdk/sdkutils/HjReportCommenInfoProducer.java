package com.zendalia.rsdk.sdkutils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * The report SDK's own request parameters (app id, channel id, timestamp), which the sign covers.
 */
public class HjReportCommenInfoProducer {

    private static final HjReportCommenInfoProducer sInstance = new HjReportCommenInfoProducer();

    public static HjReportCommenInfoProducer getInstance(Context context) {
        return sInstance;
    }

    /**
     * @return [0] the parameters, [1] baseUrl with them as its query
     */
    public String[] appendCommonParameter(String baseUrl) {
        String params = "app_id=" + Uri.encode(ReportVersionInfo.APP_ID)
                + "&channel_id=" + Uri.encode(ReportVersionInfo.CHANNEL_ID)
                + "&timestamp=" + System.currentTimeMillis();
        return new String[]{params, baseUrl + "?" + params};
    }

    /**
     * The string the sign starts with: the path of baseUrl, "?", then the parameters sorted.
     */
    public String buildSortParams(String baseUrl, String commonParams) {
        String[] pairs = commonParams.split("&");
        Arrays.sort(pairs);
        return Uri.parse(baseUrl).getPath() + "?" + TextUtils.join("&", pairs);
    }
}
