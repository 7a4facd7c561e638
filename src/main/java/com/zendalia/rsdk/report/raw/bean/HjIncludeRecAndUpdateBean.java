/*
 * One page of recommendations: an int has_more flag and the list of HjRecommendListBean items,
 * which stays null until it is set.
 */
package com.zendalia.rsdk.report.raw.bean;

import java.util.List;

/**
 * 推荐列表的一页
 */
public class HjIncludeRecAndUpdateBean {

    private int has_more;
    private List<HjRecommendListBean> hjRecommendListBeens;

    public int getHas_more() {
        return has_more;
    }

    public void setHas_more(int has_more) {
        this.has_more = has_more;
    }

    public List<HjRecommendListBean> getHjRecommendListBeens() {
        return hjRecommendListBeens;
    }

    public void setHjRecommendListBeens(List<HjRecommendListBean> hjRecommendListBeens) {
        this.hjRecommendListBeens = hjRecommendListBeens;
    }
}
