/*
 * Describes one recommended app with thirteen string fields, among them ones holding numbers such
 * as size, download count, version code and time, so nothing is parsed here. Every field has a
 * setter, but only category, icon_url, name and packageName have getters, so the others can be
 * written but not read back through this class.
 */
package com.zendalia.rsdk.report.raw.bean;

/**
 * 推荐列表中的一个应用
 */
public class HjRecommendListBean {

    /**
     * MD5 of the package file as text, like DownloadBean's apkMd5.
     */
    private String apk_md5;
    private String apk_size;
    private String apk_url;
    private String category;
    private String download_cnt;
    private String icon_url;
    private String mtime;
    private String name;
    private String packageName;
    private String type;
    private String update_info;
    /**
     * Text here, while DownloadBean holds its version code as a long, so a comparison between the
     * two needs parsing.
     */
    private String version_code;
    private String version_name;

    public void setApk_md5(String apk_md5) {
        this.apk_md5 = apk_md5;
    }

    public void setApk_size(String apk_size) {
        this.apk_size = apk_size;
    }

    public void setApk_url(String apk_url) {
        this.apk_url = apk_url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDownload_cnt(String download_cnt) {
        this.download_cnt = download_cnt;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setMtime(String mtime) {
        this.mtime = mtime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdate_info(String update_info) {
        this.update_info = update_info;
    }

    public void setVersion_code(String version_code) {
        this.version_code = version_code;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }
}
