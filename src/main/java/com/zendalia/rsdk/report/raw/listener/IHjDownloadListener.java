package com.zendalia.rsdk.report.raw.listener;

import com.zendalia.rsdk.report.raw.bean.DownloadBean;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;

/**
 * Callbacks for the download-start report; a success carries the server's apk data, a failure the
 * request that failed.
 */
public interface IHjDownloadListener {

    public void onSuccess(int statusCode, DownloadBean downloadBean);

    public void onFaild(int errorCode, String errorMessage, HjDownloadBean hjDownloadBean);
}
