package com.zendalia.rsdk.sdkutils;

import android.content.Context;

import com.zendalia.base.utils.LogUtils;
import com.zendalia.base.utils.Utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkUtils {

    private static final String TAG = "SdkUtils";

    /** The app's secret key, set by HjReportClient.initWithAppIdAndChannelId. */
    public static String SECRET;

    /** True while an exposure report runs; DownloadStartTask waits for it on another thread. */
    public static volatile boolean isExprosure = false;

    /**
     * The text to sign: the sorted parameters, then the report data.
     */
    public static String buildSign(String data, String sortedParams) {
        return sortedParams + "&reportData=" + data;
    }

    /**
     * The sign: HMAC-SHA256 of the text with SECRET as key, in lower-case hex; "" when it fails.
     */
    public static String getResult(Context context, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA256"));
            return Utils.toHex(mac.doFinal(text.getBytes("UTF-8")), false);
        } catch (Exception e) {
            LogUtils.e(TAG, e);
            return "";
        }
    }
}
