package com.zendalia.rsdk.report.raw.listener;

import java.util.List;

/**
 * Callbacks for a report sent for a list of package names.
 */
public interface IHjReportListener {
    /**
     * <p>Title: onSuccess</p>
     * <p>Description: 上报成功</p>
     * @param statusCode 预留
     * @param packageNames 服务器返回了上报数据的包名
     */
    public void onSuccess(int statusCode,List<String> packageNames);
    /**
     * Called with the error code and message when the report does not succeed.
     */
    public void onFaild(int errorCode,String errorMessage);
    /**
     * <p>Title: onEmpty</p>
     * <p>Description: 上报包名列表为空</p>
     */
    public void onEmpty();
}
