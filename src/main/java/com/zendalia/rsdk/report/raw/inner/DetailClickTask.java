/*
 * Network task that posts one package's detail-click report as JSON. getURL asks the common-info
 * producer for the endpoint and keeps the base parameter string that comes back with it.
 * buildRequestBody signs with whatever baseParams holds at that moment, so a URL lookup has to
 * happen first for the signature to cover those parameters. preExecute refuses to run unless the
 * shared report map already holds an entry for the package, which DetailClickParser fills. The
 * body wraps that stored entry with a signature and the report type kept in preferences.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.LaunchMode;
import com.zendalia.base.ReqType;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.HjReportClient;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;
import com.zendalia.rsdk.sdkutils.HjNetworkUrlSettings;
import com.zendalia.rsdk.sdkutils.HjReportCommenInfoProducer;
import com.zendalia.rsdk.sdkutils.PreferenceUtils;
import com.zendalia.rsdk.sdkutils.SdkUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailClickTask extends AbstractNetTask {

    private String packageName;
    private Context context;
    private IHjReportSuccessListener listener;
    /**
     * Empty until getURL runs; afterwards it holds element 0 of the producer's result.
     */
    private String baseParams = "";
    public DetailClickTask(Context context, boolean goBack, String packageName,
                           IHjReportSuccessListener listener) {
        super(context, goBack);
        this.packageName = packageName;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String getURL() {
        String url = "";
        // Without a context the URL stays empty and baseParams keeps its previous value.
        if (context != null) {
            HjReportCommenInfoProducer producer = HjReportCommenInfoProducer.getInstance(context);
            String[] params = producer.appendCommonParameter(HjNetworkUrlSettings.DETAILCLICK);
            baseParams = params[0];
            url = params[1];
        }
        return url;
    }

    @Override
    protected void getEntity(OutputStream outputStream) {
        String requestBodyJson = buildRequestBody();
        // A null body, from no stored data or bad JSON, writes nothing, so the POST goes out
        // empty.
        if (!TextUtils.isEmpty(requestBodyJson)) {
            try {
                outputStream.write(requestBodyJson.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onAddHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("Content-Type", "application/json");
    }

    @Override
    protected ReqType getReqType() {
        return ReqType.Post;
    }

    @Override
    public LaunchMode getLaunchMode() {
        return LaunchMode.addnew;
    }

    @Override
    public String getName() {
        return "HjReportDetailClickTask";
    }

    @Override
    protected boolean preExecute() {
        // When the package has no stored entry, the failure goes to the listener and false is
        // returned, so the base preExecute is skipped.
        if (TextUtils.isEmpty(packageName) || HjReportClient.map == null
                || !HjReportClient.map.containsKey(packageName)) {
            listener.onFaild(-1, "not fonud this packageName");
            return false;
        }
        return super.preExecute();
    }

    /**
     * 创建请求实体
     *
     * @return 请求体json字符串，没有数据时为null
     */
    public String buildRequestBody() {
        // The stored value is the JSON object text saved by DetailClickParser; an empty value
        // makes the method return null.
        String value = HjReportClient.map.get(packageName);
        if (!TextUtils.isEmpty(value)) {
            try {
                JSONObject requestJson = new JSONObject();
                JSONObject valueObject = new JSONObject(value);
                String sortedParams=HjReportCommenInfoProducer.getInstance(context)
                        .buildSortParams(HjNetworkUrlSettings.DETAILCLICK, baseParams);
                // The signature input combines the report data's JSON text with the sorted common
                // parameters, so reportData in the body is the same valueObject that was signed.
                String signText = SdkUtils.buildSign(valueObject.toString(), sortedParams);
                String sign = SdkUtils.getResult(context, signText);
                requestJson.put("reportData", valueObject);
                requestJson.put("sign", sign);
                // Defaults to 0 when no earlier response has stored a report type.
                int reportType = PreferenceUtils.getInt(context,"reportType",0);
                requestJson.put("reportType", reportType);
                return requestJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
