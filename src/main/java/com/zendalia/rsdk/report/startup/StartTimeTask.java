/*
 * GET task for the daily configuration request. The URL is the ACTIVE endpoint with common
 * parameters appended by the producer, and the request sends no body and no extra headers.
 * DailyConfigProcessor creates the task and handles its response.
 */
package com.zendalia.rsdk.report.startup;

import android.content.Context;

import com.zendalia.base.LaunchMode;
import com.zendalia.base.ReqType;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;
import com.zendalia.rsdk.sdkutils.HjReportCommenInfoProducer;

import java.io.OutputStream;
import java.net.HttpURLConnection;

public class StartTimeTask extends AbstractNetTask {

    private Context context;

    public StartTimeTask(Context context) {
        super(context, false);
        this.context = context;
    }

    @Override
    protected String getURL() {
        // Only element 1 of the producer's result, the full URL, is used; this task builds no
        // signature, so the base parameter string is not kept.
        return HjReportCommenInfoProducer.getInstance(context)
                .appendCommonParameter(HjNetworkUrlSettings.ACTIVE)[1];
    }

    @Override
    protected void getEntity(OutputStream outputStream) {
        // 请求没有参数
    }

    @Override
    protected void onAddHeaders(HttpURLConnection conn) {
    }

    @Override
    protected ReqType getReqType() {
        return ReqType.Get;
    }

    @Override
    public String getName() {
        return "HjSendStartTimeTask";
    }

    @Override
    public LaunchMode getLaunchMode() {
        return LaunchMode.updateold;
    }
}
