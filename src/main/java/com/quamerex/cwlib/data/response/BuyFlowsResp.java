/*
 * Reply to a monthly flow purchase, carrying only the created order number.
 */
package com.quamerex.cwlib.data.response;

/**
 * 购买包月流量返回
 *
 */
public class BuyFlowsResp extends BaseResp {

    public Body body;

    public class Body {
        public String orderNo;
    }

}
