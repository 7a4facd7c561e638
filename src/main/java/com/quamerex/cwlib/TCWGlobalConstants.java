package com.quamerex.cwlib;

import com.quamerex.cwacer.BuildConfig;
import com.quamerex.cwlib.data.model.AppInfo;
import com.quamerex.cwlib.httputil.TCWSharedPreferencesUtil;

import java.util.List;

/**
 * Values shared by the whole app. The saved settings live in TCWSharedPreferencesUtil (one file
 * per setting, named like its key); packageList is only held in memory.
 */
public class TCWGlobalConstants {

    /**
     * Sent as header.version in every request.
     */
    public static String ClientVersionName = BuildConfig.VERSION_NAME;

    /**
     * Installed apps that the server knows, filled from the init answer. Null until then.
     */
    public static List<AppInfo> packageList = null;

    /**
     * Base address of the app API, ending in "/". Set by the setting cw.server.
     */
    public static String getServerUrl() {
        return System.getProperty("cw.server", "http://127.0.0.1:8080/api/");
    }

    public static String getToken() {
        return TCWSharedPreferencesUtil.getString("token", "token", null);
    }

    public static void saveToken(String token) {
        TCWSharedPreferencesUtil.setString("token", "token", token);
    }

    /**
     * Member level ("DEFAULT", "GOLD", "DIAMOND"); "" when none is saved.
     */
    public static String getAppMember() {
        return TCWSharedPreferencesUtil.getString("appMember", "appMember", "");
    }

    public static void saveAppMember(String appMember) {
        TCWSharedPreferencesUtil.setString("appMember", "appMember", appMember);
    }

    public static void savePhoneNumber(String phoneNumber) {
        TCWSharedPreferencesUtil.setString("phoneNumber", "phoneNumber", phoneNumber);
    }

    public static void saveSendUDP(boolean sendUDP) {
        TCWSharedPreferencesUtil.setBoolean("sendUDP", "sendUDP", sendUDP);
    }

    public static boolean getBaiduDownload() {
        return TCWSharedPreferencesUtil.getBoolean("baiduDownload", "baiduDownload", false);
    }

    public static void saveBaiduDownload(boolean baiduDownload) {
        TCWSharedPreferencesUtil.setBoolean("baiduDownload", "baiduDownload", baiduDownload);
    }
}
