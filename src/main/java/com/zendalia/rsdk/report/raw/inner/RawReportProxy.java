/*
 * Entry point implementing HjSDKInterface. Each report method builds a new processor for one
 * request, gives it the caller's listener and, in every method except requestRecommendList, the
 * shared task manager, then calls process. init replaces the context with the application context
 * and starts a background pass that retries pending install reports. The download-with-dialog path
 * runs on a new thread through DownloadWithShowTask. That task uses the package-private helpers
 * here to bind the progress listener, decide from the stored time and address whether to report
 * the download start first, and then start the download.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.HjTaskManager;
import com.zendalia.base.download.HjDownLoadManager;
import com.zendalia.base.download.HjDownloadItem;
import com.zendalia.base.utils.Config;
import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.raw.listener.IHjRequestRecommendListListener;
import com.zendalia.rsdk.sdkdexloader.HjSDKInterface;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.util.HashSet;
import java.util.Map;

public class RawReportProxy implements HjSDKInterface {
    /**
     * Set to the application context in both the constructor and init; the package's tasks and
     * callbacks read it directly.
     */
    Context context = null;
    /**
     * Created lazily and shared by the report processors; volatile so the double-checked creation
     * in getTaskManager publishes a fully built manager to other threads.
     */
    private volatile HjTaskManager taskManager = null;
    public RawReportProxy(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onRelase() {
        LogUtils.d("HjRawReportTransactionProxy", "#########HjMonitorProxyRelease###########");
    }

    @Override
    public void init(Context context) {

        LogUtils.d("HjRawReportTransactionProxy", "#########init###########");
        this.context = context.getApplicationContext();

        startInstallReports();
    }

    private HjTaskManager getTaskManager() {
        if (taskManager == null) {
            // Locks on the class object, so creation is serialized across all proxy instances even
            // though each keeps its own manager.
            synchronized (RawReportProxy.class) {
                if (taskManager == null) {
                    taskManager = new HjTaskManager(context, HjTaskManager.MOD_NORMAL);
                }
            }
        }
        return taskManager;
    }

    /**
     * @param pkgs     上传包名集合
     * @param listener 接口回调
     * @Description 上传列表曝光
     */
    @Override
    public void reportExposure(HashSet<String> pkgs, IHjReportListener listener) {
        LogUtils.d("HjRawReportTransactionProxy", "reportExposure");
        // Sets a static flag in SdkUtils before the exposure processor runs.
        SdkUtils.isExprosure = true;
        ExposureProcessor processor = new ExposureProcessor(context, pkgs);
        processor.setTaskManager(getTaskManager());
        processor.setListener(listener);
        processor.process();
    }

    /**
     * @param downloadBean 上传下载开始数据
     * @param listener     接口回调
     * @Description 上传下载开始
     */
    @Override
    public void reportDownloadStart(HjDownloadBean downloadBean, IHjDownloadListener listener) {
        LogUtils.d("HjRawReportTransactionProxy", "reportDownloadStart");
        DownloadReportProcessor processor = new DownloadReportProcessor(context, downloadBean);
        processor.setTaskManager(getTaskManager());
        processor.setListener(listener);
        processor.process();
    }


    /**
     * @param packageName 包名
     * @param listener    接口回调
     * @Description 上传下载成功
     */
    @Override
    public void reportDownloadSuccess(String packageName, IHjReportSuccessListener listener) {
        LogUtils.d("HjRawReportTransactionProxy", "reportDownloadSuccess");
        DownloadSuccessProcessor processor = new DownloadSuccessProcessor(context, packageName);
        processor.setTaskManager(getTaskManager());
        processor.setListener(listener);
        processor.process();
    }


    /**
     * @param packageName 包名
     * @param listener    接口回调
     * @Description 上传安装成功
     */
    @Override
    public void reportInstall(String packageName, IHjReportSuccessListener listener) {
        LogUtils.d("HjRawReportTransactionProxy", "reportInstall");
        InstallProcessor processor = new InstallProcessor(context, packageName);
        processor.setTaskManager(getTaskManager());
        processor.setListener(listener);
        processor.process();
    }

    @Override
    public void reportDetailClick(String packageName, IHjReportSuccessListener listener) {
        LogUtils.d("HjRawReportTransactionProxy", "reportDetailClick");
        DetailClickProcessor processor = new DetailClickProcessor(context, packageName);
        processor.setTaskManager(getTaskManager());
        processor.setListener(listener);
        processor.process();
    }

    @Override
    public void requestRecommendList(int pageNumber, IHjRequestRecommendListListener listener) {
        LogUtils.d("HjRawReportTransactionProxy", "requestRecommendList");
        // Unlike the other report methods, this processor is given no task manager.
        RecommendListProcessor processor = new RecommendListProcessor(pageNumber, context);
        processor.setListener(listener);
        processor.process();
    }


    /**
     * @param hjDownloadBean 下载实体类
     * @param listener       进度监听
     * @Description 下载自带弹窗
     */
    @Override
    public void downloadItemWithShow(HjDownloadBean hjDownloadBean,
                                     AbstractDownloadListener listener) {
        LogUtils.d("HjRawReportTransactionProxy", "downloadItemWithShow");
        // A bean without a package name is dropped, and the listener gets no callback.
        if (!TextUtils.isEmpty(hjDownloadBean.getPackageName())) {
            // A new thread per call keeps the store lookup and listener binding off the caller's
            // thread.
            new Thread(new DownloadWithShowTask(this, hjDownloadBean, listener)).start();
        }
    }
    /** 上传下载开始数据 */

    void startDownload(final HjDownloadItem item, HjDownloadBean hjDownloadBean) {
        // DownloadStartCallback starts the actual download when the report finishes, whether it
        // succeeds or fails.
        reportDownloadStart(hjDownloadBean, new DownloadStartCallback(this, item));
    }

    /** 绑定进度监听 */
    void bindDownloadListener(AbstractDownloadListener listener,
                              HjDownloadBean hjDownloadBean) {
        listener.setPackageName(hjDownloadBean.getPackageName());
        // Both fields are set before the listener is registered, so onDownloaded already has its
        // context.
        listener.setContext(context);
        HjDownLoadManager.getInstance(context).setListener(listener);
    }

    /** 判断是否需要先上报下载开始再下载 */
    final boolean shouldDownload(final HjDownloadItem item, boolean canDown, Map<String, String> infoMap) {
        if (infoMap != null) {
            String time = infoMap.get("time");
            String url = infoMap.get("url");
            long currentTime = System.currentTimeMillis();
            //默认下载有效期 2个小时
            long expirationtime = context
                    .getSharedPreferences(Config.PREFERENCE_NAME,
                            Context.MODE_PRIVATE).getLong("clean_interval", 2 * 60 * 60 * 1000);
            //在有效期内直接使用已记录的下载地址
            if ((currentTime - Long.parseLong(time)) < expirationtime) {
                item.setDownLoadUrl(url);
                canDown = false;
            } else {
                canDown = true;
            }
        }
        return canDown;
    }

    final HjDownloadItem toDownloadItem(HjDownloadBean bean) {
        // Copies seven bean fields into a new item; shouldDownload or DownloadStartCallback may
        // later replace its address.
        HjDownloadItem item = new HjDownloadItem();
        item.setNetType(bean.getNetType());
        item.setPackageName(bean.getPackageName());
        item.setDownLoadUrl(bean.getDownLoadUrl());
        item.setBuilder(bean.getBuilder());
        item.setSavePath(bean.getSavePath());
        item.setName(bean.getName());
        item.setDescription(bean.getDescription());
        return item;
    }

    /**
     * @Description 上传上次应用安装时未上传的上报
     */
    private void startInstallReports() {
        // Runs on its own thread, so the store query and the report loop do not block init.
        new Thread(new InstallReportTask(this)).start();

    }

}
