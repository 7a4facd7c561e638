/*
 * Reply holding the purchase record list as an array inside the body.
 */
package com.quamerex.cwlib.data.response;

import com.quamerex.cwlib.data.model.PaymentInfos;

/**
 * 支付记录http返回
 *
 */
public class PaymentRecordResp extends BaseResp {

    public Body body;

    public class Body {

        /**
         * 购买记录列表
         */
        public PaymentInfos[] paymentInfos;
    }
}
