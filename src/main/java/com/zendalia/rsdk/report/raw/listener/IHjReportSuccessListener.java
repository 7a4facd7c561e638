package com.zendalia.rsdk.report.raw.listener;

/**
 * Callbacks for a report sent for one package.
 */
public interface IHjReportSuccessListener {

    public void onSuccess(int statusCode);

    public void onFaild(int errorCode, String errorMessage);
}
