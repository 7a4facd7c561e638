/*
 * Drives one detail-click report for a package. It creates a DetailClickTask for the base
 * processor to run, then maps the HTTP outcome onto the success listener. A 200 response is
 * checked in two stages: first its result code, then, if that is 0, a DetailClickParser pass that
 * stores the returned data. Non-200 statuses and transport errors go straight to onFaild. The task
 * receives whatever listener is set when createTask runs, so setListener belongs before process,
 * which is the order RawReportProxy uses.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.net.AbstractNetProcessor;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.raw.listener.IHjReportSuccessListener;

public class DetailClickProcessor extends AbstractNetProcessor {

    private String packageName;

    private IHjReportSuccessListener listener;
    private Context context;

    public DetailClickProcessor(Context context, String packageName) {
        super();
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    protected boolean canProcess(AbstractTask task) {
        // The cast assumes the base class hands over only network tasks; the check itself accepts
        // every task.
        return canProcessNetTask((AbstractNetTask) task);
    }

    protected boolean canProcessNetTask(AbstractNetTask task) {
        return true;
    }

    @Override
    protected AbstractTask createTask() {
        return createDetailClickTask();
    }

    @Override
    public void finish(int code, Object result) {
        handleResult(code, (String) result);
    }

    protected AbstractNetTask createDetailClickTask() {
        return new DetailClickTask(context,false, packageName, listener);
    }

    public void handleResult(int statusCode, String result) {
        // A null or empty body ends handling with no callback, even when the status code is an
        // error.
        if (TextUtils.isEmpty(result))
            return;
        ResponseParser<Integer> parser = createParser();
        // Without a listener nothing is parsed, so the response data is not stored either.
        if (listener != null) {
            if (statusCode == 200) {
                try {
                    int resultCode = parser.parseResultCode(result);
                    if (resultCode == 0) {
                        //解析返回数据并保存
                        int parseResultCode = parser.parseResponse(context, result);
                        // -1 is DetailClickParser's JSON-failure value. Any other value counts as
                        // success, and the listener gets the server result code, which is 0 on
                        // this branch.
                        if (parseResultCode == -1) {
                            listener.onFaild(-1, "数据解析错误");
                        } else {
                            listener.onSuccess(resultCode);
                        }
                    } else {
                        ErrorInfo errorInfo = parser.parseError(result);
                        listener.onFaild(errorInfo.errorCode, errorInfo.errorMessage);
                    }
                } catch (Exception e) {
                    // Any exception raised while reading the code, parsing, or building the error
                    // info ends as -1 with a generic message.
                    e.printStackTrace();
                    listener.onFaild(-1, "UNKNOW_ERROR");
                }
            } else {
                // For a non-200 status the raw response body is passed as the message.
                listener.onFaild(statusCode, result);
            }
        }
    }

    @Override
    public void onError(int code, String errMsg) {
        if (listener != null) {
            listener.onFaild(code, errMsg);
        }
    }

    public void setListener(IHjReportSuccessListener listener) {
        this.listener = listener;
    }

    public ResponseParser<Integer> createParser() {
        return new DetailClickParser(packageName);
    }
}
