/*
 * Sends a start-of-download report for one HjDownloadBean and turns the server's reply into a
 * callback on an IHjDownloadListener. createTask wraps the bean, the context and the current
 * listener in a DownloadStartTask, and finish passes the reply body to handleResponse. There a
 * DownloadReportParser reads the result code first, then either a DownloadBean or the error info.
 * Each failure callback carries the original bean, so the caller can tell which download failed.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.net.AbstractNetProcessor;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.base.utils.LogUtils;
import com.zendalia.rsdk.report.raw.bean.DownloadBean;
import com.zendalia.rsdk.report.raw.bean.HjDownloadBean;
import com.zendalia.rsdk.report.raw.listener.IHjDownloadListener;

/**
 * 开始下载上报
 */
public class DownloadReportProcessor extends AbstractNetProcessor {

    /**
     * Set through setListener after construction; while it is null, replies and errors produce no
     * callback.
     */
    private IHjDownloadListener listener;
    private Context context;

    private HjDownloadBean downloadBean;

    @Override
    protected boolean canProcess(AbstractTask task) {
        return isTaskAccepted((AbstractNetTask) task);
    }

    @Override
    protected AbstractTask createTask() {
        return newTask();
    }

    public DownloadReportProcessor(Context context,
                                   HjDownloadBean hjDownloadBean) {
        this.context = context;
        this.downloadBean = hjDownloadBean;
    }

    protected AbstractNetTask newTask() {
        // The listener reference is passed to the task here, so a listener set after this call
        // reaches handleResponse but not the task.
        return new DownloadStartTask(context, false, downloadBean, listener);
    }

    protected boolean isTaskAccepted(AbstractNetTask task) {
        return true;

    }

    /**
     * An empty or null body, or a missing listener, ends here with no callback. HTTP 200 with
     * result code 0 gives onSuccess with the parsed bean, or (-1, UNKNOW_ERROR) if the parse gives
     * null. A nonzero code gives the server's error code and message, and any other HTTP status
     * passes the status and the raw body.
     */
    public void handleResponse(int statusCode, String result) {
        if (!TextUtils.isEmpty(result)) {
            ResponseParser parser = createParser();
            if (listener != null) {
                if (statusCode == 200) {
                    try {
                        int code = parser.parseResultCode(result);
                        if (code == 0) {
                            DownloadBean parsed = (DownloadBean) parser
                                    .parseResponse(context, result);
                            if (parsed == null) {
                                listener.onFaild(-1, "UNKNOW_ERROR", downloadBean);
                            } else {
                                listener.onSuccess(code, parsed);
                                LogUtils.d("HjreportDownloadStartProcessor", parsed.toString());
                            }
                        } else {
                            // 与服务器交互失败的情况,错误码是服务器返回的
                            ErrorInfo errorInfo = parser.parseError(result);
                            listener.onFaild(errorInfo.errorCode,
                                    errorInfo.errorMessage, downloadBean);
                        }
                    } catch (Exception e) {
                        // Exceptions from parsing and from the listener's own onSuccess both land
                        // here, so an onSuccess that throws is followed by onFaild(-1,
                        // UNKNOW_ERROR).
                        e.printStackTrace();
                        listener.onFaild(-1, "UNKNOW_ERROR", downloadBean);
                    }
                } else {
                    listener.onFaild(statusCode, result, downloadBean);
                }
            }
        }

    }

    @Override
    public void onError(int code, String msg) {
        // 失败
        if (listener != null) {
            listener.onFaild(code, msg, downloadBean);
        }
    }

    public void setListener(IHjDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void finish(int code, Object result) {
        // A null result reaches handleResponse, where the emptiness check drops it.
        handleResponse(code, (String) result);

    }

    public ResponseParser createParser() {
        return new DownloadReportParser();

    }

}
