/*
 * Adapts the download manager's state callbacks to a smaller set of abstract hooks that subclasses
 * implement. Most events are forwarded one to one, and onOpened and onDownloadState do nothing. On
 * completion it first sends a download-success report for the item's package through the report
 * client, then calls finish. The stored context must be set before a download completes, because
 * onDownloaded passes it to both getPackageName and the report client.
 * RawReportProxy.bindDownloadListener sets the context and package name before it registers the
 * listener.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;

import com.zendalia.base.download.HjDownloadItem;
import com.zendalia.base.download.listener.HjDownloadStateListener;
import com.zendalia.rsdk.report.HjReportClient;

public abstract class AbstractDownloadListener implements HjDownloadStateListener {

    /**
     * Application context supplied by bindDownloadListener and read in onDownloaded.
     */
    private Context mContext;

    /**
     * Package name of the bean being downloaded, set by bindDownloadListener.
     */
    private String mPackageName;

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;

    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public abstract void downloading(HjDownloadItem downloadItem);

    public abstract void start(HjDownloadItem downloaditem);

    public abstract void finish(HjDownloadItem downloaditem);

    public abstract void stop(HjDownloadItem downloaditem);

    public abstract void error(HjDownloadItem downloaditem, int statusCode, String errorText);

    public abstract void installed(HjDownloadItem downloaditem);

    @Override
    public void onDownloadError(HjDownloadItem item, int resultCode, String descri) {
        error(item, resultCode, descri);

    }

    @Override
    public void onDownloadStart(HjDownloadItem item) {
        start(item);
    }

    @Override
    public void onDownloading(HjDownloadItem item) {
        downloading(item);
    }

    @Override
    public void onDownloaded(HjDownloadItem item) {
        // When the item yields no package name, neither the success report nor finish happens, so
        // subclasses get no completion hook for that item.
        if (item.getPackageName(mContext) != null) {
            HjReportClient.getInstance(mContext).reportDownloadSuccess(item.getPackageName(mContext), new DownloadSuccessCallback(this));
            finish(item);
        }

    }


    @Override
    public void onInstalled(HjDownloadItem item) {
        installed(item);
    }

    @Override
    public void onOpened(HjDownloadItem item) {

    }

    @Override
    public void onDownloadStop(HjDownloadItem item) {
        stop(item);
    }

    @Override
    public void onDownloadState(String trackerUrl) {

    }

}
