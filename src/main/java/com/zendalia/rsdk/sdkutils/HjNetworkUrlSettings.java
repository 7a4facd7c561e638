package com.zendalia.rsdk.sdkutils;

/**
 * Addresses of the report server's endpoints. The server comes from the system property
 * cw.report.server; load() reads it at each SDK start (DexManager.runTasks), before any request.
 */
public class HjNetworkUrlSettings {

    private static final String DEFAULT_SERVER = "http://localhost/report/";

    public static String APPS;
    public static String EXPOSURE;
    public static String DOWNLOAD_START;
    public static String DOWNLOAD_SUCCESS;
    public static String INSTALL;
    public static String DETAILCLICK;
    public static String ACTIVE;

    public static void load() {
        String server = System.getProperty("cw.report.server", DEFAULT_SERVER);
        APPS = server + "apps";
        EXPOSURE = server + "exposure";
        DOWNLOAD_START = server + "download/start";
        DOWNLOAD_SUCCESS = server + "download/success";
        INSTALL = server + "install";
        DETAILCLICK = server + "detailclick";
        ACTIVE = server + "active";
    }
}
