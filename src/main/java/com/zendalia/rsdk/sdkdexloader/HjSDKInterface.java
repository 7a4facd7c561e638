package com.zendalia.rsdk.sdkdexloader;

import android.content.Context;

import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.inner.AbstractDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportListener;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.report.raw.listener.IHjRequestRecommendListListener;

import java.util.HashSet;

/**
 * Entry points of the SDK: setup, lifecycle, recommend-list request, and the exposure, click,
 * download and install reports. reportExposure takes a HashSet, so a package name appears at most
 * once per call. reportDownloadStart is the only report whose callback carries data returned by
 * the server.
 */
public interface HjSDKInterface {
    public void init(Context context);

    public void onCreate();

    public void onRelase();

    public void downloadItemWithShow(HjDownloadBean hjDownloadBean, AbstractDownloadListener abstractDownloadListener);
    /**
     * <p>
     * Title: requestRecommendList
     * </p>
     * <p>
     * Description:接推荐列表和更新接口
     * </p>
     * 回调
     *
     * @callBack
     */
    public void requestRecommendList(int pageNumber,IHjRequestRecommendListListener iHjRequestRecommendListListener);

    /**
     * <p>
     * Title: reportExposure
     * </p>
     * <p>
     * Description: 用户曝光上报
     * </p>
     * 上报回调reportListener
     *
     * @callBack
     * @param:packageList 包名列表
     */
    public void reportExposure(HashSet<String> packageList, IHjReportListener iHjReportListener);

    /**
     * <p>
     * Title: reportDetailClick
     * </p>
     * <p>
     * Description:详情点击上报
     * </p>
     * 上报回调reportListener
     *
     * @callBack
     * @param:packageName 包名
     */
    public void reportDetailClick(String packageName, IHjReportSuccessListener iHjReportSuccessListener);

    /**
     * <p>
     * Title: reportDownloadStart
     * </p>
     * <p>
     * Description: 上报开始下载
     * </p>
     * 上报回调,下载上报返回的数据
     *
     * @callBack iHjDownloadListener
     * @param downloadBean 下载
     */
    public void reportDownloadStart(HjDownloadBean downloadBean, IHjDownloadListener iHjDownloadListener);

    /**
     * <p>
     * Title: reportDownloadSuccess
     * </p>
     * <p>
     * Description: 上报下载成功的数据
     * </p>
     * 回调reportlistener
     *
     * @callBack
     * @param packageName
     */
    public void reportDownloadSuccess(String packageName, IHjReportSuccessListener iHjReportSuccessListener);

    /**
     * <p>
     * Title: reportInstall
     * </p>
     * <p>
     * Description: 上报应用成功安装
     * </p>
     * 回调reportlistener
     *
     * @callBack
     */
    public void reportInstall(String packageName, IHjReportSuccessListener iHjReportSuccessListener);

}
