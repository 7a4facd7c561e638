/*
 * Routes download-control broadcasts and package-install broadcasts to HjDownLoadManager.
 * registerReceiver registers one static receiver instance for two filters, and unregisterReceiver
 * removes it. Whether the filter fields are null records whether the receiver is registered, so
 * repeated register calls do nothing. For each broadcast, a new thread looks up the item named by
 * the download_url extra and passes it to the manager method that matches the action.
 */
package com.zendalia.base.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zendalia.base.download.HjDownLoadManager;
import com.zendalia.base.download.HjDownloadItem;

public class HjDownloadReceiver extends BroadcastReceiver{

    private static final String TAG = "HjDownloadReceiver";
    /**
     * One instance is shared by both registrations and by every caller, which lets a single
     * unregisterReceiver call remove it from both filters.
     */
    private static HjDownloadReceiver mReceiver = new HjDownloadReceiver();
    private static IntentFilter mPackageIntentFilter;
    private static IntentFilter mDownloadIntentFilter;

    /**
     * 注册监听安装和下载的广播
     * @param context
     */
    public static synchronized void registerReceiver(Context context){
        try {
            //注册安装广播
            if(mPackageIntentFilter == null) {
                mPackageIntentFilter = new IntentFilter();
                // ACTION_PACKAGE_ADDED intents carry a package: URI, so the filter does not match
                // them without this data scheme.
                mPackageIntentFilter.addDataScheme("package");
                mPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                context.registerReceiver(mReceiver, mPackageIntentFilter);
            }
            //注册下载机制的广播
            if(mDownloadIntentFilter == null){
                mDownloadIntentFilter = new IntentFilter();
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_PUSE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_CONTINUE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_INSTALL);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_OPEN);
                mDownloadIntentFilter.addAction(ACTION_CANCEL_DOWNLOAD);
                // On API 33 and later, the RECEIVER_NOT_EXPORTED flag keeps other apps from
                // delivering these actions to the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(mReceiver, mDownloadIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Only senders holding the app's own signature permission (its notifications) reach it
                    context.registerReceiver(mReceiver, mDownloadIntentFilter,
                            context.getPackageName() + ".permission.HJ_DOWNLOAD", null);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 注销监听的广播
     * @param context
     */
    public static synchronized void unregisterReceiver(Context context){
        try {
            if(mPackageIntentFilter != null) {
                // Clearing both fields lets a later registerReceiver call register both filters
                // again.
                mPackageIntentFilter = null;
                // 注销会同时移除下载广播的监听
                mDownloadIntentFilter = null;
                context.unregisterReceiver(mReceiver);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A broadcast with a null context or intent is ignored.
        if(context == null || intent == null){
            return;
        }
        // The work runs on a new thread, so onReceive returns at once and the manager calls,
        // including the item lookup, do not run on the receiver's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                String downloadUrl = intent.getStringExtra(DOWNLOAD_URL);
                // This lookup runs for every action. A package broadcast has no download_url
                // extra, so the URL passed here is null and the item goes unused in that case.
                HjDownloadItem item = HjDownLoadManager.getInstance(context).getDownloadItem(downloadUrl);
                switch (action){
                    case ACTION_DOWNLOAD_PUSE:
                        HjDownLoadManager.getInstance(context).puseDownload(item);
                        break;
                    case ACTION_DOWNLOAD_CONTINUE:
                        HjDownLoadManager.getInstance(context).download(item);
                        break;
                    case ACTION_DOWNLOAD_INSTALL:
                        HjDownLoadManager.getInstance(context).installApp(item);
                        break;
                    case ACTION_DOWNLOAD_OPEN:
                        HjDownLoadManager.getInstance(context).openApp(item);
                        break;
                    case ACTION_CANCEL_DOWNLOAD:
                        HjDownLoadManager.getInstance(context).cancelDownload(item);
                        break;
                    case Intent.ACTION_PACKAGE_ADDED:
                        // For data package:com.example.app, getSchemeSpecificPart returns
                        // com.example.app, which installedApp then receives.
                        String pkgName = intent.getData().getSchemeSpecificPart();
                        HjDownLoadManager.getInstance(context).installedApp(pkgName);
                        break;
                    // Any action outside the two filters' set is ignored.
                    default:
                        break;
                }
            }
        }).start();
    }

    /**
     * 跟下载功能息息相关的广播
     * 暂停下载
     */
    public static final String ACTION_DOWNLOAD_PUSE
            = "com.base.download.action.ACTION_DOWNLOAD_PUSE";
    /**
     * 继续下载
     */
    public static final String ACTION_DOWNLOAD_CONTINUE
            = "com.base.download.action.ACTION_DOWNLOAD_CONTINUE";
    /**
     * 安装
     */
    public static final String ACTION_DOWNLOAD_INSTALL
            = "com.base.download.action.ACTION_DOWNLOAD_INSTALL";
    /**
     * 打开
     */
    public static final String ACTION_DOWNLOAD_OPEN
            = "com.base.download.action.ACTION_DOWNLOAD_OPEN";
    /**
     * 取消下载
     */
    public static final String ACTION_CANCEL_DOWNLOAD
            = "com.base.download.action.ACTION_CANCEL_DOWNLOAD";
    /**
     * 对应的下载链接
     */
    public static final String DOWNLOAD_URL = "download_url";
}
