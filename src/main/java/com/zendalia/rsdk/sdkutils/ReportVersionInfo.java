package com.zendalia.rsdk.sdkutils;

/**
 * The app's id and channel, set by HjReportClient.initWithAppIdAndChannelId.
 */
public class ReportVersionInfo {

    public static String APP_ID;

    public static String CHANNEL_ID;
}
