/*
 * Holds one package's report: the package name and its data as JSON text, set and read through
 * plain getters and setters.
 */
package com.zendalia.rsdk.report.raw.bean;

/**
 * 一个包名的上报数据，object 为 {"包名": 数据} 的 JSON 文本
 */
public class ReportBean {

    private String packageName;
    private String object;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }
}
