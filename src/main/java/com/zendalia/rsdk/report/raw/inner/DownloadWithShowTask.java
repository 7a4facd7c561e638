/*
 * Background job that prepares and starts one download. It converts the bean to a download item,
 * attaches the progress listener, then looks up the time and address recorded for the package. If
 * shouldDownload says a new download-start report is needed, the report runs first and the
 * download follows from its callback. Otherwise the download starts at once, using the recorded
 * address when one was still valid.
 */
package com.zendalia.rsdk.report.raw.inner;

import com.zendalia.base.download.HjDownLoadManager;
import com.zendalia.base.download.HjDownloadItem;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.store.ReportStore;

import java.util.Map;

class DownloadWithShowTask implements Runnable {

    final RawReportProxy proxy;

    final HjDownloadBean bean;

    final AbstractDownloadListener listener;

    DownloadWithShowTask(RawReportProxy proxy, HjDownloadBean bean, AbstractDownloadListener listener) {
        this.proxy = proxy;
        this.bean = bean;
        this.listener = listener;
    }

    @Override
    public void run() {
        HjDownloadItem item = proxy.toDownloadItem(bean);
        //绑定监听
        proxy.bindDownloadListener(listener, bean);
        Map<String, String> infoMap = ReportStore.getInstance(proxy.context).queryTimeAndUrl(bean.getPackageName());
        // 判断是否需要先上报下载开始
        boolean canDown = proxy.shouldDownload(item, true, infoMap);
        if (canDown) {
            proxy.startDownload(item, bean);
        } else {
            HjDownLoadManager.getInstance(proxy.context).downloadWithShow(item);
        }
    }
}
