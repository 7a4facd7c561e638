/*
 * Builds the POST request for one page of the recommendation list. getURL fetches the common
 * parameters for the APPS endpoint, keeps the parameter string in commonParams and returns the URL
 * with paging added. getEntity writes a JSON body whose sign is built from that same string.
 * buildBody reads commonParams, so it needs getURL to have run first on the same instance.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.LaunchMode;
import com.zendalia.base.ReqType;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;
import com.zendalia.rsdk.sdkutils.HjReportCommenInfoProducer;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendListTask extends AbstractNetTask {

    private String commonParams;
    private int pageIndex;

    public RecommendListTask(int index, Context context,
                             boolean goBack) {
        super(context, goBack);
        pageIndex = index;
    }

    @Override
    protected String getURL() {
        String result = "";
        // Without a context the URL is empty and commonParams stays null.
        if (mContext != null) {
            String[] urlAndParams = HjReportCommenInfoProducer.getInstance(mContext).appendCommonParameter(HjNetworkUrlSettings.APPS);
            commonParams = urlAndParams[0];
            // The page size is fixed at 20; index 3 gives a URL ending in &pn=3&rn=20.
            result = urlAndParams[1] + "&pn=" + (pageIndex) + "&rn=20";
        }

        return result;
    }

    @Override
    protected void getEntity(OutputStream os) {
        // 设置参数
        String body = buildBody();
        // buildBody returns null when the JSON cannot be built, and then nothing is written.
        if (!TextUtils.isEmpty(body)) {
            try {
                os.write(body.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onAddHeaders(HttpURLConnection httpConn) {

    }

    @Override
    protected ReqType getReqType() {
        return ReqType.Post;
    }

    @Override
    public LaunchMode getLaunchMode() {
        return LaunchMode.updateold;
    }

    @Override
    public String getName() {
        return "HjRequestRecommendListTask";
    }

    public String buildBody() {
        String jsonPostParams = null;
        try {
            JSONObject bodyJobj = new JSONObject();
            String reportData = "";

            String sortedParams = HjReportCommenInfoProducer.getInstance(mContext).buildSortParams(HjNetworkUrlSettings.APPS, commonParams);
            // The sign covers the empty reportData together with the sorted common parameters, and
            // getResult then transforms it using the context.
            String sign = SdkUtils.buildSign(reportData, sortedParams);
            sign = SdkUtils.getResult(mContext, sign);

            bodyJobj.put("reportData", reportData);
            bodyJobj.put("sign", sign);

            jsonPostParams = bodyJobj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonPostParams;

    }

}
