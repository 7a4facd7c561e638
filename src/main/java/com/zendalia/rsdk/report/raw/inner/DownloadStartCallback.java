/*
 * Continues a download once the download-start report returns. On success the item takes the
 * download address from the server reply. On failure the item keeps the address it already had.
 * Either way the download manager's downloadWithShow starts it, so a failed report never stops the
 * download.
 */
package com.zendalia.rsdk.report.raw.inner;

import com.zendalia.base.download.HjDownLoadManager;
import com.zendalia.base.download.HjDownloadItem;
import com.zendalia.rsdk.report.raw.bean.DownloadBean;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;

class DownloadStartCallback implements IHjDownloadListener {
    final RawReportProxy proxy;

    final HjDownloadItem item;

    DownloadStartCallback(RawReportProxy proxy, HjDownloadItem item) {
        this.proxy = proxy;
        this.item = item;
    }

    @Override
    public void onSuccess(int resultCode, DownloadBean downBean) {
        item.setDownLoadUrl(downBean.getApkUrl());
        HjDownLoadManager.getInstance(proxy.context).downloadWithShow(item);
    }

    @Override
    public void onFaild(int resultCode, String descri, HjDownloadBean hjDownloadBean) {
        HjDownLoadManager.getInstance(proxy.context).downloadWithShow(item);
    }
}
