/*
 * Reply to the flow coupon check; the header comes from BaseResp and the coupon data sits in body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.CouponsInfo;

/**
 * 购买包月流量优惠券检测http返回
 *
 */
public class CouponsFlowResp extends BaseResp {

    public CouponsResp.Body body;

    public class Body {
        /**
         * 获取优惠券后，重新需要的价格信息
         */
        public CouponsInfo coupons;
    }
}
