/*
 * Listener for the download-success report that ignores both outcomes; neither callback reads the
 * held listener reference.
 */
package com.zendalia.rsdk.report.raw.inner;

import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;

/**
 * 下载成功上报的回调，不做处理
 */

class DownloadSuccessCallback implements IHjReportSuccessListener {

    final AbstractDownloadListener listener;
    DownloadSuccessCallback(AbstractDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(int resultCode) {

    }

    @Override
    public void onFaild(int resultCode, String descri) {
    }
}
