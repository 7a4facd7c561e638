/*
 * Reply for the monthly flow page: the count of usable coupons and the list of flow packages.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.FlowsInfo;

/**
 * 请求包月流量信息http返回
 *
 */
public class IndexFlowsResp extends BaseResp {

    public Body body;

    public class Body {
        /**
         * 可用优惠券数量
         */
        public int couponSize;

        /**
         * 包月流量列表
         */
        public FlowsInfo[] flows;

    }

}
