/*
 * A plain holder whose fields match those HjDownloadItem uses for a download. Only packageName,
 * name and netType have setters here, while downLoadUrl, savePath, description and builder have
 * only getters, so this class gives no way to set those four.
 */
package com.zendalia.rsdk.report.raw.bean;

import android.app.Notification;

/**
 * 下载请求：包名、应用名和允许的网络等级。
 * 地址、保存位置、描述和通知由 SDK 决定（地址来自开始下载上报的返回）。
 */
public class HjDownloadBean {

    private String packageName;
    private String name;
    private int netType;
    private String downLoadUrl;
    private String savePath;
    private String description;
    private Notification.Builder builder;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNetType() {
        return netType;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getDescription() {
        return description;
    }

    public Notification.Builder getBuilder() {
        return builder;
    }
}
