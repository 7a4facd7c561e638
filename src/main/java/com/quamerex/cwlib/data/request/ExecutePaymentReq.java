/*
 * Request for executePayment that carries a payment id, a pay channel and the token.
 */
package com.quamerex.cwlib.data.request;

import com.quamerex.cwlib.TCWGlobalConstants;

public class ExecutePaymentReq extends BaseReq {

    public class Body {
        public String token; // 口令
        public String paymentId;
        public String payChannel; // 支付渠道
    }

    public Body body = new Body();

    /**
     * payId is stored as paymentId; both arguments are strings, so swapping them compiles.
     */
    public ExecutePaymentReq(final String payId, final String channel) {
        body.paymentId = payId;
        body.payChannel = channel;
        // The token is read once here, so it does not follow later token changes.
        body.token = TCWGlobalConstants.getToken();
        header.faceCode = "executePayment";
    }
}
