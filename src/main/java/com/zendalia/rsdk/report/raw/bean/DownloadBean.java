/*
 * A plain holder of four package fields. Only apkUrl can be read back through a getter, and
 * toString lists all four, printing null fields as "null".
 */
package com.zendalia.rsdk.report.raw.bean;

/**
 * 开始下载上报返回的安装包信息
 */
public class DownloadBean {

    private String apkUrl;
    private String apkMd5;
    private String packageName;
    /**
     * A long here, while HjRecommendListBean keeps its version code as a string.
     */
    private long versionCode;

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public String toString() {
        return "DownloadBean{apkUrl=" + apkUrl + ", apkMd5=" + apkMd5 + ", packageName=" + packageName
                + ", versionCode=" + versionCode + "}";
    }
}
