/*
 * Reply to creating a payment, giving the payment id and the URL for it.
 */
package com.quamerex.cwlib.data.response;

/**
 * 获取创建支付返回
 *
 */
public class CreatePaymentTaskResp extends BaseResp {

    public Body body;

    /**
     * 获取创建支付返回
     *
     */
    public class Body {

        public String paymentId;
        public String paymentUrl;

    }
}
