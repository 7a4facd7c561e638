/*
 * Reply to creating a membership payment, holding the payment id and its URL.
 */
package com.quamerex.cwlib.data.response;

/**
 * 会员支付创建返回
 *
 */
public class MemberPaymentTaskResp extends BaseResp {

    public Body body;

    /**
     * 会员支付创建返回
     *
     */
    public class Body {

        public String paymentId;
        public String paymentUrl;
    }
}
