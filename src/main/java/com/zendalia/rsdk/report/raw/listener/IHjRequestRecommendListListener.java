package com.zendalia.rsdk.report.raw.listener;

import com.zendalia.rsdk.report.raw.bean.HjRecommendListBean;

import java.util.List;

/**
 * Callbacks for one page of the recommend list.
 */
public interface IHjRequestRecommendListListener {

    public void onEmpty();

    /**
     * @param hasMore 1 when a next page exists
     */
    public void onSuccessRecommendList(int hasMore, List<HjRecommendListBean> list);

    public void onFaild(int errorCode, String errorMessage);
}
