/*
 * Requests one page of the recommendation list and reports the outcome to an
 * IHjRequestRecommendListListener. createTask builds a RecommendListTask for the page number fixed
 * at construction, and finish passes the reply body to handleResponse. A RecommendListParser reads
 * the result code, then the list. dispatchResult then chooses between the empty callback and the
 * success callback.
 */
package com.zendalia.rsdk.report.raw.inner;

import android.content.Context;
import android.text.TextUtils;

import com.zendalia.base.AbstractTask;
import com.zendalia.base.net.AbstractNetProcessor;
import com.zendalia.base.net.AbstractNetTask;
import com.zendalia.rsdk.report.raw.bean.HjIncludeRecAndUpdateBean;
import com.zendalia.rsdk.report.raw.bean.HjRecommendListBean;
import com.zendalia.rsdk.report.raw.listener.IHjRequestRecommendListListener;

import java.util.List;

public class RecommendListProcessor extends AbstractNetProcessor {

    private IHjRequestRecommendListListener listener;

    /**
     * Sent unchanged as the pn query parameter, so each processor fetches a single page.
     */
    private int pageNum = 0;

    private Context context;

    public RecommendListProcessor(int pageNum, Context context) {
        this.context = context;
        this.pageNum = pageNum;
    }

    protected AbstractNetTask newTask() {
        return new RecommendListTask(pageNum, context, false);
    }

    /**
     * An empty or null body produces no callback. Unlike onError, this path calls the listener
     * without a null check, so setListener must run before a reply arrives. A non-200 status
     * passes the status and the raw body. An exception from parsing or from a listener callback
     * becomes (-1, UNKNOW_ERROR).
     */
    public void handleResponse(int statusCode, String result) {
        if (!TextUtils.isEmpty(result)) {
            ResponseParser<HjIncludeRecAndUpdateBean> parser = createParser();
            if (statusCode == 200) {
                try {
                    int code = parser.parseResultCode(result);

                    if (code == 0) {
                        HjIncludeRecAndUpdateBean parsed = parser
                                .parseResponse(context, result);
                        if (parsed == null) {
                            listener.onFaild(-1, "UNKNOW_ERROR");
                        } else {
                            dispatchResult(parsed);
                        }

                    } else {
                        // 与服务器交互失败的情况,错误码是服务器返回的
                        ErrorInfo errorInfo = parser.parseError(result);
                        // Without a message the raw body goes with the server's code
                        listener.onFaild(code,
                                errorInfo != null ? errorInfo.errorMessage : result);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFaild(-1, "UNKNOW_ERROR");
                }
            } else {
                listener.onFaild(statusCode, result);
            }
        }

    }

    @Override
    public void onError(int code, String msg) {
        // 失败
        if (listener != null) {
            listener.onFaild(code, msg);
        }
    }

    public void setListener(IHjRequestRecommendListListener listener) {
        this.listener = listener;

    }

    @Override
    public void finish(int code, Object result) {
        handleResponse(code, (String) result);

    }

    public ResponseParser<HjIncludeRecAndUpdateBean> createParser() {
        return new RecommendListParser(context);
    }

    /**
     * A null or empty list goes to onEmpty and its has_more value is dropped; content {has_more:1,
     * list:[one entry]} gives onSuccessRecommendList(1, a one-item list).
     */
    private void dispatchResult(HjIncludeRecAndUpdateBean result) {
        List<HjRecommendListBean> hjRecommendListBeens = result
                .getHjRecommendListBeens();
        if (hjRecommendListBeens == null || hjRecommendListBeens.size() <= 0) {
            listener.onEmpty();

        } else {
            listener.onSuccessRecommendList(result.getHas_more(), hjRecommendListBeens);
        }

    }

    @Override
    protected AbstractTask createTask() {
        return newTask();

    }

}
